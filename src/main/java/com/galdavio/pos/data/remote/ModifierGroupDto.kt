/*
 * Wire shape of a modifier group: its options and the product and category ids it is linked to.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Selection limits default to a minimum of zero and a maximum of one.
 */
data class ModifierGroupDto(
    val id: String,
    val name: String,
    @SerializedName("min_select") val minSelect: Int = 0,
    @SerializedName("max_select") val maxSelect: Int = 1,
    val options: List<ModifierOptionDto> = emptyList(),
    @SerializedName("product_ids") val productIds: List<String> = emptyList(),
    @SerializedName("category_ids") val categoryIds: List<String> = emptyList(),
)
