/*
 * Keeps Compose state for sales orders, purchase orders, challans and approvals due, and sends
 * most server actions through the inherited call helper. In the success handlers here, the usual
 * order is to set a message, run the caller's done hook and then call load(), so all four lists
 * are fetched again after a change. The quote, reserved quantity, supplier price, reorder and PO
 * message functions call api directly as suspend functions. They return null, empty values or
 * error text instead of throwing, so screens can await them. Set openOnly before calling load(),
 * because load() reads it to pick the status filters.
 */
package com.galdavio.pos.ui.orders

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.BillManyDto
import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.remote.ReorderRowDto
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.PickedLine
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.print.HtmlPrint
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Orders against suppliers and from customers, and the challans that move
 * goods. Ordering needs a connection.
 */
class OrdersViewModel : ApiViewModel() {

    /**
     * Each list is replaced as a whole by its own success handler in load(), and assigning to it
     * updates any Compose reader.
     */
    var salesOrders by mutableStateOf<List<SalesOrderDto>>(emptyList())
    var purchaseOrders by mutableStateOf<List<PurchaseOrderDto>>(emptyList())
    var challans by mutableStateOf<List<ChallanDto>>(emptyList())
    var approvalsDue by mutableStateOf<List<ChallanDto>>(emptyList())

    /**
     * When true, load() sends one comma-separated status filter for each list; when false it
     * passes null instead of a filter.
     */
    var openOnly by mutableStateOf(true)

    /**
     * Each handler writes only its own list, so a request that fails does not clear the lists
     * filled by the others.
     */
    fun load() {
        call({ it.salesOrders(if (openOnly) "OPEN,PARTIAL" else null) }) {
            salesOrders = it.results
        }
        call({ it.purchaseOrders(if (openOnly) "DRAFT,SENT,PARTIAL" else null) }) {
            purchaseOrders = it.results
        }
        call({ it.challans(if (openOnly) "OPEN,PARTIAL" else null) }) {
            challans = it.results
        }
        // A failure here stays quiet: the panel just keeps what it had.
        call({ it.loadApprovalsDue() }, { }) {
            approvalsDue = it
        }
    }

    // ---- Sales orders -------------------------------------------------------

    /** Unit-aware lines for the counter body. */
    internal fun lines(
        picked: List<PickedLine>,
        withRate: Boolean = false,
    ): List<Map<String, Any?>> = picked.map {
        // Example: a line with no unit, quantity 2 and rate 12.5, built with withRate true, gives
        // product_id, unit_id null, quantity 2 and rate 12.5. If withRate is false or the rate is
        // null, the rate key is left out instead of being sent as null.
        mapOf(
            "product_id" to it.product.id,
            "unit_id" to it.unit?.id,
            "quantity" to it.quantity,
        ) + if (withRate && it.rate != null) mapOf("rate" to it.rate) else emptyMap()
    }

    fun saveSalesOrder(
        id: String?,
        body: Map<String, Any?>,
        done: () -> Unit,
    ) = call({
        saveSalesOrder(it, id, body)
    }) { o ->
        setMessage("Order ${o.number} saved.")
        // done runs before load(), so the caller's form can close before the refetch of all four
        // lists.
        done(); load()
    }

    fun savePurchaseOrder(
        id: String?,
        body: Map<String, Any?>,
        done: () -> Unit,
    ) = call({
        savePurchaseOrder(it, id, body)
    }) { o ->
        setMessage("Purchase order ${o.number} saved.")
        done(); load()
    }

    /**
     * Hands off to the top-level printOrder with this view model passed explicitly; running in
     * viewModelScope ties the job to this view model's lifetime.
     */
    fun printOrder(
        context: Context,
        sales: Boolean,
        id: String,
    ) = viewModelScope.launch { printOrder(this@OrdersViewModel, context, sales, id) }

    /**
     * Passing true selects the sales-order side of printOrder.
     */
    fun printSalesOrder(o: SalesOrderDto, context: Context) = printOrder(context, true, o.id)

    /** The sales order open in the form, null when the form is closed. */
    var openSales by mutableStateOf<SalesOrderDto?>(null)

    /**
     * Passing null closes the form.
     */
    fun openSalesOrder(o: SalesOrderDto?) { openSales = o }

    /**
     * Quotes the lines at agreed rates. On failure the reason comes back
     * instead of the quote.
     */
    suspend fun quoteOrder(
        partyId: String?,
        lines: List<Map<String, Any?>>?,
    ): Pair<JsonObject?, String?> = try {
        // Always asks for agreed rates at the device's branch; lines is sent as given, even when
        // null.
        val r = api.quote(
            mapOf(
                "party_id" to partyId,
                "branch_id" to DeviceBranch.id,
                "agreed_rates" to true,
                "items" to lines,
            ),
        )
        val b = r.body()
        // A quote needs both a successful status and a body; otherwise the pair carries the
        // problem() text in its second slot.
        if (r.isSuccessful && b != null) b.asJsonObject to null
        else null to r.problem()
    } catch (e: Exception) {
        // Any exception, not only a network failure, gives this fixed connection message.
        null to "Can't reach the server. This needs a connection."
    }

