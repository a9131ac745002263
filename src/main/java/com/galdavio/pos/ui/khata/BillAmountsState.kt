package com.galdavio.pos.ui.khata

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.OpenBillDto
import java.util.Locale

/**
 * The per-bill allocation state for a bill-level receipt. Amounts are kept in a
 * snapshot-state map and the "edited by hand" flag in snapshot state, so readers
 * recompose when either changes.
 */
class BillAmountsState(val bills: List<OpenBillDto>) {
    val amts = mutableStateMapOf<String, String>()
    var manual by mutableStateOf(false)

    /** Fills bills in list order, each up to its outstanding amount, until [total] is used up. */
    fun fill(total: Double) {
        amts.clear()
        // A negative total allocates nothing.
        var left = total.coerceAtLeast(0.0)
        for (b in bills) {
            val take = minOf(left, b.outstanding)
            // Amounts under half a cent are skipped, since they would format as "0.00".
            if (take > 0.004) amts[b.billId] = String.format(Locale.US, "%.2f", take)
            // Rounding the remainder to cents after each bill stops float error from building up.
            // For example, 100.00 - 33.33 leaves exactly 66.67.
            left = Math.round((left - take) * 100) / 100.0
        }
    }

    /** Sum of the amounts entered against the bills. */
    fun against(): Double = bills.sumOf { amts[it.billId]?.toDoubleOrNull() ?: 0.0 }

    fun edit(b: OpenBillDto, text: String) {
        // Only hand edits set manual; fill leaves it unchanged.
        manual = true
        val v = text.filter { it.isDigit() || it == '.' }.take(13)
        // An amount above the bill's outstanding is replaced by the outstanding, so typing never
        // over-allocates a bill.
        amts[b.billId] = if ((v.toDoubleOrNull() ?: 0.0) > b.outstanding)
            String.format(Locale.US, "%.2f", b.outstanding) else v
    }

    fun clear() { manual = true; amts.clear() }

    fun setAll(map: Map<String, String>) {
        manual = true
        amts.clear()
        amts.putAll(map)
    }

    /**
     * The allocation map `{bill_id: amount}` holding every bill with a positive amount;
     * if none has one, the first bill with "0.00". Null when there are no bills.
     */
    fun payload(): Map<String, String>? {
        if (bills.isEmpty()) return null
        val out = LinkedHashMap<String, String>()
        for (b in bills) {
            val n = amts[b.billId]?.toDoubleOrNull() ?: 0.0
            if (n > 0.004) out[b.billId] = String.format(Locale.US, "%.2f", n)
        }
        // Never returns an empty map while bills exist.
        return out.ifEmpty { mapOf(bills[0].billId to "0.00") }
    }
}
