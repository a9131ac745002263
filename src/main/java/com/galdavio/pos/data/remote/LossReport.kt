/*
 * Holds a loss and stock-accuracy summary read from JSON with Gson, where the SerializedName
 * annotations map snake_case keys onto camelCase properties. Money amounts and percentages are
 * kept as strings, counts as Int, and breakdowns as lists of LossItem and NamedValue.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Amounts default to "0", counts to 0 and lists to empty, while both percent fields default to
 * null, so a report can be built with no arguments.
 */
data class LossReport(
    val sales:                String           = "0",
    @SerializedName("count_shortage")    val countShortage:    String = "0",
    @SerializedName("count_surplus")     val countSurplus:     String = "0",
    val damaged:              String           = "0",
    val expired:              String           = "0",
    @SerializedName("short_in_transit")  val shortInTransit:   String = "0",
    @SerializedName("manual_corrections") val manualCorrections: String = "0",
    @SerializedName("total_loss")        val totalLoss:        String = "0",
    @SerializedName("loss_percent_of_sales") val lossPercent:  String? = null,
    @SerializedName("lines_counted")     val linesCounted:     Int    = 0,
    @SerializedName("lines_matched")     val linesMatched:     Int    = 0,
    @SerializedName("accuracy_percent")  val accuracyPercent:  String? = null,
    @SerializedName("counts_approved")   val countsApproved:   Int    = 0,
    @SerializedName("top_items")         val topItems:         List<LossItem>   = emptyList(),
    @SerializedName("by_category")       val byCategory:       List<NamedValue> = emptyList(),
    @SerializedName("by_branch")         val byBranch:         List<NamedValue> = emptyList(),
)
