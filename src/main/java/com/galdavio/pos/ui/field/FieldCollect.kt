/*
 * Builds the two field-collection screens: a form that records a payment against a shop's dues,
 * and the confirmation shown after it. CollectPage keeps its form state (amount text, mode, notes,
 * loaded bills, ticked bill ids) in remembered Compose state. It loads the shop's open bills once
 * per shop id and hands the final values to vm.collect, while busy and error state come from the
 * view model. Ticking bills rewrites the amount to their outstanding total, and the second mode
 * builds a payment link and QR image from the current amount. ReceiptPage only reads a
 * FieldReceiptDto; both screens leave through vm.back().
 */
package com.galdavio.pos.ui.field

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FieldBillDto
import com.galdavio.pos.data.remote.FieldReceiptDto
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SegmentedTabs
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.UpiLink
import java.util.Locale

/**
 * Collect form: amount prefilled from the dues, cash by default; the other
 * mode shows the dues QR.
 */
@Composable
fun CollectPage(vm: FieldViewModel, shop: FieldShopDto) {
    // Null dues count as zero. Every money check in this file uses 0.004 as the zero line, so dues
    // of 0.003 count as none: the amount starts empty, the Full dues button is hidden and the
    // figure is not drawn red.
    val dues = shop.dues ?: 0.0
    // Seeded from dues only on first composition; remember has no key, so a later change to
    // shop.dues does not rewrite text already in the field.
    var amount by remember { mutableStateOf(if (dues > 0.004) "".format(Locale.US, dues).trimEnd('0').trimEnd(*charArrayOf()) else "") }
    var mode by remember { mutableStateOf("CASH") }
    var notes by remember { mutableStateOf("") }
    // Open bills; settled oldest-first unless a subset is ticked.
    var bills by remember { mutableStateOf<List<FieldBillDto>>(emptyList()) }
    // Holds bill ids rather than bill objects, so a reloaded bill list keeps the same ticks; tick
    // order does not matter because the save call reorders ids by the bill list.
    var ticked by remember { mutableStateOf(setOf<String>()) }
    // Empty or unparseable text becomes 0.0, which keeps Save disabled and stops a payment link
    // from being built.
    val value = amount.toDoubleOrNull() ?: 0.0

    // Keyed on shop.id, so the bills load once per shop and reload only if a different shop is
    // shown. runCatching turns a thrown error into null, and a null body or null bills leaves the
    // current list untouched.
    LaunchedEffect(shop.id) {
        // A failed load leaves the bill list empty.
        runCatching { ApiClient.growth().fieldShopBills(shop.id).body() }.getOrNull()?.bills?.let { bills = it }
    }

    // The QR is rebuilt whenever the payment link (and so the amount) changes.
    val upiLink = if (mode == "" && value > 0.004) {
        // Built only in the non-cash mode with an amount above the zero line; the reference comes
        // from shop.id through UpiLink.duesRef.
        StoreProfile.upiLink(value, UpiLink.duesRef(shop.id), "Payment ${UpiLink.shortName(StoreProfile.current.displayName)}")
    } else null
    // The bitmap is regenerated only when the link string changes, so recomposition for unrelated
    // state such as notes reuses the last image.
    val qr = remember(upiLink) { upiLink?.let { qrBitmap(it, 480) } }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Collect payment", onBack = { vm.back() }, busy = vm.busy, subtitle = shop.name)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .pageInsets()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Panel {
                Text("Dues", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                // A null colour is passed when there are no dues, leaving MoneyText to choose its
                // own colour.
                MoneyText(dues, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    color = if (dues > 0.004) GaldavioColors.dangerRed else null)
                Text("Older bills are settled first.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
            }

            // Settle specific bills; nothing ticked means oldest-first.
            if (bills.isNotEmpty()) {
                SectionLabel("Bills to settle")
                Text(if (ticked.isEmpty()) "Nothing ticked: the oldest bills are settled first." else "Only the ticked bills are settled.",
                    color = GaldavioColors.textTertiary, fontSize = 12.sp)
                Surface(shape = RoundedCornerShape(12.dp), color = GaldavioColors.surface,
                    border = androidx.compose.foundation.BorderStroke(1.dp, GaldavioColors.border)) {
                    Column {
                        for (b in bills) {
                            val id = b.billId ?: ""
                            // Flips the id in the set, then sums outstanding over the ticked
                            // bills. Example: outstanding 120 and 80, tick both gives 200, untick
                            // the 80 gives 120. Unticking the last bill gives 0, which is below
                            // the line, so the amount stays at 120 instead of being cleared.
                            val toggle = {
                                ticked = if (id in ticked) ticked - id else ticked + id
                                // The amount tracks the selection's total.
                                val sel = bills.filter { it.billId in ticked }.sumOf { it.outstanding ?: 0.0 }
                                if (sel > 0.004) amount = "".format(Locale.US, sel).trimEnd('0').trimEnd(*charArrayOf())
                            }
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = toggle)
                                    .heightIn(min = 52.dp)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Row and checkbox both call the same toggle, so a tap on either
                                // flips the tick exactly once.
                                Checkbox(checked = id in ticked, onCheckedChange = { toggle() })
                                Column(Modifier.weight(1f)) {
                                    Text(b.number ?: "", color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    Text("${shortDay(b.date)}${rs(b.total)}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                                    // A null overdue count counts as 0, so the late line appears
                                    // only for a positive day count.
                                    if ((b.overdueDays ?: 0) > 0) Text("${b.overdueDays} days late", color = GaldavioColors.dangerRed, fontSize = 12.sp)
                                }
                                MoneyText(b.outstanding ?: 0.0, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }

            // Typing here overrides the ticked total; the ticked ids are still sent with whatever
            // amount is typed.
            NumberField(amount, { amount = it }, "Amount received (₹)", Modifier.fillMaxWidth())
            if (dues > 0.004) {
                // Resets the amount to the full dues even while bills are ticked; it does not
                // clear the ticks.
                TextButton(onClick = { amount = "".format(Locale.US, dues).trimEnd('0').trimEnd(*charArrayOf()) }) {
                    Text("Full dues, ${rs(dues)}")
                }
            }
            // The mapping runs both ways: CASH selects index 0 and any other mode selects index 1,
            // while choosing index 1 sets the non-cash mode.
            SegmentedTabs(
                labels = listOf("Cash", ""),
                selected = if (mode != "CASH") 1 else 0,
                onSelect = { mode = if (it == 0) "CASH" else "" },
                modifier = Modifier.fillMaxWidth(),
            )

            if (mode == "") {
                // The missing-ID check comes first, so this message replaces the QR even when an
                // amount is entered.
                if (StoreProfile.current.upiId.isBlank()) {
                    Text("The shop has no UPI ID set up, so there's no QR to show. You can still record a UPI payment the shop already made.",
                        color = GaldavioColors.textSecondary, fontSize = 13.sp)
                } else if (qr != null) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(qr.asImageBitmap(), "${rs(value)}", Modifier.size(220.dp))
                        Text("Ask the shop to scan, then save once the money has come in.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp)
                    }
                } else {
                    // Reached when qr is null, which here means the amount is at or below the zero
                    // line.
                    Text("Enter the amount to see the QR.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                }
            }

            OutlinedTextField(notes, { notes = it }, singleLine = true,
                label = { Text("Notes (optional)") }, modifier = Modifier.fillMaxWidth())
            ErrorLine(vm.error)
            // Ticked ids are sent in bill-list order, and bills with a null billId are dropped by
            // mapNotNull. An empty list means nothing is ticked, which the form describes as
            // oldest-first settlement. Saving is disabled while vm.busy is set, which blocks a
            // second submit during a save.
            Button(
                onClick = { vm.collect(shop, value, mode, notes, bills.mapNotNull { it.billId }.filter { it in ticked }) },
                enabled = value > 0.004 && !vm.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Text(when {
                    vm.busy -> "Saving…"
                    value > 0.004 -> "Save ${rs(value)} ${if (mode == "CASH") "cash" else ""}"
                    else -> "Save payment"
                })
            }
        }
    }
}

/**
 * Receipt screen: opens the WhatsApp link when the server sent one,
 * otherwise shares the receipt message.
 */
@Composable
fun ReceiptPage(vm: FieldViewModel, r: FieldReceiptDto, phone: String?) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Payment received", onBack = { vm.back() })
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .pageInsets()
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(64.dp), tint = GaldavioColors.successGreen)
            // A null amount is shown as zero.
            MoneyText(r.amount ?: 0.0, big = true)
            Text((r.partyName ?: "") + "" + (if (r.mode == "") "" else "Cash"),
                color = GaldavioColors.textSecondary, fontSize = 14.sp)
            Panel {
                Figure("Receipt", r.receiptNumber ?: "")
                Figure("Date", shortDay(r.date))
                val bal = r.newBalance ?: 0.0
                // A balance below -0.004 is credit held for the shop, shown as a positive figure:
                // newBalance -50 reads "Advance with us" 50, while -0.003 reads "Dues now" 0.003.
                Figure(if (bal < -0.004) "Advance with us" else "Dues now", rs(kotlin.math.abs(bal)), emphasize = true)
                // Shown only when the amount kept on account is above the zero line.
                if ((r.onAccount ?: 0.0) > 0.004) Figure("Kept as advance", rs(r.onAccount))
            }
            // A non-blank whatsappUrl wins; otherwise the receipt message is shared, or an empty
            // string if the server sent none, with the optional phone passed along.
            Button(
                onClick = {
                    val wa = r.whatsappUrl
                    if (!wa.isNullOrBlank()) openUrl(ctx, wa) else shareText(ctx, r.message ?: "", phone)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) { Text("Send receipt") }
            // Uses the same vm.back() as the header's back arrow.
            OutlinedButton(onClick = { vm.back() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Back to shop") }
        }
    }
}
