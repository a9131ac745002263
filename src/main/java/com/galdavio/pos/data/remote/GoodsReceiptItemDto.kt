/*
 * Gson-mapped shape of one goods receipt line read from the remote API; only id is non-null, and
 * @SerializedName maps snake_case JSON keys onto camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GoodsReceiptItemDto(
    val id: String,
    val product: String? = null,
    @SerializedName("product_name")  val productName: String? = null,
    val uom: String? = null,
    val quantity: Double? = null,
    @SerializedName("billed_quantity") val billedQuantity: Double? = null,
    val unbilled: Double? = null,
    val rate: Double? = null,
    @SerializedName("tax_rate")  val taxRate: Double? = null,
    @SerializedName("hsn_code")  val hsnCode: String? = null,
    @SerializedName("batch_number") val batchNumber: String? = null,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("order_item") val orderItem: String? = null,
)
