/*
 * Hosts a Compose view on a second display that reads the shared billing state holder, so this
 * screen redraws whenever that state changes.
 */
package com.galdavio.pos.ui.billing

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Presentation on the customer display: renders the current billing state.
 */
class CustomerPresentation(
    private val activity: ComponentActivity,
    display: Display,
    private val state: State<BillingUiState>
) : Presentation(activity, display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = ComposeView(context).apply {
            // A Presentation window has no lifecycle or saved-state owner of its own, so the
            // activity's owners are attached; ComposeView cannot compose without them.
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            // Reading state.value inside the composition triggers recomposition on each state
            // change.
            setContent { CustomerScreen(state.value) }
        }
        setContentView(view)
    }
}
