/*
 * One quote input line, its JSON keys fixed by SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only quantity is required; unit and modifiers default to none.
 */
data class QuoteItemInput(
    @SerializedName("product_id") val productId: String?,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit_id") val unitId: String? = null,
    @SerializedName("modifier_ids") val modifierIds: List<String> = emptyList(),
)
