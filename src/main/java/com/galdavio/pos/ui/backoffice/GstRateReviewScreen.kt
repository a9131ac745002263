/*
 * Lets staff find items whose GST rate the server flags as old and move them to another rate.
 * loadGstReview returns the server's review only when it has rows. GstReviewBanner shows a count
 * and leaves opening the review to its caller. GstRateReviewScreen fetches the review itself and
 * keeps each row's picked rate and a shared keepPrice choice in Compose state. It sends those in
 * one apply request, collects the server's before/after rows, notifies the caller and reloads, and
 * asks for confirmation before tax-inclusive items are re-priced.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.GstChangeDto
import com.galdavio.pos.data.remote.GstReviewDoneDto
import com.galdavio.pos.data.remote.GstReviewDto
import com.galdavio.pos.data.remote.GstReviewRequest
import com.galdavio.pos.data.remote.GstReviewRowDto
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

/** Banner + full-screen list for moving items off old GST rates. Price-inclusive
 *  items can either keep their shelf price or re-price at the new rate
 *  ([keepPrice]). The suggestion comes from the server, but the cashier can
 *  override it per row. */

// Loads the old-GST rows; null means none to fix or the server is unreachable.
suspend fun loadGstReview(): GstReviewDto? = try {
    // Any exception from the call, including a network failure, is caught below, so this function
    // never throws. A caller can't tell an empty review from a failed one, because both return
    // null.
    val resp = ApiClient.service.getGstReview()
    val body = resp.body()
    // All three checks must pass. An HTTP error, a missing body, or rows that are null or empty
    // each give null; for example, a 200 response with rows = [] returns null.
    if (resp.isSuccessful && body != null && !body.rows.isNullOrEmpty()) body else null
} catch (_: Exception) {
    // unreachable: don't block the caller
    null
}

/** Warning banner for items on old GST rates; hidden when [count] is 0 or less. */
@Composable
fun GstReviewBanner(count: Int, onOpen: () -> Unit) {
    // Returning before any layout means a zero or negative count emits nothing at all, not an
    // empty surface.
    if (count <= 0) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = GaldavioColors.warningAmberBg,
        border = BorderStroke(1.dp, GaldavioColors.warningAmber)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Singular and plural wording: count 1 reads "1 item is on an old GST rate", and count
            // 3 reads "3 items are on old GST rates". The weight lets the text take the width the
            // button leaves.
            Text(
                text = if (count == 1) "1 item is on an old GST rate"
                else "$count items are on old GST rates",
                modifier = Modifier.weight(1f),
                color = GaldavioColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The banner only reports; what opening the review does is up to the caller's onOpen.
            TextButton(onClick = onOpen) { Text("Review", fontSize = 12.sp) }
        }
    }
}

/**
 * Drops a needless decimal part: 18.0 takes the integer branch and becomes "18", while 0.25 keeps
 * its fraction and becomes "0.25". In the fractional branch, trailing zeros and then a trailing
 * dot are stripped from the string form.
 */
private fun rateText(r: Double): String =
    if (r % 1.0 == 0.0) r.toInt().toString() else r.toString().trimEnd('0').trimEnd('.')

/**
 * Full-screen review dialog. The first load runs once when it enters composition, and the cashier
 * can override each row's target rate and choose keepPrice. The Change rates button or the
 * re-price confirmation sends rows to the server, and onChanged fires after each successful apply,
 * before the list reloads.
 */
