package com.galdavio.pos.ui.backoffice

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.GoodsReceiptDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small read and write helpers for the goods receipts screen's state values, and the
// handler that starts a cancellation of a goods receipt.

private fun readWaitingOnly(waitingOnly: MutableState<Boolean>) = waitingOnly.value
/**
 * Writing a MutableState value notifies Compose, so readers of it recompose.
 */
private fun writeWaitingOnly(waitingOnly: MutableState<Boolean>, z: Boolean) { waitingOnly.value = z }
private fun readReceipts(receipts: MutableState<List<GoodsReceiptDto>>) = receipts.value
private fun writeReceipts(receipts: MutableState<List<GoodsReceiptDto>>, list: List<GoodsReceiptDto>) { receipts.value = list }
private fun readError(error: MutableState<String?>) = error.value
private fun writeError(error: MutableState<String?>, s: String?) { error.value = s }
private fun readCancelling(cancelling: MutableState<GoodsReceiptDto?>) = cancelling.value
fun writeCancelling(cancelling: MutableState<GoodsReceiptDto?>, dto: GoodsReceiptDto?) { cancelling.value = dto }
/**
 * MutableIntState holds a primitive Int, so reading and writing it avoid boxing.
 */
fun readReload(reload: MutableIntState) = reload.intValue
fun writeReload(reload: MutableIntState, i: Int) { reload.intValue = i }

// Launches the cancellation of receipt r with the reason the user entered.
private fun onCancelReason(scope: CoroutineScope, api: ApiService, r: GoodsReceiptDto, context: Context, cancelling: MutableState<GoodsReceiptDto?>, reload: MutableIntState, reason: String) {
    // The launch is tied to the caller's scope, so the handler returns before the request
    // finishes, and cancelling that scope also cancels this work.
    scope.launch {
        cancelGoodsReceiptBlock(api, r, reason, context, cancelling, reload)
    }
}
