/*
 * Holds the purchase bill wizard's form as Compose state, with text fields kept as strings so the
 * panes can bind to them directly. Lines arrive three ways: scans resolved against the local
 * catalogue, a saved bill loaded by fill, or a goods receipt's unbilled items. request turns the
 * form into one payload. refreshQuote sends it as a draft for pricing, and save sends it as a
 * draft or as received. save creates the bill while draftId is null and updates it otherwise, and
 * problem checks the current step before the panes move on.
 */
package com.galdavio.pos.ui.backoffice

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.local.resolveBarcode
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreatePurchaseInvoiceRequest
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.data.remote.PurchaseQuoteDto
import com.galdavio.pos.data.remote.RawPurchaseItemRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.refreshCatalog
import com.galdavio.pos.ui.scanner.ScanNote
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.abs

/**
 * State of the purchase bill wizard: the form, the draft it was saved as and the
 * latest quote. The panes read their part and the scanner fills the lines.
 */
class PurchaseWizardViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    // The form the panes edit.
    var step by mutableIntStateOf(0)
    /**
     * Null means save creates a new bill and sends clientUuid; once set, save updates this id
     * instead. Within this class only fill sets it.
     */
    var draftId by mutableStateOf<String?>(null)

    var vendor by mutableStateOf<PartyCacheEntity?>(null)
    var vendorName by mutableStateOf("")
    var billNo by mutableStateOf("")
    var billDate by mutableStateOf(AccountDates.today())
    var receivedDate by mutableStateOf(AccountDates.today())
    var eway by mutableStateOf("")
    var notes by mutableStateOf("")
    /**
     * The whole list is replaced on every change rather than edited in place, because the state
     * only notices a new value being assigned.
     */
    var lines by mutableStateOf<List<PLine>>(emptyList())
    var freight by mutableStateOf("")
    var charges by mutableStateOf<List<PCharge>>(emptyList())
    var roundOff by mutableStateOf(true)
    var deductTds by mutableStateOf(true)
    var reverseCharge by mutableStateOf(false)

    /** Quick payment: any amount above zero is sent as cash, otherwise the bill goes on credit. */
    var paid by mutableStateOf("")
    /**
     * Sent as paidLedgerId.
     */
    var paidFrom by mutableStateOf<String?>(null)

    /**
     * Replaced only by a successful quote, or cleared when the bill has no lines.
     */
    var quote by mutableStateOf<PurchaseQuoteDto?>(null)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    /** New items the server listed on the loaded bill. */
    var newItems by mutableStateOf<List<String>>(emptyList())

    /** The open entry is a bill of services. */
    var forServices by mutableStateOf(false)

    /** The result of the last scan. */
    var scanNote by mutableStateOf<ScanNote?>(null)

    // Sent only while the bill has no draft id yet.
    private val clientUuid = UUID.randomUUID().toString()

    /**
     * Adds [qty] of the product, merging into the last line of it that has no batch and
     * no goods receipt. Returns the quantity now on that line.
     */
    fun addScanned(p: ProductCacheEntity, qty: Double): Double {
        // Picks the latest matching line. Lines with a batch or tied to a goods receipt are never
        // merged into, so a scan of such an item starts a new line.
        val at = lines.indexOfLast {
            it.productId == p.id && it.batch.isBlank() && it.grnItemId == null
        }
        if (at >= 0) {
            // A quantity that doesn't parse counts as zero. For example, a line holding "2" plus a
            // scanned 1.5 becomes 3.5, which is written back as "3.5".
            val now = (lines[at].qty.toDoubleOrNull() ?: 0.0) + qty
            lines = lines.toMutableList().also { it[at] = it[at].copy(qty = now.plain()) }
            return now
        }
        // A new line takes the catalogue's unit, purchase price, tax rate and HSN code.
        lines = lines + PLine(
            productId = p.id,
            name = p.name,
            uom = p.uom,
            qty = qty.plain(),
            rate = p.purchasePrice.plain(),
            gst = p.taxRate,
            hsn = p.hsnCode,
        )
        return qty
    }

    /** Resolves a scanned code against the local catalogue and adds the item it names. */
    fun onScan(context: Context, code: String): Job = viewModelScope.launch {
        val shop = StoreProfile.current
        val dao = PosDatabase.getDatabase(context).productCacheDao()
        val s = code.trim()
        // The shop's scale prefix and mode are passed along, and the quantity added is the match's
        // baseQuantity rather than a fixed 1.
        val m = dao.resolveBarcode(s, shop.scalePrefix, shop.scaleMode)

        // Exactly one of three notes is set: unknown code, which keeps the code for the pane;
        // variant parent, which is refused; or the item with its new line quantity.
        scanNote = when {
            m == null -> ScanNote("No item with barcode $s", ok = false, unknownCode = s)

            m.product.isVariantParent ->
                ScanNote("${m.product.name} has sizes or colours: scan the size's own barcode", ok = false)

            else -> ScanNote(
                "${m.product.name} · ×" + formatQuantity(addScanned(m.product, m.baseQuantity)),
                ok = true,
            )
        }
    }

    /** Loads a saved bill onto the form. */
    fun fill(p: PurchaseInvoiceResponse, products: Map<String, ProductCacheEntity>) {
        draftId = p.id
        vendorName = p.vendorName ?: ""
        billNo = p.vendorInvoiceNumber
        billDate = p.invoiceDate
        receivedDate = p.receivedDate
        eway = p.ewayBillNumber
        notes = p.notes
        freight = p.freightCharges.plain()
        roundOff = p.applyRoundOff
        deductTds = p.deductTds
        reverseCharge = p.reverseCharge
        // The sign is kept apart from the amount: an extra charge of -50 becomes amount "50" with
        // minus set, and request puts the "-" back.
        charges = p.extraCharges.map { PCharge(it.ledgerId, abs(it.amount).plain(), it.amount < 0) }
        newItems = p.newItems ?: emptyList()
        lines = p.items.map {
            // Lines with a ledger are service lines and keep the ledger and description. All other
            // lines are goods lines tied to a product.
            if (it.ledgerId != null) PLine(
                ledgerId = it.ledgerId,
                name = it.description ?: "",
                ledgerName = it.ledgerName ?: "",
                qty = it.quantity.plain(),
                rate = it.unitPrice.plain(),
                discount = it.discountAmount.plain(),
                gst = it.taxRate,
                hsn = it.hsnCode,
                taxable = it.taxableValue.plain(),
            ) else {
                // The unit falls back to the catalogue's, then to PCS.
                val linked = products[it.productId]
                // When the server gives no waiting quantity, the line's own quantity becomes the
                // most that can be billed against its goods receipt.
                PLine(
                    productId = it.productId ?: "",
                    name = it.productName,
                    uom = it.productUom ?: linked?.uom ?: "PCS",
                    qty = it.quantity.plain(),
                    rate = it.unitPrice.plain(),
                    discount = it.discountAmount.plain(),
                    gst = it.taxRate,
                    hsn = it.hsnCode,
                    taxable = it.taxableValue.plain(),
                    batch = it.batchNumber ?: "",
                    expiry = it.expiryDate ?: "",
                    mfg = it.mfgDate ?: "",
                    mrp = it.newRetailMrp.plain(),
                    sell = it.newSellingPrice.plain(),
                    grnItemId = it.grnItemId,
                    grnNumber = it.grnNumber?.ifBlank { "goods receipt" } ?: "goods receipt",
                    grnMax = it.grnWaiting ?: it.quantity,
                )
            }
        }
        // True only when there are lines and every one is a service; an empty bill counts as
        // goods.
        forServices = lines.isNotEmpty() && lines.all { it.isService }
    }

    /**
     * Unparsable amounts are sent as 0.0, while optional prices, taxable value and dates are sent
     * as null when blank.
     */
    private fun request(status: String): CreatePurchaseInvoiceRequest {
        return CreatePurchaseInvoiceRequest(
            clientUuid = if (draftId == null) clientUuid else null,
            vendorId = vendor?.id,
            vendorInvoiceNumber = billNo.trim(),
            invoiceDate = billDate,
            receivedDate = receivedDate,
            branchId = DeviceBranch.id,
            freightCharges = freight.toDoubleOrNull() ?: 0.0,
            reverseCharge = reverseCharge,
            paidAmount = paid.toDoubleOrNull() ?: 0.0,
            paymentMode = if ((paid.toDoubleOrNull() ?: 0.0) > 0) "CASH" else "KHATA_CREDIT",
            paidLedgerId = paidFrom,
            status = status,
            notes = notes,
            ewayBillNumber = eway.trim(),
            // Only charges with a ledger and a positive amount are sent.
            extraCharges = charges.filter { it.ledgerId != null && (it.amount.toDoubleOrNull() ?: 0.0) > 0 }
                .map { mapOf("ledger_id" to it.ledgerId!!, "amount" to (if (it.minus) "-" else "") + it.amount) },
            applyRoundOff = roundOff,
            deductTds = deductTds,
            items = lines.map { l ->
                RawPurchaseItemRequest(
                    productId = l.productId.takeUnless { it.isBlank() },
                    ledgerId = l.ledgerId,
                    description = if (l.isService) l.name.trim() else "",
                    quantity = l.qty.toDoubleOrNull() ?: 0.0,
                    unitPrice = l.rate.toDoubleOrNull() ?: 0.0,
                    discountAmount = l.discount.toDoubleOrNull() ?: 0.0,
                    taxRate = l.gst,
                    hsnCode = l.hsn.trim(),
                    batchNumber = l.batch.trim(),
                    expiryDate = l.expiry.takeUnless { it.isBlank() },
                    mfgDate = l.mfg.takeUnless { it.isBlank() },
                    newRetailMrp = l.mrp.toDoubleOrNull(),
                    newSellingPrice = l.sell.toDoubleOrNull(),
                    taxableValue = l.taxable.toDoubleOrNull(),
                    grnItemId = l.grnItemId,
                )
            },
        )
    }

    /**
     * Brings one receipt's waiting lines onto this bill. Receipt lines already on the bill
     * are skipped. Returns a message when nothing could be added, otherwise null.
     */
    fun addReceipt(r: GoodsReceiptDto, products: Map<String, ProductCacheEntity>): String? {
        // The supplier is compared only when both the form and the receipt name one; otherwise the
        // receipt is accepted.
        val chosen = vendor
        if (chosen != null && r.vendor != null && chosen.id != r.vendor) {
            return "${r.number} is from ${r.vendorName}, not the supplier on this bill."
        }
        // These are receipt item ids already on the bill, so adding the same receipt twice brings
        // in only items not yet taken.
        val taken = lines.mapNotNull { it.grnItemId }.toSet()
        // Only items with an unbilled quantity above zero are added. A missing quantity counts as
        // zero.
        val adding = r.items.orEmpty().filter { (it.unbilled ?: 0.0) > 0 && it.id !in taken }.map { i ->
            // Unit, GST and HSN fall back to the catalogue's.
            val linked = products[i.product]
            // The unbilled quantity becomes both the line's quantity and its upper bound.
            val left = i.unbilled ?: 0.0
            PLine(
                productId = i.product ?: "",
                name = i.productName ?: "",
                uom = i.uom ?: linked?.uom ?: "PCS",
                qty = left.plain(),
                rate = i.rate.plain(),
                gst = i.taxRate ?: linked?.taxRate ?: 0.0,
                hsn = i.hsnCode ?: linked?.hsnCode ?: "",
                batch = i.batchNumber ?: "",
                expiry = i.expiryDate ?: "",
                grnItemId = i.id,
                grnNumber = r.number ?: "",
                grnMax = left,
            )
        }
        // Nothing on the form changes when this message is returned.
        if (adding.isEmpty()) return "Nothing is waiting for its bill on ${r.number}."
        lines = lines + adding
        // Receipt lines are goods, so the bill can no longer be a bill of services.
        forServices = false
        // A supplier name already typed is kept; the receipt's name only fills a blank field.
        if (vendorName.isBlank()) vendorName = r.vendorName ?: ""
        return null
    }

    /** Asks the server to price the form as a draft. */
    fun refreshQuote() = viewModelScope.launch {
        // An empty bill clears the quote without calling the server.
        if (lines.isEmpty()) { quote = null; return@launch }
        try {
            // Always priced as a draft, whatever the form will finally be saved as.
            val res = api.quotePurchase(request("DRAFT"))
            if (res.isSuccessful) {
                quote = res.body()
                error = null
            } else {
                // On a failed response the previous quote stays, next to the error.
                error = res.problem()
            }
        } catch (e: Exception) {
            // Any exception from the call, network or otherwise, ends up as this message.
            error = "Can't reach the server."
        }
    }

    /**
     * Saving with final set sends status RECEIVED, otherwise DRAFT. busy is set for the whole
     * call, and onDone gets the text to show.
     */
    fun save(context: Context, final: Boolean, onDone: (String) -> Unit) = viewModelScope.launch {
        busy = true
        error = null
        try {
            val req = request(if (final) "RECEIVED" else "DRAFT")
            val response = if (draftId == null) {
                api.createPurchaseInvoice(req)
            } else {
                // Safe to unwrap here because the branch is taken only when draftId is not null.
                api.updatePurchaseInvoice(draftId!!, req)
            }
            if (!response.isSuccessful) {
                error = response.problem()
            } else {
                // onDone runs before the catalogue reload. A failing reload is caught by
                // runCatching and never reaches error.
                onDone(if (final) "Purchase saved and stock added." else "Saved as a draft.")
                // Stock changed, so the local catalogue is reloaded.
                if (final) runCatching { refreshCatalog(context.applicationContext) }
            }
        } catch (e: Exception) {
            error = "Can't reach the server. The bill wasn't saved."
        }
        // Reached after success, a server error or an exception alike, so busy is cleared in each
        // case.
        busy = false
    }

    /**
     * Returns the first problem on the current step, or null. Steps other than 0 and 1 always
     * pass.
     */
    fun problem(): String? = when (step) {
        0 -> when {
            // A typed name is enough when no cached supplier is chosen.
            vendor == null && vendorName.isBlank() -> "Choose the supplier."
            billNo.isBlank() -> "Enter the bill number from the supplier's bill."
            else -> null
        }
        1 -> when {
            lines.isEmpty() -> if (forServices) "Add what the bill is for." else "Add the items on the bill."
            // Checked before quantities, so a service line with no amount reports this message
            // first.
            lines.any { it.isService && (it.rate.toDoubleOrNull() ?: 0.0) <= 0 } -> "Every service line needs an amount."
            // A blank or unparsable quantity counts as zero and fails this check.
            lines.any { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 } -> "Every line needs a quantity."
            else -> null
        }
        else -> null
    }
}

/** A number as typed in the form: blank for null or zero, no exponent. */
private fun Double?.plain(): String = plainNumber(this)
