/*
 * Shows the billing cart to customers on a second, presentation-category display.
 * CustomerDisplayHost finds the hosting activity, watches DisplayManager for presentation displays
 * and keeps a CustomerPresentation window open on the first one found. It hands that window one
 * shared mutable state holding the BillingUiState and overwrites it on every recomposition.
 * CustomerScreen renders a state as one of three panels: a thank-you after a completed invoice, a
 * welcome for an empty cart, or the cart lines beside the amount due with an optional UPI QR.
 * Several money checks use a 0.004 margin so that sub-paisa leftovers count as zero.
 */
package com.galdavio.pos.ui.billing

import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.UpiLink
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Hosts the customer-facing cart screen on a connected presentation display.
 *
 * If there is no hosting activity or no presentation display, this composes nothing.
 * Failures while showing or dismissing the presentation are swallowed so the cashier
 * screen is unaffected.
 */
@Composable
fun CustomerDisplayHost(state: BillingUiState) {
    // This early return comes before any remember or effect, so no display lookup or listener is
    // set up when no ComponentActivity wraps the context.
    val activity = findActivity(LocalContext.current) ?: return
    // Kept in remember so the system service is looked up only once while this composable stays in
    // composition.
    val displayManager = remember {
        activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    // Track presentation-capable displays so a display connected or removed after
    // launch is picked up, not just one present at startup.
    val display = remember {
        // The starting value is the first presentation display present now, or null when there is
        // none.
        mutableStateOf(
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        )
    }
    // Keyed on Unit, so the listener is registered once when this enters composition and removed
    // in onDispose when it leaves. Without that removal, the listener would outlive the screen.
    DisposableEffect(Unit) {
        val listener = object : DisplayManager.DisplayListener {
            // Every callback queries the displays again instead of using displayId, so adding,
            // removing or changing a display all settle on the current first presentation display.
            // Writing the state triggers recomposition.
            fun update() {
                display.value =
                    displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
            }
            override fun onDisplayAdded(displayId: Int) = update()
            override fun onDisplayRemoved(displayId: Int) = update()
            override fun onDisplayChanged(displayId: Int) = update()
        }
        // A null handler means callbacks arrive on the looper of the calling thread, which here is
        // the composition thread.
        displayManager.registerDisplayListener(listener, null)
        onDispose { displayManager.unregisterDisplayListener(listener) }
    }

    // Latest cart state (read by [CustomerPresentation]) plus the presentation window tied
    // to the current display. Keyed on the display id so the window is recreated if the
    // target display changes.
    val latest = remember { mutableStateOf(state) }
    // Written on every recomposition, so the open presentation, which holds this same state
    // object, sees cart changes without being recreated.
    latest.value = state
    // This return comes after the listener effect and the state update. While no display is
    // connected, the listener keeps watching, and a later connection recomposes past this point.
    val presentationDisplay = display.value ?: return
    val displayId = presentationDisplay.displayId
    // When displayId changes, Compose runs the old effect's onDispose, which dismisses the old
    // window, before this block shows a new one on the new display.
    DisposableEffect(displayId) {
        val presentation = CustomerPresentation(activity, presentationDisplay, latest)
        // If show throws, the window stays unshown until the display id changes or this composable
        // leaves composition.
        try {
            presentation.show()
        } catch (t: Throwable) {
            // A failure to show must not affect the cashier screen.
        }
        onDispose {
            try { presentation.dismiss() } catch (t: Throwable) { }
        }
    }
}

/**
 * Follows baseContext links through ContextWrapper layers and returns the first ComponentActivity.
 * For example, a theme wrapper around an activity yields the activity after one step. It returns
 * null once it reaches a context that is not a wrapper.
 */
private fun findActivity(context: Context): ComponentActivity? {
    var ctx: Context? = context
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

private fun formatRupees(v: Double): String = formatIndianCurrencyDecimal(v)

/**
 * Customer-facing screen: a thank-you panel after a completed invoice, a welcome panel
 * for an empty cart, otherwise the cart lines beside the amount to pay.
 */
@Composable
fun CustomerScreen(s: BillingUiState) {
    // The shop name is read from StoreProfile.current each time this composes.
    val shop = StoreProfile.current.displayName
    // A state with no active tab is treated as an empty cart, so it shows the welcome panel.
    val items = s.activeTab?.items ?: emptyList()
    val completed = s.lastCompletedInvoice

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GaldavioColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters. A completed invoice shows the thank-you panel even if the cart
        // still has items, and only then is an empty cart checked.
        when {
            completed != null -> Centered {
                Text("Thank you!", fontSize = 56.sp, fontWeight = FontWeight.SemiBold,
                    color = GaldavioColors.textPrimary)
                // Change due of 0.003 is hidden, while 0.01 is shown.
                if (s.lastChangeDue > 0.004) {
                    Text("Your change: ${formatRupees(s.lastChangeDue)}", fontSize = 32.sp,
                        color = GaldavioColors.textPrimary)
                }
                Text(completed.invoiceNumber, fontSize = 18.sp, color = GaldavioColors.textSecondary)
            }
            items.isEmpty() -> Centered {
                Text(shop, fontSize = 56.sp, fontWeight = FontWeight.SemiBold,
                    color = GaldavioColors.textPrimary)
                Text("Welcome", fontSize = 22.sp, color = GaldavioColors.textSecondary)
            }
            else -> Row(modifier = Modifier.fillMaxSize()) {
                // Cart side: shop name, selected party and the last 12 lines.
                Column(
                    modifier = Modifier
                        .weight(1.3f)
                        .fillMaxHeight()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(shop, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                        color = GaldavioColors.textPrimary)
                    s.selectedParty?.let {
                        Text(it.name, fontSize = 18.sp, color = GaldavioColors.textSecondary)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Shows the last 12 lines in list order. With 15 lines, the 4th to the 15th
                    // are shown, and the count line below appears.
                    items.takeLast(12).forEach { line ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                line.productName,
                                modifier = Modifier.weight(1f),
                                color = GaldavioColors.textPrimary,
                                fontSize = 22.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                "${formatQuantity(line.quantity)} × ${formatRupees(line.unitPrice)}",
                                color = GaldavioColors.textSecondary,
                                fontSize = 18.sp,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                            Text(
                                formatRupees(line.calculateLineTotal()),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = GaldavioColors.textPrimary,
                            )
                        }
                    }
                    // The item count appears only when some lines are hidden above.
                    if (items.size > 12) {
                        Text("${items.size} items", fontSize = 16.sp, color = GaldavioColors.textSecondary)
                    }
                }
                // Total side. While the checkout modal is open the UPI amount is shown
                // instead of the bill total.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(GaldavioColors.primaryBlue)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // upiDue is non-null only while the checkout modal is open and a UPI amount is
                    // set. It switches the label, the big amount and the QR below.
                    val upiDue = if (s.showCheckoutModal) s.checkoutUpiAmount else null
                    Text(
                        if (upiDue != null) "To pay by UPI" else "Total",
                        fontSize = 26.sp, color = Color.White.copy(alpha = 0.85f),
                    )
                    // Without a UPI amount, this falls back to the grand total.
                    Text(
                        formatRupees(upiDue ?: s.grandTotal),
                        fontSize = 72.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
                    )
                    // The bill total is shown only when the UPI part is smaller by more than
                    // 0.004. For example, 300 by UPI on a 500 bill shows "Bill total: 500".
                    if (upiDue != null && upiDue < s.grandTotal - 0.004) {
                        Text("Bill total: ${formatRupees(s.grandTotal)}",
                            fontSize = 20.sp, color = Color.White.copy(alpha = 0.9f))
                    }
                    // Sums discounts over all lines, not only the 12 shown, so the savings can
                    // include hidden lines.
                    val saved = items.sumOf { it.discountAmount }
                    if (saved > 0.004) {
                        Text("You save ${formatRupees(saved)}", fontSize = 20.sp,
                            color = Color.White.copy(alpha = 0.9f))
                    }
                    // UPI QR for the amount due, only when online payments are off and the
                    // active tab has a checkout id to reference.
                    val qrLink = when {
                        upiDue != null && !StoreProfile.current.onlinePayments -> {
                            // A tab with no checkoutUuid gives null here, so no QR is drawn.
                            s.activeTab?.tab?.checkoutUuid?.let {
                                val ref = UpiLink.draftRef(it)
                                // The same draft reference goes into the link as its reference and
                                // also into the note, after the shortened shop name.
                                StoreProfile.upiLink(upiDue, ref, "${UpiLink.shortName(
                                    StoreProfile.current.displayName)} $ref")
                            }
                        }
                        else -> null
                    }
                    qrLink?.let { link ->
                        val qr = remember(link) { qrBitmap(link, 640) }
                        if (qr != null) {
                            Spacer(Modifier.height(20.dp))
                            Box(
                                modifier = Modifier
                                    .background(Color.White, RoundedCornerShape(16.dp))
                                    .padding(14.dp),
                            ) {
                                Image(
                                    bitmap = qr.asImageBitmap(),
                                    contentDescription = "UPI QR",
                                    modifier = Modifier.size(260.dp),
                                )
                            }
                            Text("Scan with any UPI app", fontSize = 20.sp,
                                color = Color.White.copy(alpha = 0.9f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the screen and centres its children on both axes. Both the thank-you panel and the welcome
 * panel use it.
 */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
