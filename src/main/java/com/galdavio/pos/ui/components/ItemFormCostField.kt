package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.galdavio.pos.data.store.SignedIn

/** Cost price input bound to [costDelegate]. */
internal fun costField(costDelegate: MutableState<String>): @Composable (Modifier) -> Unit = { modifier ->
    // Cost price is shown only to users allowed to see it.
    if (SignedIn.canSeeCost) {
        // When hidden, no field is emitted and costDelegate keeps whatever value it already held.
        FormField("Cost price", costDelegate.value, modifier, true, { v -> costDelegate.value = v })
    }
}
