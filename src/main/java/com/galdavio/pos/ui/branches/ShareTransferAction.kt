/*
 * Builds a plain-text delivery challan for one transfer and hands it to shareText when invoked, so
 * it can serve directly as a no-argument click callback.
 */
package com.galdavio.pos.ui.branches

import android.content.Context
import com.galdavio.pos.data.remote.TransferDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.shareText

internal class ShareTransferAction(
    private val context: Context,
    private val t: TransferDto,
) : () -> Unit {
    override fun invoke() {
        // One bullet line per item, joined by newlines, with the batch shown only when present.
        val lines = t.items.joinToString("\n") { transferItemLine(it) }
        shareText(
            context,
            "Delivery challan ${t.challanNumber} (${t.transferDate})\n" +
                "${t.fromBranchName} → ${t.toBranchName}\n" +
                "$lines\nValue ${inr(num(t.value))} — branch transfer, not a sale.",
        )
    }
}
