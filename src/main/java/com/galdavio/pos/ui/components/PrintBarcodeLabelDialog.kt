/*
 * Holds the label form state for one product, derives the encoded barcode text and its bitmap, and
 * hands everything to PrintBarcodeLabelDialogContent for layout. The state holders are passed as
 * objects, so the content can change them directly.
 */
package com.galdavio.pos.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.BarcodeLabelGenerator
import com.galdavio.pos.util.LabelTemplate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PrintBarcodeLabelDialog — dialog for configuring and printing barcode labels for a product.
 *
 * The barcode encodes the product barcode, falling back to the SKU and then to the
 * first 8 characters of the product id (upper-cased).
 */
@Composable
fun PrintBarcodeLabelDialog(
    product: ProductCacheEntity,
    storeName: String = "SAMPLE STORE",
    onDismiss: () -> Unit
) {
    val context = LocalContext.current

    // ── Form state ───────────────────────────────────────────────────────────
    val selectedTemplate = remember { mutableStateOf(LabelTemplate.ITEM_LABEL_50X25) }
    // Default copy count follows stock, clamped to 1..50: stock 7.6 gives 7, stock 120 gives 50,
    // stock 0.5 gives 0 and is raised to 1, and zero or negative stock gives 1.
    val copies           = remember {
        mutableStateOf(
            if (product.currentStock > 0) product.currentStock.toInt().coerceIn(1, 50) else 1
        )
    }
    // Text mirror of copies, seeded once from its starting value; the two are separate states, so
    // keeping them in step is left to the content.
    val copiesInput      = remember { mutableStateOf(copies.value.toString()) }
    val includeMrp       = remember { mutableStateOf(true) }
    val includeDate      = remember { mutableStateOf(true) }

    // ── Derived ──────────────────────────────────────────────────────────────
    val barcodeData = remember(product) {
        product.barcode.ifBlank {
            product.sku.ifBlank { product.id.take(8).uppercase() }
        }
    }
    // Rebuilt only when barcodeData changes, not on every recomposition.
    val barcodeBitmap: Bitmap = remember(barcodeData) {
        BarcodeLabelGenerator.generateBarcodeBitmap(barcodeData, 320, 60)
    }
    // Remembered without keys, so the date stays fixed for as long as the dialog stays composed.
    val todayStr = remember {
        SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(Date())
    }
    val wide = isWideScreen()

    // Turning off the platform default width lets the Surface's 92% by 90% fractional size take
    // effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties       = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier       = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
            shape          = RoundedCornerShape(16.dp),
            color          = GaldavioColors.surface,
            tonalElevation = 8.dp
        ) {
            // Arguments are positional, so their order must match the content function's parameter
            // list exactly.
            PrintBarcodeLabelDialogContent(
                wide, onDismiss, product, selectedTemplate, copies, copiesInput,
                includeMrp, todayStr, includeDate, storeName, barcodeBitmap, barcodeData, context
            )
        }
    }
}
