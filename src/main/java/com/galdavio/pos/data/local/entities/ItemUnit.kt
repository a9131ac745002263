package com.galdavio.pos.data.local.entities

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * One unit of measure for an item, with its conversion [factor], an optional per-unit
 * [barcode] and its prices. Stored as a JSON list.
 */
data class ItemUnit(
    val id: String,
    val name: String,
    val factor: Double,
    val barcode: String = "",
    @SerializedName("selling_price") val sellingPrice: Double = 0.0,
    @SerializedName("wholesale_price") val wholesalePrice: Double = 0.0,
) {
    companion object {
        private val gson = Gson()
        /**
         * TypeToken keeps the List element type, which erasure would otherwise lose during
         * parsing.
         */
        private val type = object : TypeToken<List<ItemUnit>>() {}.type

        /**
         * Blank, malformed or literal null JSON all give an empty list, never null.
         */
        fun parse(json: String): List<ItemUnit> =
            if (json.isBlank()) emptyList()
            else runCatching { gson.fromJson<List<ItemUnit>>(json, type) }.getOrNull() ?: emptyList()

        fun encode(units: List<ItemUnit>): String = if (units.isEmpty()) "" else gson.toJson(units)
    }
}
