/*
 * Shows the shop's licence status and lets owners pay for a plan by UPI, as a compact banner and
 * as a full screen. Both composables call vm.load() when they enter composition and redraw from
 * PlanViewModel fields: state, error, message, pay and busy. The screen shows the current standing
 * and any pending claims. When vm.pay is set it shows a payment card with a QR and a claim form;
 * otherwise it shows the plan list and the payment history. Plan buttons and the extra-branch
 * stepper call vm.choose, and the card's buttons call vm.cancel or vm.claim.
 */
package com.galdavio.pos.ui.plan

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.LicenceDto
import com.galdavio.pos.data.remote.PlanClaimDto
import com.galdavio.pos.data.remote.PlanOptionDto
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Text that doesn't parse as a number falls back to 0.0, so a malformed amount from the server
 * shows as zero instead of throwing. Callers that want whole rupees strip a trailing ".00" from
 * the result.
 */
private fun rs(v: String): String = formatIndianCurrencyDecimal(v.toDoubleOrNull() ?: 0.0)

/**
 * Uses the singular only when n is exactly 1. Words ending in "h" take "es" and all others take
 * "s": count(3, "branch") gives "3 branches", count(0, "billing counter") gives "0 billing
 * counters".
 */
private fun count(n: Int, word: String) = "$n $word${if (n == 1) "" else if (word.endsWith("h")) "es" else "s"}"

/**
 * Builds the bullet lines on a plan card, in display order. The first three lines are always
 * present and the rest depend on the plan's limits and flags.
 */
private fun includes(p: PlanOptionDto): List<String> = buildList {
    // A single-branch plan reads "1 shop". With maxBranches = 4 it reads "4 branches (shops or
    // godowns)".
    add(if (p.maxBranches == 1) "1 shop" else "${count(p.maxBranches, "branch")} (shops or godowns)")
    add(count(p.maxCounters, "billing counter"))
    add("Billing, credit, stock, GST and accounts")
    // Scale labels, offers and the customer screen are listed only for plans with more than one
    // counter.
    if (p.maxCounters > 1) add("Weighing-scale labels, offers, customer screen")
    if (p.deliveries) add("Delivery trips and the driver's app")
    // Only the yearly extra-branch price decides whether this line appears. The monthly figure is
    // printed beside it even if it is zero or fails to parse.
    if ((p.extraBranchYearly.toDoubleOrNull() ?: 0.0) > 0.0) {
        add("More branches: ${rs(p.extraBranchMonthly).removeSuffix(".00")}/month or " +
            "${rs(p.extraBranchYearly).removeSuffix(".00")}/year each")
    }
}