    /** Reserved quantities on open orders in this branch. */
    suspend fun reservedOnOrders(): Map<String, Double> = try {
        val r = api.reservedOnOrders(DeviceBranch.id)
        // Values arrive as text. Example: "3.5" becomes 3.5, and text that is not a number becomes
        // 0.0. A missing body gives an empty map.
        r.body()?.mapValues { it.value.toDoubleOrNull() ?: 0.0 } ?: emptyMap()
    } catch (e: Exception) {
        emptyMap()
    }

    /**
     * The supplier's rate on an item, and the lowest rate paid in the last
     * 12 months with who charged it.
     */
    suspend fun supplierPrice(
        productId: String,
        vendorId: String?,
    ): SupplierPrice? = try {
        val body = api.itemPriceHistory(productId).body()
        // A summary that is missing or is not a JSON object makes the whole result null.
        val s = body?.asJsonObject?.get("summary")?.takeIf { it.isJsonObject }?.asJsonObject
        if (s == null) {
            null
        } else {
            val mine = s.getAsJsonArray("by_supplier")
                ?.map { it.asJsonObject }
                ?.firstOrNull {
                    // A null vendorId matches no entry, so lastRate is then null.
                    it.getAsJsonObject("vendor").get("id").asString == vendorId
                }
            // lowest_12m may be absent, which leaves all three cheapest fields null.
            val low = s.get("lowest_12m")?.takeIf { it.isJsonObject }?.asJsonObject
            SupplierPrice(
                lastRate = mine?.get("rate")?.asString?.toDoubleOrNull(),
                cheapestRate = low?.get("rate")?.asString?.toDoubleOrNull(),
                cheapestVendor = low?.getAsJsonObject("vendor")?.get("name")?.asString,
                cheapestVendorId = low?.getAsJsonObject("vendor")?.get("id")?.asString,
            )
        }
    } catch (e: Exception) {
        // An exception in the request or while parsing gives null, never a partly filled
        // SupplierPrice.
        null
    }

