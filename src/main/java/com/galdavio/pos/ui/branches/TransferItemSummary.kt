/*
 * Formats a short item summary that flags a partly received quantity.
 */
package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferItemDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.components.formatQuantity

internal fun transferItemSummary(it: TransferItemDto): String {
    val base = "${it.productName} ${formatQuantity(it.quantity.num())} ${it.unitName}"
    val received = it.receivedQuantity
    // Adds the received amount only when one exists and is below baseQuantity; a null or equal
    // amount returns the bare base text.
    return if (received != null && received.num() < it.baseQuantity.num()) {
        "$base (got ${formatQuantity(received.num())})"
    } else base
}
