package com.galdavio.pos.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.ItemPrice
import com.galdavio.pos.ui.components.ItemSearchField
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/**
 * Rounds to two places; for example 3.14159 becomes 314.159, then 314, then 3.14.
 */
internal fun round2(v: Double) = Math.round(100 * v) / 100.0

internal fun plain(v: Double) = formatQuantity(v)

/** GST rates a line can carry on `day`. 12% is offered before
 *  2025-09-22; from then on 40% is offered, and 28% until 2026-01-31.
 *  A rate the line already carries is always kept in the list. */
internal fun gstRatesOn(day: String, current: Double? = null): List<Double> {
    val rates = mutableListOf(0.0, 3.0, 5.0, 18.0)
    // The dates are zero-padded yyyy-MM-dd strings, so comparing them as text orders them the same
    // way as the calendar. A blank day sorts before every date and gets the older rates.
    if (day < "2025-09-22") rates.addAll(listOf(12.0, 28.0))
    else { rates.add(40.0); if (day <= "2026-01-31") rates.add(28.0) }
    // Keeps a saved rate selectable even on a day when it is no longer offered, so editing an old
    // line never silently changes its tax.
    if (current != null && current !in rates) rates.add(current)
    return rates.sorted()
}

/**
 * Place an order for a customer or vendor. Priced by the quote
 * endpoint for sales, so it reflects the party's own rates.
 */
