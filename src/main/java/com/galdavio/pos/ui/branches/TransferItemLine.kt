/*
 * Formats one transfer item as a bullet line for shared challan text.
 */
package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferItemDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.components.formatQuantity

/**
 * The batch suffix is left out when batchNumber is blank.
 */
internal fun transferItemLine(it: TransferItemDto): String =
    "• ${it.productName}: ${formatQuantity(it.quantity.num())} ${it.unitName}" +
        (if (it.batchNumber.isNotBlank()) " (batch ${it.batchNumber})" else "")