@Composable
fun GstRateReviewScreen(
    onDismiss: () -> Unit,
    onChanged: () -> Unit = {}
) {
    // Last review the server returned. It is left as it was when a later load fails, so the list
    // keeps showing the previous rows.
    var data by remember { mutableStateOf<GstReviewDto?>(null) }
    // True only until the first load finishes. The reload after an apply doesn't set it back, so
    // the old list stays visible while that reload runs.
    var loading by remember { mutableStateOf(true) }
    // Message for the last failed load or apply. Apply clears it before each attempt, but a
    // successful load does not.
    var error by remember { mutableStateOf<String?>(null) }
    // Set while an apply request runs; it makes apply return early and disables the Close button.
    var busy by remember { mutableStateOf(false) }
    // Price-inclusive items default to keeping the price fixed (the safe choice).
    var keepPrice by remember { mutableStateOf(true) }
    // User-chosen target rate per item (overrides the server's suggestion).
    val picks = remember { mutableStateMapOf<String, Double>() }
    // Rows we already fixed — shown in the "done" card so the cashier sees what
    // the call did to each price instead of a bare success line.
    val done = remember { mutableStateListOf<GstReviewDoneDto>() }
    // Scope tied to this composable, used to run apply's network call from click handlers.
    val scope = rememberCoroutineScope()
    // Only changes the top padding of the dialog's column.
    val wide = isWideScreen()

    // Shared by the first load and the reload after a successful apply. On a non-success response
    // or missing body, data is left as is and error gets the HTTP code; on an exception, error
    // gets the connection message.
    suspend fun load() {
        try {
            val resp = ApiClient.service.getGstReview()
            val body = resp.body()
            if (resp.isSuccessful && body != null) data = body
            else error = "Couldn't load the items (${resp.code()})."
        } catch (_: Exception) {
            error = "Can't reach the server. Check the connection and try again."
        }
        // Runs on every path, so the loading text never stays on screen after a failed first load.
        loading = false
    }

    // With a Unit key the effect starts once each time the dialog enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) { load() }

    // Until data arrives both lists are empty, which the when below uses to choose between the
    // loading and empty messages.
    val rows = data?.rows ?: emptyList()
    val rates = data?.rates ?: emptyList()
    // Target rate for a row, taken in order from the cashier's pick, the server's suggestedRate,
    // the current taxRate, then 0.0. Example: no pick, suggestedRate 18 and taxRate 12 give 18;
    // with no suggestion it gives 12, so the row counts as unchanged.
    fun rateOf(r: GstReviewRowDto): Double = picks[r.id] ?: r.suggestedRate ?: (r.taxRate ?: 0.0)
    // Rows the call will re-price (target differs from current) — drives the confirm step.
    val cuts = rows.filter { it.isTaxInclusive == true && rateOf(it) != it.taxRate }

    // Sends one request holding each given row with its rateOf target, plus the single keepPrice
    // flag for all of them. It returns at once on an empty list or while busy, so taps during a
    // running request send nothing.
    fun apply(list: List<GstReviewRowDto>) {
        if (busy || list.isEmpty()) return
        busy = true
        // Cleared up front so a message from an earlier attempt doesn't sit beside this attempt's
        // result.
        error = null
        scope.launch {
            try {
                // Targets are read from rateOf when the request is built, so picks made after this
                // point don't change what is sent.
                val resp = ApiClient.service.applyGstReview(
                    GstReviewRequest(
                        list.map { GstChangeDto(it.id, rateOf(it)) },
                        keepPrice
                    )
                )
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // Inserted at index 0 so rows from the latest apply sit above those from
                    // earlier ones. A null updated list adds nothing but still takes the success
                    // path.
                    done.addAll(0, body.updated ?: emptyList())
                    // The caller is told before the reload, so it hears of the change whether or
                    // not the reload then succeeds.
                    onChanged()
                    // Awaited inside the coroutine, so busy stays true until the refreshed list,
                    // or its error, is in place.
                    load()
                } else error = "Couldn't change the rates (${resp.code()})."
            } catch (_: Exception) {
                error = "Can't reach the server. Check the connection and try again."
            }
            // Reached after success, an error response or an exception, so busy is always
            // released.
            busy = false
        }
    }

    // usePlatformDefaultWidth = false lets the surface below fill the whole window instead of the
    // platform's dialog width. A dismiss request calls onDismiss even while busy, unlike the Close
    // button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = GaldavioColors.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(
                    top = if (wide) Dimens.spacingLg else Dimens.spacingMd,
                    start = Dimens.spacingLg,
                    end = Dimens.spacingLg,
                    bottom = Dimens.spacingMd
                ),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacingMd)
            ) {
                Text("Old GST rates", color = GaldavioColors.textPrimary,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Order matters: loading is checked first, then an empty row list. So a failed
                // first load shows its error in place of the list.
                when {
                    loading -> Text(
                        "Finding items charged an old rate…",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp
                    )

                    // Here the error shows in red only when there are no rows; with rows present
                    // it appears under the list instead.
                    rows.isEmpty() -> Text(
                        error ?: "No items are on an old GST rate. 🎉",
                        color = if (error != null) GaldavioColors.losingRed else GaldavioColors.textSecondary,
                        fontSize = 12.sp
                    )

                    else -> Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSm)
                    ) {
                        // Inside the scrolling column, whose weight of 1 keeps the button row
                        // below it on screen however long the list grows.
                        Text(
                            "Each item is charged a rate the 2025 GST slabs no longer allow. " +
                                "The default is the nearer slab; change anything that was billed another way. " +
                                "Price-inclusive items re-price at the new slab — choose whether to keep the " +
                                "shelf price (old rate is what makes the price point work) or fix the rate " +
                                "only (slab the seller chose differs from the nearest bucket). " +
                                "This changes prices/orders and can't be undone from here.",
                            color = GaldavioColors.textSecondary, fontSize = 11.sp
                        )

                        // Shared explanation for the price-inclusive items.
                        val priceInc = rows.any { it.isTaxInclusive == true }
                        // The keep-price card appears only when at least one row is tax-inclusive.
                        // With none, keepPrice has no visible control, but apply still sends its
                        // current value.
                        if (priceInc) {
                            Surface(shape = RoundedCornerShape(Dimens.radiusSm),
                                color = GaldavioColors.primaryTint) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        "Flagged ★ items are priced GST-inclusive — the tax is already inside the " +
                                            "shelf price. Re-pricing at the nearest slab can undercut the shelf price.",
                                        color = GaldavioColors.textSecondary, fontSize = 11.sp
                                    )
                                    // The wording adapts to the chosen outcome.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) { RadioButton(selected = keepPrice, onClick = { keepPrice = true }); Text(
                                        if (keepPrice) "Keep the shelf price, just update the rate"
                                        else "Keep the shelf price instead", fontSize = 12.sp,
                                        color = GaldavioColors.textPrimary
                                    ) }
                                    // Choosing this sets keepPrice to false, and that alone opens
                                    // the confirmation dialog at the end whenever an inclusive
                                    // row's target differs from its current rate.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) { RadioButton(selected = !keepPrice, onClick = { keepPrice = false }); Text(
                                        if (keepPrice) "Re-price at the new slab (price changes)"
                                        else "Re-price at the new slab", fontSize = 12.sp,
                                        color = GaldavioColors.textPrimary
                                    ) }
                                }
                            }
                        }

                        // One card per row in server order. Each card reads rateOf, so changing a
                        // pick redraws that row's target and its price note.
                        rows.forEach { row ->
                            val pick = rateOf(row)
                            // A null current rate is compared against NaN, which equals nothing,
                            // so such a row always counts as changed.
                            val changed = pick != (row.taxRate ?: Double.NaN)
                            // A null isTaxInclusive is treated as not inclusive, here and in every
                            // other check in this screen.
                            val inclusive = row.isTaxInclusive == true
                            Surface(shape = RoundedCornerShape(Dimens.radiusSm),
                                color = GaldavioColors.screenBackground) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // ★ marks tax-inclusive rows, matching the note in the shared
                                    // card; a missing name shows a dash.
                                    Text(
                                        (if (inclusive) "★ " else "") + (row.name ?: "—"),
                                        color = GaldavioColors.textPrimary, fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Billing reference.
                                    if (row.billing > 0) Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Outlined.Receipt,
                                            contentDescription = null,
                                            tint = GaldavioColors.textSecondary,
                                            modifier = Modifier.size(12.dp)
                                        )
                                        // This reference line shows only when billing is above
                                        // zero. Its suffix says whether that amount includes GST,
                                        // based on the row's isTaxInclusive.
                                        Text(
                                            getStringResource(com.galdavio.pos.ui.i18n.Res.string.unit_price_short) +
                                                formatPrice(row.billing) +
                                                if (inclusive) " incl. of GST" else " excl. GST",
                                            color = GaldavioColors.textSecondary,
                                            fontSize = 11.sp
                                        )
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm)
                                    ) {
                                        // Current rate; it shows 0 when the server sends none.
                                        Text(
                                            "now ${rateText(row.taxRate ?: 0.0)}%",
                                            color = GaldavioColors.warningAmberDeep, fontSize = 11.sp
                                        )
                                        Text("→", color = GaldavioColors.textTertiary, fontSize = 11.sp)
                                        // Target rate, with a dropdown to change it.
                                        Surface(
                                            shape = RoundedCornerShape(Dimens.radiusXs),
                                            color = GaldavioColors.cardBackground,
                                            border = BorderStroke(
                                                1.dp, GaldavioColors.controlBorderStrong
                                            )
                                        ) {
                                            Row(modifier = Modifier.padding(
                                                horizontal = Dimens.spacingSm,
                                                vertical = Dimens.spacingXs),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                                // Visible label of the target; the SelectIcon after
                                                // it supplies the menu of rates.
                                                Text("to ${rateText(pick)}%",
                                                    color = GaldavioColors.textPrimary,
                                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                                androidx.compose.material3.Icon(
                                                    Icons.Filled.ArrowDropDown, null,
                                                    tint = GaldavioColors.textTertiary,
                                                    modifier = Modifier.size(16.dp))
                                            }
                                            // The options are the server's rates list. A choice is
                                            // stored in picks under the row id, so it overrides
                                            // suggestedRate in rateOf for that row on every later
                                            // recomposition and apply, including after a reload.
                                            SelectIcon(
                                                options = rates.map { OptionItem(rateText(it) + "%", it) },
                                                selected = pick,
                                                onSelected = { picks[row.id] = it },
                                                icon = Icons.Filled.ArrowDropDown)
                                        }
                                        // Only tax-inclusive rows with a different target get a
                                        // price note. With keepPrice it reads that the price
                                        // holds; otherwise it shows the row's priceBefore →
                                        // priceAfter as loaded, which a pick does not recompute.
                                        if (changed && inclusive) {
                                            Text(
                                                if (keepPrice) "· price holds"
                                                else "· price ${formatPrice(row.priceBefore ?: 0.0)} → ${formatPrice(row.priceAfter ?: 0.0)}",
                                                color = GaldavioColors.textSecondary, fontSize = 11.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // What the last apply changed, before → after.
                        if (done.isNotEmpty()) {
                            Surface(shape = RoundedCornerShape(Dimens.radiusSm),
                                color = GaldavioColors.valleyGreenSoft) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // done keeps the rows from every apply since the dialog
                                    // opened, so this count covers all of them, not just the
                                    // latest.
                                    Text(
                                        "✅ Changed — ${done.size} item(s)",
                                        color = GaldavioColors.inGreenDeep, fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    done.forEach { row ->
                                        val inclusive = row.isTaxInclusive == true
                                        // Builds "name: before% → after%" and adds a suffix only
                                        // for inclusive rows. Equal priceBefore and priceAfter
                                        // read as "shelf price kept"; otherwise the line shows the
                                        // price change. Example: an inclusive row going 12% → 5%
                                        // at price 100 before and after reads "…: 12% → 5% · shelf
                                        // price kept".
                                        val line = (row.name ?: "—") + ": " +
                                            rateText(row.rateBefore ?: 0.0) + "% → " +
                                            rateText(row.rateAfter ?: 0.0) + "%" +
                                            if (!inclusive) ""
                                            else if (row.priceBefore == row.priceAfter)
                                                " · shelf price kept"
                                            else " · price ${formatPrice(row.priceBefore ?: 0.0)} → ${formatPrice(row.priceAfter ?: 0.0)}"
                                        Text(line, color = GaldavioColors.textPrimary, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                        // Shown under the list, so a failed apply or reload stays visible while
                        // the previous rows remain.
                        error?.let {
                            Text(it, color = GaldavioColors.losingRed, fontSize = 12.sp)
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled while busy, so this button can't close the dialog during a request.
                    TextButton(onClick = onDismiss, enabled = !busy) {
                        Text("Close", fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(Dimens.spacingSm))
                    // Sends every row, inclusive or not, including rows whose target equals their
                    // current rate. It is enabled only once loading is done and at least one row
                    // exists.
                    KarButton(
                        onClick = { apply(rows) },
                        enabled = !loading && rows.isNotEmpty(),
                        isLoading = busy,
                        fullWidth = false
                    ) { Text("Change rates", fontSize = 12.sp) }
                }

                // Re-pricing changes shelf prices, so it is confirmed first.
                val inPlace = rows.count { it.isTaxInclusive == true && rateOf(it) == it.taxRate }
                // inPlace counts inclusive rows left on their current rate; toMove counts the
                // inclusive rows whose rate will change. Example: three inclusive rows, with one
                // picked back to its current rate, give toMove 2 and inPlace 1.
                val toMove = cuts.size
                val toMoveText = if (toMove == 1) "1 item" else "$toMove items"
                // Shown whenever keepPrice is false and some inclusive row changes rate, not in
                // response to Change rates. Dismissing it or tapping Keep prices sets keepPrice
                // back to true, which hides it.
                if (!keepPrice && toMove > 0) {
                    androidx.compose.material3.AlertDialog(
                        onDismissRequest = { keepPrice = true },
                        title = { Text("Re-price $toMoveText?") },
                        text = { Text(
                            buildString {
                            append("The shelf prices of $toMoveText will change to match the new rates. "
                                + "Open shared bills for these items are updated and their totals recalculated. "
                                + "This is logged and cannot be undone from this screen.")
                            // Added only when some inclusive rows stay on their current rate.
                            if (inPlace > 0) append(
                                "\n\n$inPlace flagged item(s) are kept on their current rate and will not re-price.")
                        }
                        ) },
                        confirmButton = {
                            TextButton(onClick = { apply(rows.filter { rateOf(it) != it.taxRate }) }) {
                                // Confirming applies only rows whose target differs from their
                                // current rate, inclusive or not, with keepPrice false. The dialog
                                // stays shown for as long as both of its conditions still hold.
                                Text("Re-price")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { keepPrice = true }) { Text("Keep prices") }
                        }
                    )
                }
            }
        }
    }
}
