/*
 * Lays out a UPI QR bitmap in a centred column, followed by the amount, an optional note and the
 * shop and UPI id line. Both MutableState arguments are only read here. Reading their values
 * inside the composable makes it recompose when they change.
 */
package com.galdavio.pos.ui.payments

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.UpiAccountDto
import com.galdavio.pos.data.remote.UpiAccountsDto
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.util.formatIndianCurrencyDecimal

@Composable
private fun UpiQrShowContent(
    qr: Bitmap,
    value: Double?,
    account: UpiAccountDto,
    shown: MutableState<Pair<String, String>>,
    data: MutableState<UpiAccountsDto?>,
) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Image(
            bitmap = qr.asImageBitmap(),
            contentDescription = Lang.tr("UPI QR"),
            modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth().aspectRatio(1f),
        )
        Text(
            value?.let { formatIndianCurrencyDecimal(it) } ?: "Any amount",
            color = Color(0xFF1C1B19),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // Only the pair's second string is used. A blank or whitespace-only string skips the Text,
        // so no empty row or extra 6dp gap appears.
        shown.value.second.takeIf(String::isNotBlank)?.let {
            Text(it, color = Color(0xFF57544E), fontSize = 14.sp)
        }
        Text(
            "${data.value?.shopName.orEmpty()} · ${account.upiId}",
            color = Color(0xFF57544E),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