/** Banner with the licence notice; owners can tap it to open the plan screen. */
@Composable
fun PlanBanner(isOwner: Boolean, onOpen: () -> Unit, onHome: Boolean = true, vm: PlanViewModel = viewModel()) {
    // LaunchedEffect keyed on Unit runs load once each time the banner enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Nothing is drawn until the view model has state with a banner.
    val b = vm.state?.banner ?: return
    // Away from home, only danger banners are shown.
    if (!onHome && b.tone != "danger") return
    // Any tone other than "danger" or "warn" falls back to the neutral selected-row colours.
    val (bg, fg) = when (b.tone) {
        "danger" -> GaldavioColors.dangerRedBg to GaldavioColors.dangerRed
        "warn" -> GaldavioColors.warningAmberBg to GaldavioColors.textPrimary
        else -> GaldavioColors.selectedRowBg to GaldavioColors.textPrimary
    }
    // Only owners get a tap target and the call-to-action text. Other users see the notice with no
    // action.
    Row(
        Modifier.fillMaxWidth().background(bg)
            .then(if (isOwner) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(b.text, Modifier.weight(1f), color = fg, fontSize = 13.sp)
        // A trial shop is offered a plan to choose. Any other status is asked to pay.
        if (isOwner) Text(
            if (vm.state?.status == "TRIAL") "Choose a plan" else "Pay now",
            color = GaldavioColors.primaryBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Full payment screen. Its local state is the monthly/yearly toggle and the typed UTR, both kept
 * in remember, so they reset when the screen leaves composition.
 */
@Composable
fun PlanScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: PlanViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { vm.load() }
    val context = LocalContext.current
    // Prices open on yearly by default.
    var yearly by remember { mutableStateOf(true) }
    var utr by remember { mutableStateOf("") }

    Column(modifier.background(GaldavioColors.background)) {
        // The third argument is true only while neither state nor error has arrived, that is,
        // before the first load answers.
        ScreenHeader("Plan & payment", onBack, vm.state == null && vm.error == null)
        val s = vm.state
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            vm.error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
            vm.message?.let { Text(it, color = GaldavioColors.successGreen, fontSize = 13.sp) }
            // Errors and messages above still render when state is null. Everything below needs
            // state, so the column stops here.
            if (s == null) return@Column

            // ---- where they stand ----------------------------------------
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = GaldavioColors.surface, border = BorderStroke(1.dp, GaldavioColors.border)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Any status other than GRACE, TRIAL or ACTIVE is treated as read-only. An
                    // ACTIVE shop with no plan object shows "Paid".
                    Text(
                        when (s.status) { "GRACE" -> "Payment due"; "TRIAL" -> "Free trial"
                            "ACTIVE" -> s.plan?.name ?: "Paid"; else -> "Read-only" },
                        color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        when (s.status) {
                            "GRACE" -> "Ended on ${s.endsOn}. Pay by ${s.graceUntil} to keep adding bills."
                            "TRIAL" -> "${s.daysLeft} days left, until ${s.endsOn}. Everything is included while you try it."
                            "ACTIVE" -> "Paid until ${s.endsOn}."
                            else -> "You can see everything, but not add bills. Pay to start again; nothing has been lost."
                        },
                        color = GaldavioColors.textSecondary, fontSize = 14.sp,
                    )
                    Text("Your Galdavio code: ${s.code}", color = GaldavioColors.textTertiary,
                        fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
            }

            // A payment that's waiting on us.
            s.pending.forEach { c: PlanClaimDto ->
                Text("Payment reported: ${rs(c.amount)} for ${c.plan}. We're checking it; " +
                    "your plan switches on once it's matched.",
                    Modifier.fillMaxWidth().background(GaldavioColors.selectedRowBg, RoundedCornerShape(10.dp))
                        .padding(12.dp), color = GaldavioColors.textPrimary, fontSize = 13.sp)
            }

            // ---- the QR -----------------------------------------------------
            vm.pay?.let { p ->
                val qr = remember(p.upiLink) { qrBitmap(p.upiLink, 640) }
                // The payment card is drawn only while vm.pay is non-null. The ?: run branch below
                // draws the plan list otherwise, so the two never appear together. The QR bitmap
                // is remembered per UPI link and is rebuilt only when the link changes.
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    color = GaldavioColors.surface, border = BorderStroke(1.dp, GaldavioColors.primaryBlue)) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Pay ${rs(p.amount)}", color = GaldavioColors.textPrimary,
                            fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        // With extra = 2 and period "YEAR" this reads "<plan> + 2 extra branches,
                        // 1 year · incl. GST · to <payee>". Any period other than "YEAR" reads as
                        // one month.
                        Text("${p.plan}${if (p.extra > 0) " + ${p.extra} extra branch" +
                            (if (p.extra == 1) "" else "es") else ""}, " +
                            "${if (p.period == "YEAR") "1 year" else "1 month"} · incl. GST · to ${s.payeeName}",
                            color = GaldavioColors.textSecondary, fontSize = 14.sp)

                        // Extra branches can be adjusted only when the plan prices them.
                        val chosen = s.plans.find { it.code == p.code }
                        // The stepper is shown only when the plan in vm.pay is found in s.plans
                        // and its yearly extra-branch price is above zero.
                        if ((chosen?.extraBranchYearly?.toDoubleOrNull() ?: 0.0) > 0.0) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Extra branches beyond ${chosen?.maxBranches}",
                                    Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 13.sp)
                                // Each step calls vm.choose again with the same plan and period.
                                // The amount and link shown are whatever vm.pay holds afterwards,
                                // and nothing is priced here. Minus is disabled at zero, and the
                                // value is also clamped to zero.
                                OutlinedButton(onClick = { vm.choose(p.code, p.period, (p.extra - 1).coerceAtLeast(0)) },
                                    enabled = p.extra > 0) {
                                    Text("\u2212", modifier = Modifier.size(32.dp)) }
                                Text("${p.extra}", Modifier.padding(horizontal = 12.dp), fontSize = 16.sp)
                                // No upper limit is applied to extra branches on this side.
                                OutlinedButton(onClick = { vm.choose(p.code, p.period, p.extra + 1) }) {
                                    Text("+", modifier = Modifier.size(32.dp)) }
                            }
                        }

                        // The QR box is skipped when qrBitmap gives null, but the UPI button below
                        // still works.
                        qr?.let {
                            // A white backing with padding keeps a light margin around the code
                            // whatever the surface colour.
                            Box(
                                Modifier
                                    .background(Color.White, RoundedCornerShape(12.dp))
                                    .padding(10.dp),
                            ) {
                                Image(it.asImageBitmap(), "UPI QR to pay ${rs(p.amount)}",
                                    Modifier.size(230.dp))
                            }
                        }
                        // If no app can open the UPI link, the exception is caught and turned into
                        // vm.error, which shows at the top of the screen.
                        Button(
                            onClick = {
                                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.upiLink))) }
                                catch (_: Throwable) { vm.error = "No UPI app on this phone. Scan the QR from another phone." }
                            },
                            Modifier.fillMaxWidth().height(48.dp),
                        ) { Text("Pay with UPI", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                        Text("The note \"${p.note}\" tells us it's you. Keep it as it is.",
                            color = GaldavioColors.textTertiary, fontSize = 12.sp)

                        // The reference is optional and is passed to claim exactly as typed, empty
                        // string included.
                        TextLine(utr, { utr = it }, "After paying: UPI reference (UTR), optional")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { vm.cancel() }) { Text("Cancel") }
                            // Disabled while busy, so repeated taps don't send a second claim
                            // while one is in flight.
                            Button(onClick = { vm.claim(utr) }, enabled = !vm.busy) {
                                Text(if (vm.busy) "..." else "Paid, claim the plan", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            } ?: run {
                // ---- the pick list -------------------------------------------------
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The chips change only the prices shown and the period ("YEAR" or "MONTH")
                    // passed to choose.
                    FilterChip(selected = !yearly, onClick = { yearly = false }, label = { Text("Monthly") })
                    FilterChip(selected = yearly, onClick = { yearly = true }, label = { Text("Yearly · best value") })
                }
                s.plans.forEach { plan: PlanOptionDto ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        color = GaldavioColors.surface, border = BorderStroke(1.dp, GaldavioColors.border)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // At most one plan matches the single recommended code, and only that
                            // plan gets the badge.
                            if (s.recommended == plan.code) {
                                Text("Recommended for you", Modifier
                                    .background(GaldavioColors.primaryBlue, RoundedCornerShape(50))
                                    .padding(horizontal = 10.dp, vertical = 2.dp),
                                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Text(plan.name, color = GaldavioColors.textPrimary,
                                fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            Text(plan.tagline, color = GaldavioColors.textSecondary, fontSize = 13.sp)
                            // The price switches with the chip and drops ".00" on whole amounts. A
                            // yearly price of "11999.00" would show as the formatted 11999
                            // followed by " / year".
                            Text("${rs(if (yearly) plan.yearlyPrice else plan.monthlyPrice).removeSuffix(".00")} / " +
                                (if (yearly) "year" else "month"),
                                color = GaldavioColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                            Text("incl. GST", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                            // What the plan includes.
                            includes(plan).forEach { Text("• $it", color = GaldavioColors.textSecondary, fontSize = 13.sp) }
                            Spacer(Modifier.height(4.dp))
                            // Clears any earlier success message before starting a new payment.
                            Button(
                                onClick = { vm.message = null; vm.choose(plan.code, if (yearly) "YEAR" else "MONTH",
                                    // Renewing the current plan keeps its extra branches; another plan starts at none.
                                    if (s.plan?.code == plan.code) s.extraBranches else 0) },
                                enabled = s.canPay,
                            ) { Text(
                                when {
                                    // A trial shop always sees "Pay to start", even if its plan
                                    // code matches this card.
                                    s.status == "TRIAL" -> "Pay to start"
                                    s.plan?.code == plan.code -> "Renew"
                                    else -> "Switch plan"
                                },
                            fontSize = 13.sp) }
                        }
                    }
                }
                // When canPay is false, every plan button is disabled and this note explains why.
                if (!s.canPay) Text("Paying by UPI isn't open yet. Contact Galdavio to switch on a plan.",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp)

                // ---- licence history ------------------------------------------------
                if (s.licences.isNotEmpty()) {
                    Text("Payments", color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Each past licence is one row: plan and date range on the left, amount on the
                    // right.
                    s.licences.forEach { l: LicenceDto ->
                        Row { Text("${l.plan} · ${l.startsOn} to ${l.endsOn}",
                            Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 13.sp)
                            Text(rs(l.amount), color = GaldavioColors.textPrimary, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}
