package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Salary breakdown for one employee. */
data class PayslipDto(
    val id: String = "",
    @SerializedName("employee_id") val employeeId: String = "",
    val name: String = "",
    val designation: String = "",
    @SerializedName("pay_type") val payType: String = "MONTHLY",
    val rate: Double = 0.0,
    // Attendance breakdown
    @SerializedName("days_in_month") val daysInMonth: Double = 0.0,
    val present: Double = 0.0,
    @SerializedName("half_days") val halfDays: Double = 0.0,
    val absent: Double = 0.0,
    @SerializedName("paid_leave") val paidLeave: Double = 0.0,
    @SerializedName("week_offs") val weekOffs: Double = 0.0,
    val holidays: Double = 0.0,
    @SerializedName("paid_days") val paidDays: Double = 0.0,
    @SerializedName("overtime_hours") val overtimeHours: Double = 0.0,
    val basic: Double = 0.0,
    @SerializedName("overtime_amount") val overtimeAmount: Double = 0.0,
    val bonus: Double = 0.0,
    // Deductions
    @SerializedName("other_deduction") val otherDeduction: Double = 0.0,
    @SerializedName("advance_recovery") val advanceRecovery: Double = 0.0,
    // Totals
    val gross: Double = 0.0,
    val net: Double = 0.0,
    @SerializedName("paid_amount") val paidAmount: Double = 0.0,
    val due: Double = 0.0,
    val note: String = "",
    // Statutory contributions
    @SerializedName("pf_wages") val pfWages: Double = 0.0,
    @SerializedName("pf_employee") val pfEmployee: Double = 0.0,
    @SerializedName("pf_employer_epf") val pfEmployerEpf: Double = 0.0,
    @SerializedName("pf_employer_eps") val pfEmployerEps: Double = 0.0,
    @SerializedName("esi_employee") val esiEmployee: Double = 0.0,
    @SerializedName("esi_employer") val esiEmployer: Double = 0.0,
    @SerializedName("professional_tax") val professionalTax: Double = 0.0,
    val tds: Double = 0.0,
    @SerializedName("counted_through") val countedThrough: String? = null,
    val payments: List<SalaryPaymentRow> = emptyList(),
    val receipt: ReceiptDto? = null
)
