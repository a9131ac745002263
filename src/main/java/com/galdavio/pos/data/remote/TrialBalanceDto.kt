/*
 * Carries a trial balance decoded by Gson, with rows grouped as TbGroupDto and overall debit and
 * credit totals as numbers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TrialBalanceDto(
    @SerializedName("as_of") val asOf: String?,
    val groups: List<TbGroupDto>,
    @SerializedName("total_debit") val totalDebit: Double,
    @SerializedName("total_credit") val totalCredit: Double,
    @SerializedName("opening_difference") val openingDifference: Double,
)
