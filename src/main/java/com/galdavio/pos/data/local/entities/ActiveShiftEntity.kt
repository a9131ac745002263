/*
 * One shift's running totals, keyed by id, with a cash estimate derived from them.
 */
package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When serverExpectedCash is null, expectedCash is openingFloat + cashSales - pettyExpenses,
 * floored at zero. For example, 500 + 1200 - 200 gives 1700, and 100 + 0 - 300 gives 0.
 */
@Entity(tableName = "active_shift")
data class ActiveShiftEntity(
    @PrimaryKey val id: String,
    val counterCode: String,
    val cashierName: String,
    val openingFloat: Double,
    val cashSales: Double        = 0.0,
    val upiSales: Double         = 0.0,
    val pettyExpenses: Double    = 0.0,
    val paymentsIn: Double       = 0.0,
    val cashRefunds: Double      = 0.0,
    val status: String           = "OPEN",
    val startTime: Long          = System.currentTimeMillis(),
    val serverExpectedCash: Double? = null
) {
    /** Prefer the backend-reported expected cash; fall back to local estimate. */
    val expectedCash: Double
        get() = serverExpectedCash ?: (openingFloat + cashSales - pettyExpenses).coerceAtLeast(0.0)
}
