package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.util.ServerMath

/**
 * Builds one ServerMath line per item. Fixed cess scales with base quantity, for example 2.0 per
 * unit × 3 = 6.0.
 */
fun serverLines(tab: TabWithItems): List<ServerMath.Line> =
    tab.items.map { item ->
        ServerMath.line(
            rawAmount = item.calculateLineTotal(),
            taxPercent = item.taxRate,
            isInclusive = item.isTaxInclusive,
            isGst = tab.tab.isGst,
            cessPercent = item.cessRate,
            cessFixed = item.cessPerUnit * item.baseQuantity,
        )
    }

fun tabGrandTotal(tab: TabWithItems): Double =
    ServerMath.grandTotal(serverLines(tab)).toDouble()
