/*
 * Wire row for a product, with its name, class and value; the JSON key "class" maps to klass.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class NeverCounted(
    @SerializedName("product_id") val productId: String,
    val name: String,
    @SerializedName("class") val klass: String,
    val value: String,
)
