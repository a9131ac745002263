/*
 * Draws the fixed square "add" button that sits in the bill tab row, and tapping it asks the view
 * model to create a new tab. The class holds only the view model, and its invoke draws the button.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.galdavio.pos.ui.theme.GaldavioColors

internal class TabsRowNewTabItem(
    private val viewModel: BillingViewModel,
) {
    // Not a function-type subclass: the Compose compiler gives a class's invoke() no composer.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 48dp square is clipped to the same 10dp rounded shape the Surface uses, so the click
        // ripple stays inside the rounded corners. The click lambda is remembered with the view
        // model as key, so one instance is reused across recompositions until the view model
        // changes.
        Surface(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    onClickLabel = "New bill",
                    onClick = remember(viewModel) {
                        { viewModel.createNewTab() }
                    },
                ),
            shape = RoundedCornerShape(10.dp),
            color = GaldavioColors.surface,
            border = BorderStroke(1.dp, GaldavioColors.border),
        ) {
            // The 12dp padding inside the 48dp square leaves a 24dp area for the plus icon.
            Icon(Icons.Filled.Add, contentDescription = "New bill", modifier = Modifier.padding(12.dp), tint = GaldavioColors.textPrimary)
        }
    }
}
