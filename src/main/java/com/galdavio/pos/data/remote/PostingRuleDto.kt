package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only taxRate and categoryId are nullable; every rule names its ledger.
 */
data class PostingRuleDto(
    val id: String, val kind: String,
    @SerializedName("tax_rate") val taxRate: String?,
    @SerializedName("category_id") val categoryId: String?,
    val category: String,
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String,
    /** What the rule applies to, in words (rate and category), as the server puts it. */
    val where: String = "",
)
