package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A substitute product match. */
data class SubstituteDto(
    @SerializedName("product_id") val productId: String,
    val name: String,
    val manufacturer: String,
    val price: String,
    val mrp: String,
    val stock: String,
    val schedule: String,
)
