/*
 * Holds one supplier bill mapped by Gson: the JSON key supplier_gstin fills supplierGstin, and
 * other fields bind by name.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GaldavioBillDto(
    val id: String,
    val supplier: String,
    @SerializedName("supplier_gstin") val supplierGstin: String? = null,
    val number: String,
    val date: String,
    val total: Double,
    val imported: Boolean = false
)
