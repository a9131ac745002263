/*
 * Holds one register row read from JSON; Gson's SerializedName maps the snake_case keys to
 * camelCase fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Quantities and balance default to zero; unitCost and value stay nullable so an absent cost
 * differs from zero.
 */
data class RegisterRowDto(
    val id: String? = null,
    val date: String = "",
    val type: String? = null,
    @SerializedName("type_label") val typeLabel: String? = null,
    @SerializedName("doc_label") val docLabel: String? = null,
    @SerializedName("doc_number") val docNumber: String? = null,
    val link: RegisterLinkDto? = null,
    val party: String? = null,
    val branch: String? = null,
    val quantity: Double = 0.0,
    @SerializedName("in_qty") val inQty: Double = 0.0,
    @SerializedName("out_qty") val outQty: Double = 0.0,
    val balance: Double = 0.0,
    @SerializedName("unit_cost") val unitCost: Double? = null,
    val value: Double? = null,
    val notes: String? = null,
)
