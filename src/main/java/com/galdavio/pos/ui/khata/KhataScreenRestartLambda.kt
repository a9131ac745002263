/*
 * Wraps the khata screen body as a composable function object that holds the screen state, view
 * model, back callback, selection callback and two flag values.
 */
package com.galdavio.pos.ui.khata

import androidx.compose.runtime.Composer

class KhataScreenRestartLambda(
    private val state: KhataUiState,
    private val model: KhataViewModel,
    private val onBack: () -> Unit,
    private val onSelect: Function1<*, *>,
    private val flags: Int,
    private val extraFlags: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Forwards every stored value unchanged, together with the composer and change mask
        // Compose supplies on each call.
        khataScreenBody(
            this.state,
            this.model,
            this.onBack,
            this.onSelect,
            this.flags,
            this.extraFlags,
            composer,
            changed,
        )
    }
}
