/*
 * Holds the four integer counts sent with the cheque list in ChequeRegisterDto; Gson maps
 * snake_case JSON keys onto these fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ChequeSummaryDto(
    @SerializedName("due_in")
    val dueIn: Int,
    @SerializedName("due_out")
    val dueOut: Int,
    @SerializedName("coming_in_week")
    val comingInWeek: Int,
    val uncleared: Int
)
