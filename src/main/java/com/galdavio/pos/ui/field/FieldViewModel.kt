/*
 * Backs the field seller's screens with a page stack drawn over tabs, server-loaded lists and
 * submission flows for visits, orders, collections and new shops. Most reads go through go, which
 * wraps ApiViewModel.call so that one unreachable-server message becomes the short offline text.
 * Shop search and price quoting each keep one Job and cancel it before starting another, so only
 * the latest request writes its result. Check-in, no-order, order, collect and add-shop share the
 * busy flag. The order draft is tied to draftShopId, so startOrder should run before lines are
 * added or sent.
 */
package com.galdavio.pos.ui.field

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FieldCollectionsDto
import com.galdavio.pos.data.remote.FieldHandoverDto
import com.galdavio.pos.data.remote.FieldOrderDto
import com.galdavio.pos.data.remote.FieldQuoteDto
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.FieldTodayDto
import com.galdavio.pos.data.remote.FieldVisitDto
import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ApiViewModel

import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.Response

/** The field seller's screens: shops, visits, orders and cash collections. */
class FieldViewModel : ApiViewModel() {

    companion object {
        /**
         * Same text that fix returns for the unreachable-server message and that the catch blocks
         * set.
         */
        const val NO_INTERNET = "No internet — try again"
    }

    /** Navigation: one page per entry; back pops. */
    var tab by mutableStateOf(0)
    /**
     * The last entry is the page on screen; page is null when the stack is empty.
     */
    var stack by mutableStateOf<List<FieldPage>>(emptyList())
        internal set
    val page: FieldPage? get() = stack.lastOrNull()

    /**
     * Each navigation step clears error, so a message from the page being left does not show on
     * the next one.
     */
    fun open(p: FieldPage) { error = null; stack = stack + p }
    fun back() { error = null; if (stack.isNotEmpty()) stack = stack.dropLast(1) }
    fun backToTabs() { error = null; stack = emptyList() }
    fun openShop(s: FieldShopDto) = open(FieldPage.Shop(s))
    /** Fetches the order fresh, then opens its page. */
    fun openOrder(id: String) = go({ fieldOrder(id) }) { open(FieldPage.OrderDetail(it)) }

    var today by mutableStateOf<FieldTodayDto?>(null)
        private set

    /** Shops page search (debounced). */
    var shops by mutableStateOf<List<FieldShopDto>>(emptyList())
        internal set
    var shopQuery by mutableStateOf("")

    /** Orders page and its filter. */
    var orders by mutableStateOf<List<FieldOrderDto>>(emptyList())
        private set
    var orderFilter by mutableStateOf<String?>(null)

    var collections by mutableStateOf<FieldCollectionsDto?>(null)
        private set
    var weekTotal by mutableStateOf<Double?>(null)
        private set
    var handovers by mutableStateOf<List<FieldHandoverDto>>(emptyList())
        private set
    // shared across check-in / order / no-order / collect / add-shop submissions
    var busy by mutableStateOf(false)
        internal set

    /**
     * JvmName renames these helpers because the property setters already compile to setBusy,
     * setStack and setShops, and the JVM signatures would clash.
     */
    @JvmName("putBusy") internal fun setBusy(b: Boolean) { busy = b }
    @JvmName("putStack") internal fun setStack(s: List<FieldPage>) { stack = s }
    @JvmName("putShops") internal fun setShops(s: List<FieldShopDto>) { shops = s }

    /** Maps the unreachable-server message to the short offline copy. */
    internal fun fix(msg: String): String = when (msg) {
        "Can't reach the server. This needs a connection." -> "No internet — try again"
        else -> msg
    }

    /** API call whose error message goes through [fix]. */
    internal fun <T> go(block: suspend GrowthApi.(GrowthApi) -> Response<T>, onOk: (T) -> Unit) =
        call(block, { error = fix(it) }, onOk = onOk)

    fun loadToday() = go({ fieldToday() }) { today = it }

    private var searchJob: Job? = null

