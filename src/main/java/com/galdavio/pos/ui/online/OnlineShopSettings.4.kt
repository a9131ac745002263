package com.galdavio.pos.ui.online

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AssistChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.OnlineShopDto
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.i18n.Text

// The shop's public link with share actions, plus an optional settings button.
@Composable
fun ShopLinkPanel(s: OnlineShopDto, onSettings: (() -> Unit)? = null) {
    // Read here because the click lambdas below run outside composition, where LocalContext cannot
    // be read.
    val context = LocalContext.current
    Panel {
        SectionLabel("Your shop's link")
        // Strip the scheme so only the host and path are shown.
        val host = s.link.removePrefix("https://").removePrefix("http://")
        Text(
            host,
            color = com.galdavio.pos.ui.theme.GaldavioColors.primaryBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The QR chip appears only when a QR image is present. The file name includes the shop
            // id, so shares from different shops get different names.
            s.shareQr?.let { shareImageChip(it, "galdavio-shop-${s.id}.png", "Share QR") }
            // Copies the full link with its scheme, not the shortened host shown above.
            AssistChip(onClick = { context.copyToClipboard(s.link, "Shop link") }, label = { Text("Copy") })
            AssistChip(
                onClick = {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, s.link) },
                            "Share your shop link"
                        )
                    )
                },
                label = { Text("Share") }
            )
            // Shown only when a WhatsApp share URL is provided.
            s.whatsAppShare?.let { wa ->
                AssistChip(onClick = { openUrl(context, wa) }, label = { Text("Share on WhatsApp") })
            }
        }
        Text(
            "Put it in your WhatsApp status, on the shop's Google listing, or print the QR from the web.",
            color = com.galdavio.pos.ui.theme.GaldavioColors.textSecondary, fontSize = 12.sp
        )
        // Zero padding keeps the button aligned with the panel's text.
        if (onSettings != null) TextButton(onClick = onSettings, contentPadding = PaddingValues(0.dp)) { Text("Shop settings") }
    }
}
