package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One ingredient line on a recipe: ingredient, unit of measure and quantity. */
data class RecipeLineDto(
    @SerializedName("ingredient_id") val ingredientId: String,
    val ingredient: String = "",
    val uom: String = "",
    val quantity: Double = 0.0
)
