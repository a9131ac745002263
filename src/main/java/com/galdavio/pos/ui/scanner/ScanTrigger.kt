package com.galdavio.pos.ui.scanner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Held state of the physical scan trigger.
 *
 * [listening] counts the screens that currently listen for the trigger.
 */
object ScanTrigger {
    var held by mutableStateOf(false)
        internal set

    var listening by mutableStateOf(0)
        private set

    fun press(down: Boolean) {
        held = down
    }

    @Composable
    fun Listen(enabled: Boolean = true) {
        // Skipping the effect when disabled removes it from composition, which runs onDispose and
        // decrements the count.
        if (!enabled) return
        // Disposal also releases held, so no trigger stays down.
        DisposableEffect(Unit) {
            listening++
            onDispose { listening--; held = false }
        }
    }
}