@Composable
fun OrderFormDialog(
    vm: OrdersViewModel,
    sales: Boolean,
    sOrder: SalesOrderDto?,
    pOrder: PurchaseOrderDto?,
    onDismiss: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope   = rememberCoroutineScope()
    val db      = remember { PosDatabase.getDatabase(context) }
    val dao     = remember { db.productCacheDao() }
    val editing = sOrder != null || pOrder != null
    // Roles that may agree a price on an order. Anyone else sends no
    // price, so the order is priced from the party's own rates.
    val canAgree = com.galdavio.pos.data.store.SignedIn.role in setOf(
        "OWNER", "MANAGER", "ACCOUNTANT")

    var party by remember {
        mutableStateOf<com.galdavio.pos.data.local.entities.PartyCacheEntity?>(null)
    }
    var choosing by remember { mutableStateOf(!editing) }
    val lines = remember { mutableStateListOf<OLine>() }

    // Picking the same product in the same unit again adds to that line.
    fun add(p: ProductCacheEntity, unit: ItemUnit?, n: Double, rate: String = "") {
        // A null unit matches only another null unit, so the base unit and a named unit stay on
        // separate lines.
        val i = lines.indexOfFirst { it.product.id == p.id && it.unit?.id == unit?.id }
        if (i >= 0) {
            val line = lines[i]
            // A quantity that doesn't parse counts as zero before the new amount is added. A blank
            // rate keeps the line's existing rate.
            lines[i] = line.copy(
                qty = plain((lines[i].qty.toDoubleOrNull() ?: 0.0) + n),
                rate = rate.ifBlank { lines[i].rate },
            )
        } else {
            lines.add(OLine(p, unit, plain(n), rate))
        }
    }

    var orderDate by remember { mutableStateOf(sOrder?.orderDate ?: (pOrder?.orderDate ?: today())) }
    var due by remember {
        mutableStateOf(
            sOrder?.deliveryDate ?: (pOrder?.expectedDate ?: "")
        )
    }
    var reference by remember {
        mutableStateOf(sOrder?.reference ?: (pOrder?.reference ?: ""))
    }
    var notes by remember { mutableStateOf(sOrder?.notes ?: (pOrder?.notes ?: "")) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Committed on other open orders, per product, so a line can say
    // before saving that it cannot be fulfilled. Sales only.
    var reserved by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // Last and cheapest supplier rates per product, for purchase orders.
    val prices = remember { mutableStateMapOf<String, SupplierPrice>() }

    // Server-priced preview for sales orders: index -> resolved line,
    // plus the whole-order totals. Until the server answers, the
    // totals read zero rather than a client-side estimate.
    var quoted by remember { mutableStateOf<Map<Int, QuotedLine>>(emptyMap()) }
    var totals by remember { mutableStateOf<QuotedTotals?>(null) }
    var quoteError by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(!editing) }

    // Runs once when the dialog opens. `loaded` turns true only after the prefill, and that is
    // what enables Save and fixes the unsaved-changes baseline.
    LaunchedEffect(Unit) {
        if (sales) reserved = vm.reservedOnOrders()

        // Prefill an existing order for editing under its own party.
        val pid = sOrder?.party ?: pOrder?.vendor
        if (pid != null) {
            party = db.partyCacheDao().getById(pid)
                ?: com.galdavio.pos.data.local.entities.PartyCacheEntity(
                    id = pid, name = sOrder?.partyName ?: (pOrder?.vendorName ?: ""))
        }
        val old = sOrder?.items ?: (pOrder?.items ?: emptyList())
        for (l in old) {
            // A stored line whose product is not in the local product cache does not appear in the
            // form.
            val p = dao.getById(l.product) ?: continue
            // The stored discount is an amount, so it is turned back into a percent of qty × rate.
            // For example, qty 4 at 25 gives 100, and a discount of 10 shows as 10%.
            val gross = num(l.quantity) * num(l.rate)
            lines.add(
                OLine(
                    product = p,
                    unit    = p.units.firstOrNull { it.id == l.unit },
                    qty     = formatQuantity(num(l.quantity)),
                    // A stored sales rate is only shown to roles that may agree one.
                    rate = if (sales && !canAgree) "" else
                        formatQuantity(num(l.rate)),
                    // A stored discount is recovered as a percent on the gross
                    disc = if (sales && canAgree && gross > 0 && num(l.discountAmount) > 0)
                        formatQuantity(round2(num(l.discountAmount) * 100 / gross))
                    else "",
                    // Sales lines carry no GST of their own; the quote taxes them.
                    gst     = if (sales) "" else formatQuantity(num(l.taxRate)),
                )
            )
        }
        loaded = true
    }

    // A new order opens on the party picker. Cancelling before any party is chosen closes the
    // whole form.
    if (choosing) {
        PartyPicker(
            title = if (sales) "Order for" else "Order from",
            types = if (sales) setOf("CUSTOMER", "WHOLESALER") else setOf("VENDOR", "WHOLESALER"),
            onPicked = { party = it; choosing = false },
            onDismiss = { choosing = false; if (party == null) onDismiss() },
            true,
        )
    }

    // Per-product supplier history for purchase orders, fetched once
    // per product as lines are added. A no-op for sales.
    val vendorId = party?.id
    // Keyed on the set of product ids, so changing a quantity or unit fetches nothing. Only
    // products not already in `prices` are requested.
    LaunchedEffect(lines.map { it.product.id }.toSet(), vendorId) {
        if (sales || vendorId == null) return@LaunchedEffect
        lines.map { it.product.id }.distinct().filterNot { it in prices }.forEach { id ->
            vm.supplierPrice(id, vendorId)?.let { prices[id] = it }
        }
    }

    // Keeps each line's index in `lines`. Lines whose quantity is zero or does not parse are
    // neither quoted nor saved.
    val sent = lines.withIndex().filter { (_, l) -> (l.qty.toDoubleOrNull() ?: 0.0) > 0.0 }

    // Re-quote whenever the priced fields change. The server does the
    // money: it applies the party's price list, offers and trade
    // discount. Debounced so a key in progress doesn't fire a request
    // per character.
    var quoteKey = ""
    if (sales) {
        // Any change to a quoted field or the party changes this key and restarts the effect
        // below. For purchases the key stays empty, so the effect never re-runs.
        quoteKey = sent.joinToString("|") {
            "${it.value.product.id}:${it.value.qty}:${it.value.unit?.id}:" +
                "${it.value.rate}:${it.value.disc}"
        } + "@" + party?.id
    }
    LaunchedEffect(quoteKey) {
        val p = party
        // With no party or no sendable line, the preview is cleared rather than left showing an
        // older quote.
        if (!sales || p == null || sent.isEmpty()) {
            quoted = emptyMap(); totals = null; quoteError = null
            return@LaunchedEffect
        }
        // A new key cancels this effect while it waits here, so only the last edit within 350 ms
        // reaches the server.
        delay(350)
        val body = sent.map { (_, l) ->
            mapOf(
                "product_id" to l.product.id,
                "quantity" to l.qty,
                "unit_id" to l.unit?.id,
                // A typed rate is sent only by roles that may agree a price.
                "unit_price" to if (canAgree && l.rate.isNotBlank()) l.rate else null,
                "discount_percent" to l.disc.takeIf { it.isNotBlank() },
            )
        }
        val (resp, err) = vm.quoteOrder(p.id, body)
        // On failure the previous quote and totals stay on screen alongside the error.
        if (resp == null) { quoteError = err; return@LaunchedEffect }
        quoteError = null
        val arr = resp.getAsJsonArray("lines")
        val map = HashMap<Int, QuotedLine>()
        sent.forEachIndexed { idx, (liIdx, _) ->
            // The quote's lines come back in the order they were sent.
            val ln = arr.get(idx)?.asJsonObject ?: return@forEachIndexed
            map[liIdx] = QuotedLine(
                unitPrice = ln.get("unit_price").asString.toDoubleOrNull() ?: 0.0,
                discount  = ln.get("discount").asString.toDoubleOrNull() ?: 0.0,
                offer     = ln.get("offer")?.takeIf { !it.isJsonNull }?.asString ?: "",
                taxRate   = ln.get("tax_rate").asString.toDoubleOrNull() ?: 0.0,
                total     = ln.get("total").asString.toDoubleOrNull() ?: 0.0,
            )
        }
        quoted = map
        val t = resp.getAsJsonObject("totals")
        fun d(k: String) = t.get(k)?.asString?.toDoubleOrNull() ?: 0.0
        totals = QuotedTotals(
            taxable = d("subtotal"), cgst = d("total_cgst"), sgst = d("total_sgst"),
            igst = d("total_igst"), cess = d("total_cess"), total = d("grand_total"),
        )
    }

    // Interstate only when both state codes are known and differ.
    val shopState = StoreProfile.current.stateCode.ifBlank { StoreProfile.current.gstin.take(2) }
    // Only purchases decide this here. For sales, the split comes from the server's totals.
    val interstate = !sales && !party?.stateCode.isNullOrBlank() && shopState.isNotBlank() &&
        party?.stateCode != shopState

    // What to show above the totals. For sales these are the server's
    // own numbers; for purchases they are an estimate computed here
    // from the purchase rates.
    val taxable = lines.sumOf { (it.qty.toDoubleOrNull() ?: 0.0) * purchaseRate(prices, it) }
    // Estimate only. For example, 10 at 50 with 18% GST gives a taxable value of 500 and 90 of
    // GST, shown as 45 CGST plus 45 SGST, or as 90 IGST across states.
    val gst = lines.sumOf {
        (it.qty.toDoubleOrNull() ?: 0.0) * purchaseRate(prices, it) * purchaseGst(it) / 100
    }
    // Sales totals read zero until the first quote arrives.
    val shown: QuotedTotals = if (sales) totals ?: QuotedTotals(0.0, 0.0, 0.0, 0.0, 0.0, 0.0) else
        QuotedTotals(
            taxable = taxable,
            cgst = if (interstate) 0.0 else gst / 2,
            sgst = if (interstate) 0.0 else gst / 2,
            igst = if (interstate) gst else 0.0,
            cess = 0.0,
            total = taxable + gst,
        )

    // Order details start open when an edited order already has a
    // reference, a note or a due date.
    var moreOpen by remember {
        mutableStateOf(
            editing && (!(sOrder?.reference ?: pOrder?.reference).isNullOrBlank() ||
                notes.isNotBlank() || due.isNotBlank())
        )
    }

    var confirmDiscard by remember { mutableStateOf(false) }
    val snapshot = lines.joinToString("|") { "${it.product.id}:${it.qty}:${it.unit?.id}:${it.rate}:${it.disc}:${it.gst}" } +
        "#$orderDate#$due#$reference#$notes"
    var base by remember { mutableStateOf<String?>(null) }
    // The baseline is taken once, after loading. Until then, closing never asks for confirmation.
    LaunchedEffect(loaded) { if (loaded && base == null) base = snapshot }
    val requestClose = { if (base == null || snapshot == base) onDismiss() else confirmDiscard = true }

    // Nothing is drawn until a party exists: a new order is still in the picker, or an edited
    // order is still loading its party.
    val p = party ?: return
    GaldavioDialog(
        title = if (editing) "Change ${sOrder?.number ?: pOrder?.number}"
                else          (if (sales) "New order" else "Purchase order"),
        onDismiss = requestClose,
        subtitle = p.name,
        width = 640.dp,
        dismissOnClickOutside = true,
    ) {
        listOfNotNull(
            p.gstin?.takeIf { it.isNotBlank() }?.let { "GSTIN $it" },
            if (sales && p.currentBalance > 0) "owes ${inr(p.currentBalance)}" else null,
            if (sales && p.creditLimit > 0) "credit limit ${inr(p.creditLimit)}" else null,
        ).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
            Text(it, fontSize = 12.sp, color = GaldavioColors.textSecondary)
        }
        // Uses the quoted total, so this warning cannot show before the first quote arrives.
        if (sales && p.creditLimit > 0 &&
            p.currentBalance + shown.total > p.creditLimit) {
            Text("With this order they are over their credit limit.",
                 color = GaldavioColors.dangerRed, fontSize = 12.sp)
        }

        SectionLabel("Items")
        ItemSearchField(
            onPick = { product, unit, qty -> add(product, unit, qty) },
            price = if (sales) ItemPrice.SALE else ItemPrice.PURCHASE,
            reserved = if (sales) reserved else emptyMap(),
            enabled = !confirmDiscard,
        )
        if (!sales) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch {
                        val rows = vm.reorderRows()
                        // Rows this vendor last supplied or is cheapest
                        // for, skipping products already on the order.
                        val mine = rows.filter {
                            it.vendorId == p.id || it.cheapestVendorId == p.id
                        }
                        var added = 0
                        for (r in mine) {
                            // Skips a product that is already on the order in any unit.
                            if (lines.any { it.product.id == r.productId }) continue
                            val prod = dao.getById(r.productId) ?: continue
                            // Their cheapest when this vendor IS the
                            // cheapest, otherwise what was last paid.
                            val price = if (r.cheapestVendorId == p.id)
                                r.cheapestRate ?: r.lastRate else r.lastRate
                            // A null unit means the base unit. A reorder quantity of zero or less
                            // becomes 1, and a rate that doesn't parse is left blank.
                            add(prod, null,
                                r.quantity.takeIf { it > 0.0 } ?: 1.0,
                                price?.toDoubleOrNull()?.let(::plain) ?: "")
                            added++
                        }
                        vm.setMessage(
                            if (added > 0) "$added items added from what is running low."
                            else "Nothing to reorder from ${p.name} right now.")
                    }
                }, shape = RoundedCornerShape(10.dp)) { com.galdavio.pos.ui.i18n.Text("Reorder low stock") }
            }
        }
        // Save stays disabled until an edited order's lines are loaded.
        if (!loaded) {
            Text("Loading the order…",
                 color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }

        lines.forEachIndexed { i, l ->
            val q   = quoted[i]
            val short = shortOf(sales, sOrder, reserved, l)
            // On a purchase line, point out a supplier whose rate beats
            // this vendor's.
            val sp  = if (sales) null else prices[l.product.id]
            // The cheapest rate is per base unit, so it is scaled by the line's factor. A 0.005
            // margin keeps equal rates that differ only by rounding from raising a tip.
            val tip = if (!sales && sp?.cheapestRate != null &&
                          sp.cheapestVendorId != p.id &&
                          sp.cheapestRate * l.factor < purchaseRate(prices, l) - 0.005) sp
                      else null
            Panel {
                OrderLineRowContent(sales, l, canAgree, q, i, tip, short, lines, prices, orderDate)
            }
        }
        quoteError?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
        // Reference, note and dates sit behind a toggle.
        Surface(onClick = { moreOpen = !moreOpen }, color = Color.Transparent) {
            Text(if (sales) "Order details" else "Purchase details",
                color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        if (moreOpen) {
            if (isWideScreen()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DateField(
                        label = "Order date",
                        value = orderDate, onValueChange = { orderDate = it },
                        modifier = Modifier.weight(1f))

                    DateField(
                        label = if (sales) "Deliver by (optional)" else
                            "Expected by (optional)",
                        value = due, onValueChange = { due = it },
                        modifier = Modifier.weight(1f))
                }
            } else {
                DateField(
                    label = "Order date",
                    value = orderDate, onValueChange = { orderDate = it },
                    modifier = Modifier.fillMaxWidth())

                DateField(
                    label = if (sales) "Deliver by (optional)" else
                        "Expected by (optional)",
                    value = due, onValueChange = { due = it },
                    modifier = Modifier.fillMaxWidth())
            }
        }
        if (moreOpen) {
        TextLine(
            value = reference, onValueChange = { reference = it.take(50) },
            label = if (sales) "Customer's order no. (optional)"
                    else "Supplier's quote no. (optional)")
        TextLine(
            value = notes, onValueChange = { notes = it },
            label = "Note (optional)")
        }

        if (lines.isNotEmpty()) {
            // Same rows whether the figures are quoted or estimated.
            Figure("Taxable value", inr(shown.taxable))
            // Any IGST replaces the CGST and SGST rows; the two are never shown together.
            if (shown.igst > 0) Figure("IGST", inr(shown.igst))
            else {
                Figure("CGST", inr(shown.cgst))
                Figure("SGST", inr(shown.sgst))
            }
            if (shown.cess > 0) Figure("Cess", inr(shown.cess))
            Figure("Total", inr(shown.total), highlight = true)
        }
        if (sales) Text(
            "Priced now by your rates for ${p.name} (price list, offers, trade " +
                "discount); a rate you type is agreed and billed later at that rate.",
            fontSize = 12.sp, color = GaldavioColors.textTertiary)
        formError?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
        ErrorLine(vm.error)

        val ready = lines.isNotEmpty() && loaded && !vm.loading
        GaldavioDialogActions(
            onCancel = requestClose,
            confirmLabel = if (editing) "Save changes"
                           else if (sales) "Save order" else "Save",
            onConfirm = {
                val use = lines.filter { (it.qty.toDoubleOrNull() ?: 0.0) > 0.0 }
                if (use.isEmpty()) {
                    formError = "Add the items."
                } else if (orderDate > today()) {
                    formError = "The order date can't be in the future."
                } else if (!sales && use.any { purchaseRate(prices, it) <= 0.0 }) {
                    // A purchase line is billed at its own rate.
                    formError = "Enter a rate for every item."
                } else {
                    formError = null
                    // A sales line sends a rate only from an agreeing role. Otherwise the server
                    // prices it as it did in the quote.
                    val items = use.map { l -> val u = l.unit; if (sales) {
                        buildMap<String, Any?> {
                            put("product_id", l.product.id)
                            put("quantity", l.qty)
                            put("unit_id", u?.id)
                            if (canAgree && l.rate.isNotBlank()) put("rate", l.rate)
                            if (l.disc.isNotBlank()) put("discount_percent", l.disc)
                        }
                    } else {
                        mapOf(
                            "product_id" to l.product.id, "quantity" to l.qty,
                            "unit_id" to u?.id,
                            // A blank purchase rate is sent as the last
                            // paid or card price.
                            "rate" to plain(purchaseRate(prices, l)),
                            "tax_rate" to plain(purchaseGst(l)),
                        )
                    } }
                    val body = buildMap<String, Any?> {
                        put("items", items)
                        put("order_date", orderDate)
                        put("reference", reference.trim())
                        put("notes", notes.trim())
                        put(if (sales) "delivery_date" else "expected_date",
                            due.takeIf { it.isNotBlank() })
                        // The branch and the party are sent only when an order is created. An edit
                        // re-sends the vendor for purchases but never the party for sales.
                        if (!editing) {
                            put("branch_id", com.galdavio.pos.data.store.DeviceBranch.id)
                            put(if (sales) "party_id" else "vendor_id", p.id)
                        } else if (!sales) {
                            put("vendor_id", p.id)
                        }
                    }
                    if (sales) vm.saveSalesOrder(sOrder?.id, body, onDismiss)
                    else vm.savePurchaseOrder(pOrder?.id, body, onDismiss)
                }
            },
            confirmEnabled = ready,
        )
    }

    if (confirmDiscard) {
        GaldavioDialog(title = "Discard this order?", onDismiss = { confirmDiscard = false }) {
            Text("What you entered here hasn't been saved.", fontSize = 13.sp, color = GaldavioColors.textSecondary)
            GaldavioDialogActions(onCancel = { confirmDiscard = false },
                confirmLabel = "Discard", onConfirm = onDismiss,
                secondaryLabel = "Keep editing")
        }
    }
}

