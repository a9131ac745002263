/*
 * Holds one date's per-branch rows alongside a loosely typed totals map.
 */
package com.galdavio.pos.data.remote

data class BranchOverview(
    val date: String,
    val branches: List<BranchOverviewRow>,
    val total: Map<String, Any?>,
)
