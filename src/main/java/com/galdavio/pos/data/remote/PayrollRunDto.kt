/*
 * Describes a payroll run for one month, bundling its payslips and totals; finalized_at is
 * optional.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PayrollRunDto(
    val id: String,
    val month: String,
    val status: String,
    @SerializedName("finalized_at") val finalizedAt: String? = null,
    val payslips: List<PayslipDto> = emptyList(),
    val totals: PayrollTotals = PayrollTotals()
)
