/*
 * Renders four actions in a flow row for the given shop's link: WhatsApp, the system share sheet,
 * copying to the clipboard, and opening it in whatever app handles it.
 */
package com.galdavio.pos.ui.online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdavio.pos.data.remote.OnlineShopDto
import com.galdavio.pos.ui.components.shareText

@OptIn(ExperimentalLayoutApi::class)
internal class ShopLinkButtons(
    private val context: Context,
    private val shop: OnlineShopDto
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        // When whatsappUrl is blank, a wa.me URL carrying the encoded shop link is built instead;
        // runCatching swallows any failure to start the activity, so the tap then does nothing.
        Button(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shop.whatsappUrl.ifBlank { "https://wa.me/?text=" + Uri.encode(shop.link) }))) } }) { Text("Share WhatsApp") }
            // Shares the shop's share text, or just the link when that text is blank.
            OutlinedButton(onClick = { shareText(context, shop.shareText.ifBlank { shop.link }) }) { Text("Share") }
            OutlinedButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Shop link", shop.link))
                Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
            }) { Text("Copy link") }
            // As with WhatsApp, an exception from starting the view activity is caught and
            // ignored.
            OutlinedButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shop.link))) } }) { Text("Open") }
    }
}
