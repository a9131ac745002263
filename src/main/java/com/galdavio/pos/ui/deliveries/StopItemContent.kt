/*
 * Draws one delivery stop as a row and then a status line. The row shows the position number, the
 * party, an optional address, and a line with the stop number, the amount and what is still due,
 * followed by dial and map buttons. invoke is an extension on ColumnScope, so it has to be called
 * inside a Column, where the row and the status line stack. outcomeLine builds the status text
 * from the outcome label and every nonzero payment, credit note and note. The map button is always
 * shown; it searches for the address, or for the party name when the address is blank.
 */
package com.galdavio.pos.ui.deliveries

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.TripStopDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The position is printed exactly as passed in. The context is used only to start the dial and map
 * intents.
 */
class StopItemContent(private val stop: TripStopDto, private val position: Int, private val context: Context) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                position.toString(),
                modifier = Modifier.width(28.dp),
                color = GaldavioColors.TextTertiary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            // weight(1f) gives this column all the width left after the 28dp number and the icon
            // buttons, so the buttons stay at the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stop.party, color = GaldavioColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // A blank address is skipped instead of leaving an empty line.
                if (stop.address.isNotBlank()) {
                    Text(stop.address, color = GaldavioColors.TextSecondary, fontSize = 12.sp, maxLines = 2)
                }
                // A due of 0.0 or below shows "paid". For example, a due of 250.0 gives "<number>
                // · <rs(amount)> · collect <rs(250.0)>".
                Text(
                    "${stop.number} \u00b7 ${rs(stop.amount)}" +
                        (if (stop.due > 0.0) " \u00b7 collect ${rs(stop.due)}" else " \u00b7 paid"),
                    color = GaldavioColors.TextSecondary,
                    fontSize = 13.sp
                )
            }
            // The call button appears only when a phone number exists. ACTION_DIAL opens the
            // dialer with the number filled in and does not place the call.
            if (stop.phone.isNotBlank()) {
                IconButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stop.phone)))
                }) {
                    Icon(Icons.Filled.Call, contentDescription = null)
                }
            }
            // Opens the stop in a maps app
            IconButton(onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(stop.address.ifBlank { stop.party })))
                )
            }) {
                Icon(Icons.Filled.Place, contentDescription = null)
            }
        }
        // Any outcome other than "PENDING", including values the code does not know, shows the
        // outcome line. Only "RETURNED" is drawn red, so "PARTIAL" is drawn green.
        if (stop.outcome != "PENDING") {
            val outcomeColor = if (stop.outcome == "RETURNED") GaldavioColors.DangerRed else GaldavioColors.SuccessGreen
            Text(outcomeLine(stop), color = outcomeColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        } else {
            Text("Tap when you're at the shop", color = GaldavioColors.TextTertiary, fontSize = 12.sp)
        }
    }
}

/** What came of a recorded stop: its outcome, the money taken and any credit note or note. */
internal fun outcomeLine(stop: TripStopDto): String = listOfNotNull(
    when (stop.outcome) { "DELIVERED" -> "Delivered"; "PARTIAL" -> "Part delivered"; "RETURNED" -> "Returned"; else -> stop.outcome },
    stop.cash.takeIf { it > 0.0 }?.let { "cash ${rs(it)}" },
    stop.upi.takeIf { it > 0.0 }?.let { "UPI ${rs(it)}" },
    stop.cheque.takeIf { it > 0.0 }?.let { "cheque ${rs(it)}" + stop.chequeNumber.takeIf { n -> n.isNotBlank() }?.let { n -> " no. $n" }.orEmpty() },
    stop.creditNoteNumber.takeIf { it.isNotBlank() }?.let { "credit note $it" },
    stop.note.takeIf { it.isNotBlank() },
).joinToString(" · ")
