package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A stock count (physical count), optionally carrying its [lines].
 *
 * Money values arrive as already-formatted strings.
 */
data class StockCountDto(
    val id: String,
    val number: String = "",
    val kind: String = "CYCLE",
    val title: String = "",
    val status: String = "COUNTING",
    val blind: Boolean = true,
    val automatic: Boolean = false,
    @SerializedName("branch_id") val branchId: String = "",
    /** Branch name. */
    val branch: String = "",
    /** The assigned counter's display name. */
    @SerializedName("assigned_name") val assignedName: String? = null,
    @SerializedName("created_by") val createdBy: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("submitted_by") val submittedBy: String? = null,
    @SerializedName("approved_by") val approvedBy: String? = null,
    @SerializedName("approved_at") val approvedAt: String? = null,
    val items: Int = 0,
    val counted: Int = 0,
    @SerializedName("recounts_waiting") val recountsWaiting: Int = 0,
    /** Value of shortages as a formatted string. */
    @SerializedName("short_value") val shortValue: String? = null,
    @SerializedName("extra_value") val extraValue: String? = null,
    val mismatched: Int? = null,
    val lines: List<CountLineDto> = emptyList(),
    /** Whether the current user may approve this count. */
    @SerializedName("can_approve") val canApprove: Boolean = false,
)