    /**
     * Cancelling the earlier job makes each new call replace the pending one, so a run of calls
     * with a delay only fetches after the last one. CancellationException is rethrown so a search
     * cancelled by a newer one does not set the offline error.
     */
    fun loadShops(delayMs: Long = 0) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (delayMs > 0) delay(delayMs)
            try {
                val resp = fetchFieldShops(ApiClient.growth())
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    shops = body
                } else error = fix(problem(resp))
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) { error = "No internet — try again" }
        }
    }

    fun loadOrders() = go({ fieldOrders(orderFilter) }) { orders = it }

    fun loadCash() {
        // The three requests are independent and each fills its own field when it returns, in no
        // fixed order.
        go({ this.loadCash() }) { collections = it }
        // the week starts on Monday
        val d = LocalDate.now()
        // Subtracts days back to Monday. Monday (1) gives (1+6)%7 = 0 days back, Wednesday (3)
        // gives 2, and Sunday (7) gives 13%7 = 6.
        val monday = d.minusDays(((d.dayOfWeek.value + 6) % 7).toLong())
        go({ loadCashWeek(monday) }) { weekTotal = it.total }
        go({ fieldHandovers() }) { handovers = it }
    }

    /** Re-fetch one shop and replace it in the page stack and the shop list. */
    fun reloadShop(id: String) = go({ fieldShop(id) }) { s ->
        stack = stack.map { p -> if (p is FieldPage.Shop && p.shop.id == id) FieldPage.Shop(s) else p }
        shops = shops.map { if (it.id == id) s else it }
    }

    // ── check-in ──
    // Null coords log an un-geolocated visit rather than blocking it.
    fun checkIn(shop: FieldShopDto, lat: Double?, lng: Double?) {
        // Coordinates are sent only when both are present, and neither is sent otherwise.
        val body = buildMap<String, Any> {
            put("party_id", shop.id)
            if (lat != null && lng != null) { put("lat", place6(lat)); put("lng", place6(lng)) }
        }
        // busy is cleared by the success callback and also by the 400 ms timer below. The timer
        // runs even when the request is still pending or has failed.
        busy = true
        go({ fieldCheckIn(body) }) { v -> visit = v; busy = false; message = "Checked in at ${shop.name ?: ""}" }
        // Release the button shortly after, whatever the call does.
        viewModelScope.launch { delay(400); busy = false }
    }

    // ── the visit already logged at this shop, if any ──
    var visit by mutableStateOf<FieldVisitDto?>(null)
        private set
    /**
     * visit is reset first so a previous shop's visit is not used while this lookup runs. The
     * empty error callback leaves visit null on failure, and only the first result is kept.
     */
    fun findVisit(shop: FieldShopDto) {
        visit = null
        call({ it.findVisit(shop) }, { }) { list -> visit = list.firstOrNull() }
    }

    /** Records a visit with no order and its reason. Without a visit in
     * hand, checks in first so the outcome has a visit to attach to. */
    fun noOrder(shop: FieldShopDto, reason: String, note: String, lat: Double?, lng: Double?, done: () -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            try {
                // Reuses the visit already in hand. Otherwise it checks in, and on failure it
                // clears busy itself, because return@launch skips the busy reset at the end.
                val v = visit ?: run {
                    val body = buildMap<String, Any> {
                        put("party_id", shop.id)
                        if (lat != null && lng != null) { put("lat", place6(lat)); put("lng", place6(lng)) }
                    }
                    val r = ApiClient.growth().fieldCheckIn(body)
                    val created = r.body()
                    if (!r.isSuccessful || created == null) { error = fix(problem(r)); busy = false; return@launch }
                    visit = created
                    created
                }
                val vid = v.id
                val update = ApiClient.growth().fieldVisitUpdate(
                    vid,
                    mapOf("outcome" to "NO_ORDER", "no_order_reason" to reason, "note" to note.trim()),
                )
                if (update.isSuccessful) {
                    // If the update returns no body, the visit used for the request is kept.
                    visit = update.body() ?: v
                    message = "Saved: no order"
                    done()
                    // Refreshes the day summary after the outcome is saved.
                    loadToday()
                } else error = fix(problem(update))
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) { error = "No internet — try again" }
            // Reached after success, a server error or a non-cancellation exception. A rethrown
            // cancellation skips it.
            busy = false
        }
    }

    // ── the order draft ──
    val lines = mutableStateListOf<DraftLine>()
    var orderNotes by mutableStateOf("")
    var deliveryDate by mutableStateOf("")
    var quote by mutableStateOf<FieldQuoteDto?>(null)
        internal set
    var quoting by mutableStateOf(false)
        private set
    private var quoteJob: Job? = null
    /**
     * Sent as client_uuid on every send of the current draft. It is replaced only when startOrder
     * sees a different shop.
     */
    internal var orderUuid = UUID.randomUUID().toString()
    /**
     * Sent with collections. Only newCollect replaces it.
     */
    internal var collectUuid = UUID.randomUUID().toString()
    /** The shop this draft belongs to. */
    internal var draftShopId: String? = null

    /** Open the order screen for [shop]: a *different* shop gets a clean
     * cart and a fresh order id, while the same shop keeps what the seller
     * was in the middle of. */
    fun startOrder(shop: FieldShopDto) {
        // draftShopId starts null, so the first startOrder always resets the draft.
        if (draftShopId != shop.id) {
            lines.clear(); orderNotes = ""; deliveryDate = ""; quote = null
            orderUuid = UUID.randomUUID().toString()
        }
        draftShopId = shop.id
        error = null
        // A kept cart is re-priced so the quote matches the current lines.
        if (lines.isNotEmpty()) requote(shop.id)
    }

    fun addLine(p: ProductCacheEntity, unit: ItemUnit?, qty: Double, shopId: String) {
        // Lines merge on product id plus unit id, and two null units count as a match. Adding 2
        // and then 3 of the same product and unit leaves one line with quantity 5.
        lines.firstOrNull { it.product.id == p.id && it.unit?.id == unit?.id }
            ?.let { it.quantity += qty } ?: lines.add(DraftLine(p, unit, qty))
        requote(shopId)
    }

    fun setQuantity(line: DraftLine, q: Double, shopId: String) {
        // A quantity of zero or below removes the line instead of storing it.
        if (q <= 0.0) lines.remove(line) else line.quantity = q
        requote(shopId)
    }

    /** Price preview for the draft. Debounced. */
    fun requote(shopId: String) {
        quoteJob?.cancel()
        // An empty cart clears the quote without a request.
        if (lines.isEmpty()) { quote = null; quoting = false; return }
        quoteJob = viewModelScope.launch {
            // quoting turns on only after the 350 ms wait, so it stays false while edits are still
            // being debounced.
            delay(350)
            quoting = true
            try {
                val resp = ApiClient.growth().fieldQuote(mapOf("party_id" to shopId, "items" to itemsBody()))
                val body = resp.body()
                // A successful quote also clears any earlier error.
                if (resp.isSuccessful && body != null) { quote = body; error = null }
                else error = fix(problem(resp))
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) { error = "No internet — try again" }
            quoting = false
        }
    }

    private fun itemsBody() = lines.map { l ->
        buildMap<String, Any> {
            put("product_id", l.product.id)
            put("quantity", l.quantity)
            if (l.unit != null) put("unit_id", l.unit!!.id)
            // The discount string is parsed, and a blank, unparsable or zero value is left out.
            // For example, "5" sends discount_percent 5.0, while "" sends nothing.
            if ((l.discount.toDoubleOrNull() ?: 0.0) > 0) put("discount_percent", l.discount.toDouble())
        }
    }

    fun sendOrder(shop: FieldShopDto) {
        // Ignores an empty cart and taps made while any submission holds busy.
        if (lines.isEmpty() || busy) return
        busy = true; error = null
        val body = buildMap<String, Any> {
            put("party_id", shop.id)
            put("items", itemsBody())
            put("client_uuid", orderUuid)
            put("notes", orderNotes.trim())
            if (deliveryDate.isNotBlank()) put("delivery_date", deliveryDate)
            // visit_id is attached only when a visit is known for this screen.
            visit?.id?.let { put("visit_id", it) }
        }
        viewModelScope.launch {
            sendOrder(body, shop)
        }
    }

    // ── collect ──
    fun newCollect() { collectUuid = UUID.randomUUID().toString(); error = null }

    /**
     * Repeated submits reuse the same collectUuid until newCollect replaces it.
     */
    fun collect(shop: FieldShopDto, amount: Double, mode: String, notes: String, billIds: List<String> = emptyList()) {
        if (busy) return
        busy = true; error = null
        val body = buildMap<String, Any> {
            put("party_id", shop.id); put("amount", amount); put("mode", mode); put("client_uuid", collectUuid)
            put("notes", notes.trim())
            visit?.id?.let { put("visit_id", it) }
            // Named bills only when specific ones are ticked.
            if (billIds.isNotEmpty()) put("bill_ids", billIds)
        }
        viewModelScope.launch {
            collectShop(body, shop)
        }
    }

    // ── new shop ──
    fun addShop(fields: Map<String, Any>, photo: ByteArray?, done: (FieldShopDto, String?) -> Unit) {
        // Uses the same shared busy guard as the other submissions.
        if (busy) return
        busy = true; error = null
        viewModelScope.launch { addShopRequest(fields, photo, done) }
    }

}