    /** Reorder suggestions for this branch. */
    suspend fun reorderRows(): List<ReorderRowDto> = try {
        // A missing body gives an empty list.
        api.reorderSuggestions(DeviceBranch.id).body().orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Example: two drafts for suppliers X and Y give "Made 2 draft purchase order(s): X, Y."
     */
    fun fromReorder() = call({ it.reorderFrom() }) { pos ->
        setMessage(
            if (pos.isEmpty()) "Nothing needs reordering (or no supplier is known for those items yet)."
            else "Made ${pos.size} draft purchase order(s): " +
                pos.joinToString { it.vendorName } + ".",
        )
        load()
    }

    /**
     * The request is delegated to the top-level setPoStatus helper, and the lists are reloaded on
     * success.
     */
    fun setPoStatus(po: PurchaseOrderDto, status: String) =
        call({ setPoStatus(it, po, status) }) { load() }

    /** Ends a partly received order; what hasn't come stays unordered. */
    fun closePurchaseOrder(id: String, done: () -> Unit) =
        call({ it.setPurchaseOrderStatus(id, mapOf("status" to "CLOSED")) }) { done(); load() }

    /**
     * done runs before the reload, as in the close action above.
     */
    fun deletePurchaseOrder(id: String, done: () -> Unit) =
        call({ it.deletePurchaseOrder(id) }) { done(); load() }

    /** The PO as a PDF; a failure is shown and handed on. */
    fun generatePoPdf(id: String, done: (Result<ByteArray>) -> Unit) =
        viewModelScope.launch { done(poFile { api.purchaseOrderPdf(id) }) }

    /** The PO's delivery as a calendar event (.ics). */
    suspend fun poIcs(id: String) = poFile { api.purchaseOrderIcs(id) }

    /**
     * Shared by generatePoPdf and poIcs, so a failure in either also sets the screen error.
     */
    private suspend fun poFile(get: suspend () -> Response<ResponseBody>): Result<ByteArray> = runCatching {
        val r = get()
        // bytes() reads the whole body into memory.
        val bytes = r.body()?.bytes()
        // A bad status or an empty body is turned into an IllegalStateException carrying
        // problem(). onFailure shows that text, and any other exception gets the generic message.
        if (r.isSuccessful && bytes != null) bytes else throw IllegalStateException(r.problem())
    }.onFailure { setError(if (it is IllegalStateException) it.message else "Can't reach the server.") }

    /** The supplier message for a PO, or null if it couldn't be fetched. */
    suspend fun poMessage(po: PurchaseOrderDto) =
        runCatching { api.purchaseOrderMessage(po.id).body() }.getOrNull()

    fun receivePo(
        po: PurchaseOrderDto,
        billNo: String,
        billDate: String,
        qty: Map<String, String>,
        done: () -> Unit,
    ) {
        // Only lines whose entry in qty parses to a number above zero are kept. Example: "2" is
        // kept, while "0", "x" or a missing id are dropped. Each kept line carries the PO's own
        // unit, rate and tax rate.
        val items = po.items.mapNotNull {
            val n = qty[it.id]?.toDoubleOrNull()?.takeIf { q -> q > 0 }
                ?: return@mapNotNull null
            mapOf(
                "product_id" to it.product,
                "unit_id" to it.unit,
                "quantity" to n,
                "unit_price" to it.rate,
                "tax_rate" to it.taxRate,
                "order_item_id" to it.id,
            )
        }
        // The filtered list goes to the top-level receivePo helper even if every line was dropped.
        call({
            receivePo(it, po, billNo, billDate, items)
        }) { purchase ->
            setMessage("Bill $billNo received against ${po.number}.")
            done(); load()
        }
    }

    /**
     * Reloads on success only.
     */
    fun cancelSalesOrder(o: SalesOrderDto) =
        call({ it.cancelOrder(o) }) { load() }

    // ---- Challans ------------------------------------------------------------

    fun newChallan(
        party: PartyCacheEntity,
        purpose: String,
        picked: List<PickedLine>,
        extra: Map<String, String>,
        done: () -> Unit,
    ) {
        // Challan lines are built without rates. extra entries with blank values are dropped, and
        // the remaining ones override any matching base key because the right side of + wins.
        call({
            it.createChallan(
                mapOf(
                    "challan_type" to purpose,
                    "branch_id" to DeviceBranch.id,
                    "counterparty_id" to party.id,
                    "items" to lines(picked),
                ) + extra.filterValues { v -> v.isNotBlank() },
            )
        }) { c ->
            setMessage("Challan ${c.number}: the goods are out.")
            done(); load()
        }
    }

    /** Bills several challans or sales orders in one go. */
    fun billMany(
        challans: Boolean,
        ids: Set<String>,
        docType: String,
        mode: String,
        merge: Boolean,
        onResult: (BillManyDto) -> Unit,
    ) {
        // ids becomes a list in the set's iteration order.
        val body = mapOf(
            "ids" to ids.toList(),
            "doc_type" to docType,
            "payment_mode" to mode,
            "merge" to merge,
        )
        // The challans flag goes to billMany unchanged, and onResult gets the result before the
        // reload.
        call(
            { it.billMany(challans, body) },
        ) { onResult(it); load() }
    }

    /**
     * All ids go in one request, joined with commas, with three copies by default.
     */
    fun printChallans(
        context: Context,
        ids: List<String>,
        copies: Int = 3,
    ) = viewModelScope.launch {
        try {
            val r = api.challanPrint(ids.joinToString(","), copies)
            val html = r.body()?.string()
            // Printing needs a successful status and a body that can be read as a string;
            // otherwise a short error is shown.
            if (r.isSuccessful && html != null) {
                HtmlPrint.print(context, html, "Delivery challan")
            } else {
                setError("Couldn't get the challan to print.")
            }
        } catch (e: Exception) {
            setError("Can't reach the server.")
        }
    }

    /** One challan's sheet in the print preview, where it can be saved as a PDF. */
    fun viewChallanPdf(context: Context, id: String) = printChallans(context, listOf(id))

    /**
     * Reports "Back in stock." and reloads once the return succeeds.
     */
    fun goodsBack(c: ChallanDto, qty: Map<String, String>, done: () -> Unit) {
        call({
            // The items are built inside the call block. A line is kept only when its qty entry
            // parses to a number above zero, and service_qty is always sent as 0.0.
            val items = c.items.mapNotNull { line ->
                val n = qty[line.id]?.toDoubleOrNull()?.takeIf { q -> q > 0 }
                    ?: return@mapNotNull null
                mapOf("item_id" to line.id, "qty" to n, "service_qty" to 0.0)
            }
            it.challanReturn(c.id, mapOf("items" to items))
        }) {
            setMessage("Back in stock.")
            done(); load()
        }
    }

    // ---- Bills ---------------------------------------------------------------

    fun quoteBill(
        partyId: String,
        lines: List<Map<String, Any?>>,
        docType: String,
        onTotal: (Double) -> Unit,
    ) = call(
        { it.quote(mapOf("party_id" to partyId, "doc_type" to docType, "items" to lines)) },
    ) { onTotal(it.asJsonObject.get("totals").asJsonObject.get("grand_total").asString.toDouble()) }

    /**
     * Checks out the given lines as a bill and reports the invoice number and total on success.
     */
    fun bill(
        partyId: String,
        branchId: String,
        lines: List<Map<String, Any?>>,
        docType: String,
        mode: String,
        total: Double,
        done: () -> Unit,
    ) = call(
        {
            // Uses the branchId argument, not DeviceBranch.id as the other requests here do.
            it.billCheckout(branchId, partyId, docType, lines, mode, total)
        },
    ) { inv ->
        setMessage("Bill ${inv.invoiceNumber} made for ${inr(inv.grandTotal)}.")
        // The reload follows done, as in the other save actions.
        done(); load()
    }
}
