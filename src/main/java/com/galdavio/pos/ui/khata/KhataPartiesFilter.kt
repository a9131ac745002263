package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.PartyDueDto

/**
 * Search + chip filter over the parties list. Search matches name
 * (case-insensitive) or phone; a chip narrows to its bucket; zero
 * balances always sink to the bottom.
 */
internal fun filterParties(
    all: List<PartyCacheEntity>,
    filter: KhataFilter,
    query: String,
    dues: Map<String, PartyDueDto>,
): List<PartyCacheEntity> =
    all.filter { p ->
        val searchOk = query.isBlank() ||
            p.name.contains(query, ignoreCase = true) ||
            p.phone.contains(query)
        // A party failing the search is dropped before any chip is checked.
        if (!searchOk) return@filter false
        when (filter) {
            KhataFilter.ALL -> true
            // Balances within 0.004 of zero count as settled, so 0.003 falls in neither bucket.
            KhataFilter.TO_COLLECT -> p.currentBalance > 0.004
            KhataFilter.TO_PAY -> p.currentBalance < -0.004
            // A party with no dues entry counts as not overdue.
            KhataFilter.OVERDUE -> (dues[p.id]?.overdue ?: 0.0) > 0.004
            KhataFilter.CUSTOMERS -> !isSupplier(p)
            KhataFilter.SUPPLIERS -> isSupplier(p)
        }
    }.sortedWith(
        compareByDescending<PartyCacheEntity> { kotlin.math.abs(it.currentBalance) > 0.004 }
            .thenBy { it.name.lowercase() },
    )

/** Suppliers are the VENDOR parties; customers and wholesale buyers are the rest. */
private fun isSupplier(p: PartyCacheEntity): Boolean = p.partyType == "VENDOR"
