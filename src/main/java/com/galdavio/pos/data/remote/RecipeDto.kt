package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A recipe with its food cost and price. */
data class RecipeDto(
    val lines: List<RecipeLineDto> = emptyList(),
    @SerializedName("food_cost") val foodCost: Double? = null,
    val price: Double = 0.0
)
