/*
 * A product category name with an optional id; productCount defaults to zero.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CategoryDto(
    val id: String? = null,
    val name: String,
    @SerializedName("product_count") val productCount: Int = 0,
)
