/*
 * Stores eight constructor values and acts as a function of Composer and Int, forwarding both
 * after them to itemFormDialogContent.
 */
package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Calls [itemFormDialogContent] with the captured arguments and the given composer. */
class CreateItemFormDialogKtExternalSyntheticLambda22(
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val items: List<String>,
    val onClick: () -> Unit,
    val content: @Composable () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, flags: Int): Any? {
        // Captured changed and defaults go before composer; the invocation's flags goes last,
        // separate from them.
        return itemFormDialogContent(title, subtitle, enabled, items, onClick, content, changed, defaults, composer, flags)
    }
}
