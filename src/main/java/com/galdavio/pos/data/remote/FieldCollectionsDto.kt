/*
 * Gson payload of field collection rows plus total and cash_held amounts; every field may be null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class FieldCollectionsDto(
    val collections: List<FieldCollectionRow>? = null,
    val total: Double? = null,
    @SerializedName("cash_held") val cashHeld: Double? = null,
)
