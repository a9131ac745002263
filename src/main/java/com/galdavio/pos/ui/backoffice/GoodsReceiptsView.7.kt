package com.galdavio.pos.ui.backoffice

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreateGoodsReceiptRequest
import com.galdavio.pos.data.remote.GoodsReceiptLineRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.refreshCatalog
import com.galdavio.pos.ui.i18n.Lang
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readVendor(state: MutableState<PartyCacheEntity?>): PartyCacheEntity? = state.value

private fun writeVendor(state: MutableState<PartyCacheEntity?>, entity: PartyCacheEntity?) {
    state.value = entity
}

fun readPicking(state: MutableState<Boolean>): Boolean = state.value

fun writePicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readChallan(state: MutableState<String>): String = state.value

fun writeChallan(state: MutableState<String>, value: String) {
    state.value = value
}

fun readDate(state: MutableState<String>): String = state.value

fun writeDate(state: MutableState<String>, value: String) {
    state.value = value
}

fun readNotes(state: MutableState<String>): String = state.value

fun writeNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLines(state: MutableState<List<GrnLine>>): List<GrnLine> = state.value

private fun writeLines(state: MutableState<List<GrnLine>>, value: List<GrnLine>) {
    state.value = value
}

fun readEditing(state: MutableState<GrnLine?>): GrnLine? = state.value

fun writeEditing(state: MutableState<GrnLine?>, value: GrnLine?) {
    state.value = value
}

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Add a product as a line, or bump its qty if it's already there with no batch.
fun goodsReceiptFormAdd(lines: MutableState<List<GrnLine>>, p: ProductCacheEntity, n: Double = 1.0) {
    val current = readLines(lines)
    // Only batchless rows merge, so a batched row for the same product stays separate; the last
    // matching row is the one bumped.
    val idx = current.indexOfLast { it.product.id == p.id && it.batch.isBlank() }
    val next = if (idx >= 0) {
        val list = current.toMutableList()
        val ln = list[idx]
        // The qty is text, and unparseable text counts as 0, so "2.5" plus 1 gives
        // plainNumber(3.5) and "abc" plus 1 gives plainNumber(1.0).
        list[idx] = ln.copy(qty = plainNumber((list[idx].qty.toDoubleOrNull() ?: 0.0) + n))
        list
    } else {
        current + GrnLine(product = p, qty = plainNumber(n))
    }
    writeLines(lines, next)
}

// Validate, then save the receipt.
private fun goodsReceiptFormSave(
    scope: CoroutineScope,
    vendor: MutableState<PartyCacheEntity?>,
    lines: MutableState<List<GrnLine>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: ApiService,
    uuid: String,
    onClose: (String) -> Unit,
    date: MutableState<String>,
    challan: MutableState<String>,
    notes: MutableState<String>,
    context: Context,
) {
    val vendorValue = readVendor(vendor)
    val message = when {
        vendorValue == null -> "Choose the supplier."
        readLines(lines).isEmpty() -> "Add the items that came."
        // A blank or non-numeric qty parses as 0, so it fails here too.
        readLines(lines).any { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 } -> "Every line needs a quantity."
        else -> null
    }
    writeError(error, message)
    // The vendorValue null check lets the coroutine below use vendorValue.id without a null check.
    if (readError(error) != null || vendorValue == null) return
    writeBusy(busy, true)
    scope.launch {
        try {
            // Lines are read when the coroutine runs, not when the checks above ran.
            val sent = readLines(lines).map {
                GoodsReceiptLineRequest(
                    productId = it.product.id,
                    qty = it.qty.toDoubleOrNull() ?: 0.0,
                    rate = it.rate.toDoubleOrNull(),
                    batch = it.batch.trim(),
                    expiry = it.expiry.takeIf { d -> d.isNotBlank() },
                )
            }
            val res = api.createGoodsReceipt(
                CreateGoodsReceiptRequest(
                    vendorId = vendorValue.id,
                    branchId = DeviceBranch.id,
                    date = readDate(date),
                    challan = readChallan(challan).trim(),
                    notes = readNotes(notes).trim(),
                    receiptUuid = uuid,
                    lines = sent
                )
            )
            // A catalogue refresh failure is swallowed, so the receipt still counts as saved and
            // the form closes.
            if (res.isSuccessful) {
                // The receipt's in — pull the catalogue again so this tablet's
                // on-hand figures reflect it.
                runCatching { refreshCatalog(context.applicationContext) }
                // Bump the change counter so views that watch it load again.
                GoodsReceiptFlow.changed++
                onClose(Lang.tr("Goods receipt saved and stock added."))
            } else writeError(error, problem(res))
        } catch (e: Exception) {
            // Every exception in the request or the success path lands here with the same message.
            writeError(error, "Can't reach the server. The receipt wasn't saved.")
        }
        // Because the catch doesn't rethrow, busy is cleared after success, a server error, or an
        // exception alike.
        writeBusy(busy, false)
    }
}