/** The buying rate for a line: a typed rate, else what was last paid
 *  for this product from this supplier, or the card price when there
 *  is no history. Folded to the line's unit through its factor. */
internal fun purchaseRate(prices: Map<String, SupplierPrice>, l: OLine): Double {
    // A typed rate is taken as already being for the line's unit and is not scaled. Text that
    // doesn't parse reads as 0, and Save rejects it.
    if (l.rate.isNotBlank()) return l.rate.toDoubleOrNull() ?: 0.0
    // Fallbacks are per base unit. For example, a last rate of 12.5 for a box with factor 12 gives
    // 150.
    val base = prices[l.product.id]?.lastRate ?: l.product.purchasePrice
    return round2(base * l.factor)
}

/** The GST on a purchase line: the edited value, or the card's own. */
internal fun purchaseGst(l: OLine): Double =
    l.gst.toDoubleOrNull() ?: l.product.taxRate

/**
 * A note when a sales line asks for more than the free stock, or null.
 * What this very order still holds is netted out of the reservations,
 * so editing a line never counts against itself.
 */
private fun shortOf(
    sales: Boolean,
    sOrder: SalesOrderDto?,
    reserved: Map<String, Double>,
    l: OLine,
): String? {
    if (!sales || !l.product.trackInventory) return null
    // This order's own open quantity (ordered minus invoiced, in base units) is already inside
    // `reserved`. For example, 5 ordered with 2 invoiced returns 3 to the free stock.
    val keptOwn = sOrder?.items?.filter { it.product == l.product.id }?.sumOf { si ->
        (num(si.quantity) - num(si.invoicedQuantity)) *
            (l.product.units.firstOrNull { it.id == si.unit }?.factor ?: 1.0)
    } ?: 0.0
    val promised = (reserved[l.product.id] ?: 0.0) - keptOwn
    val free = l.product.currentStock - promised
    val need = (l.qty.toDoubleOrNull() ?: 0.0) * l.factor
    // The tiny margin stops floating-point error from flagging a line that asks for exactly the
    // free stock.
    if (need <= 1e-9 + free) return null
    // Free stock can go negative when reservations exceed stock on hand. It is shown as zero.
    return "Only " + formatQuantity(free.coerceAtLeast(0.0)) +
        " free: " + formatQuantity(l.product.currentStock) +
        " in hand" +
        (if (promised > 0) ", " + formatQuantity(promised) +
            " promised on other orders" else "")
}
