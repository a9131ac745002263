/*
 * Gson-decoded net cgst, sgst and igst payable with their total, plus separate excess amounts for
 * each of those three heads.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The cess and reverse charge fields default to 0.0 in Kotlin, but Gson fills fields without
 * running this constructor, so a missing key leaves 0.0 because unset doubles are zero.
 */
data class Gstr3bLiability(
    @SerializedName("net_cgst_payable") val netCgstPayable: Double,
    @SerializedName("net_sgst_payable") val netSgstPayable: Double,
    @SerializedName("net_igst_payable") val netIgstPayable: Double,
    @SerializedName("total_net_payable") val totalNetPayable: Double,
    @SerializedName("excess_cgst_cf") val excessCgstCf: Double,
    @SerializedName("excess_sgst_cf") val excessSgstCf: Double,
    @SerializedName("excess_igst_cf") val excessIgstCf: Double,
    @SerializedName("net_cess_payable") val netCessPayable: Double = 0.0,
    @SerializedName("reverse_charge_payable") val reverseChargePayable: Double = 0.0
)
