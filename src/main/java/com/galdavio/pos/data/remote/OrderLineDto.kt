package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Order / Purchase Order models ────────────────────────────────────────────

/** One order line */
data class OrderLineDto(
    val id: String,
    val product: String,
    @SerializedName("product_name")    val productName: String,
    @SerializedName("hsn_code")        val hsnCode: String?,
    val unit: String?,
    @SerializedName("unit_name")       val unitName: String,
    val quantity: String,
    val rate: String,
    @SerializedName("discount_amount") val discountAmount: String? = null,
    @SerializedName("tax_rate")        val taxRate: String,
    @SerializedName("received_quantity")  val receivedQuantity: String?  = null,
    @SerializedName("invoiced_quantity")  val invoicedQuantity: String?  = null,
    @SerializedName("returned_quantity")  val returnedQuantity: String?  = null,
    @SerializedName("base_quantity")      val baseQuantity: String?      = null,
    @SerializedName("batch_info")         val batchInfo: String?         = null,
) {
    /** Qty still pending (order_qty - (received + invoiced + returned)) */
    fun left(): Double =
        quantity.num() - (receivedQuantity.num() + invoicedQuantity.num() + returnedQuantity.num())
}
