/*
 * Shows a scanner icon button whose only effect is to set the shared scanning flag to true. What
 * scanning then triggers is up to the owner of that state.
 */
package com.galdavio.pos.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Camera button to scan the barcode in the field.
 */
internal class ItemFormScanButton(
    private val scanning: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The button only ever sets the flag to true and never clears it.
        IconButton({ scanning.value = true }) {
            Icon(Icons.Default.QrCodeScanner, "Scan barcode")
        }
    }
}
