/*
 * Builds the JSON body for creating a product, serialized through Gson. Fields marked
 * @SerializedName go out under snake_case keys, and the rest use their Kotlin property names as
 * the keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only name lacks a default, so a request can be built from a name alone. Other fields fall back
 * to zero, empty strings, "PCS", an empty map, null category, or true for tax inclusion, online
 * visibility and inventory tracking. reorderLevel is sent under the key low_stock_threshold, not
 * reorder_level.
 */
data class CreateProductRequest(
    val name: String,
    val barcode: String = "",
    val sku: String = "",
    @SerializedName("hsn_code")              val hsnCode: String = "",
    val uom: String = "PCS",
    @SerializedName("purchase_price")        val purchasePrice: Double = 0.0,
    @SerializedName("retail_mrp")            val retailMrp: Double = 0.0,
    @SerializedName("retail_selling_price")  val retailSellingPrice: Double = 0.0,
    @SerializedName("wholesale_rate")        val wholesaleRate: Double = 0.0,
    @SerializedName("tax_rate")              val taxRate: Double = 0.0,
    @SerializedName("is_tax_inclusive")      val isTaxInclusive: Boolean = true,
    @SerializedName("current_stock")         val currentStock: Double = 0.0,
    val category: String? = null,
    @SerializedName("low_stock_threshold")   val reorderLevel: Double = 0.0,
    @SerializedName("reorder_qty")           val reorderQty: Double = 0.0,
    @SerializedName("plu_code")              val pluCode: String = "",
    val salt: String = "",
    val manufacturer: String = "",
    val schedule: String = "",
    @SerializedName("custom_fields")         val customFields: Map<String, String> = emptyMap(),
    @SerializedName("show_online")           val showOnline: Boolean = true,
    @SerializedName("track_inventory")       val trackInventory: Boolean = true,
    @SerializedName("cess_rate")             val cessRate: Double = 0.0,
    @SerializedName("cess_per_unit")         val cessPerUnit: Double = 0.0
)
