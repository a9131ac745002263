package com.galdavio.pos.ui.scanner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

/**
 * Routes codes from hardware keyboard-wedge scanners to the screen that
 * registered a handler through [Handle].
 *
 * When several handlers are registered, the latest registration wins.
 */
object HardwareScan {
    /**
     * Later registrations sit at the end, so deliver() always uses the most recent handler.
     */
    private val handlers = ArrayDeque<(String) -> Boolean>()

    /** Returns null when nobody is scanning right now, else whether it was used. */
    fun deliver(code: String): Boolean? = handlers.lastOrNull()?.invoke(code)

    @Composable
    fun Handle(enabled: Boolean = true, onScan: (String) -> Boolean) {
        // Lets the handler call the latest onScan without re-registering on every recomposition.
        val current = rememberUpdatedState(onScan)
        DisposableEffect(enabled) {
            val handler: (String) -> Boolean = { current.value(it) }
            if (enabled) handlers.addLast(handler)
            // Removes this exact lambda instance, so other screens' handlers stay; harmless when
            // nothing was added.
            onDispose { handlers.remove(handler) }
        }
    }
}
