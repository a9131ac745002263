/*
 * One salesman's report line, mapped by Gson from snake_case keys; amounts and percent arrive as
 * strings, all nullable.
 */
package com.galdavio.pos.ui.reports

import com.google.gson.annotations.SerializedName

data class SalesBySalesmanRow(
    @SerializedName("salesman_id") val salesmanId: String? = null,
    val name: String? = null,
    val bills: Int? = null,
    val sales: String? = null,
    @SerializedName("commission_percent") val commissionPercent: String? = null,
    val commission: String? = null,
)
