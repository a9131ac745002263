/*
 * Holds one TDS section's totals, each optional and kept as text.
 */
package com.galdavio.pos.data.remote

data class TdsSection(
    val section: String? = null,
    val deducted: String? = null,
    val deposited: String? = null,
    val balance: String? = null,
)
