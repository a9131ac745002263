/*
 * Holds one shop record from the remote API for Gson to fill. id is the only non-null property,
 * and @SerializedName maps snake_case JSON keys such as last_visit and price_list_id onto the
 * camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property except id defaults to null, so Kotlin code can build one from an id alone. dues,
 * latitude and longitude are Doubles, done is a Boolean, and the rest are strings.
 */
data class FieldShopDto(
    val id: String,
    val name: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    val pincode: String? = null,
    val gstin: String? = null,
    val approval: String? = null,
    val dues: Double? = null,
    @SerializedName("last_visit") val lastVisit: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("map_url") val mapUrl: String? = null,
    val photo: String? = null,
    @SerializedName("added_by") val addedBy: String? = null,
    @SerializedName("added_on") val addedOn: String? = null,
    @SerializedName("price_list_id") val priceListId: String? = null,
    @SerializedName("stop_id") val stopId: String? = null,
    val done: Boolean? = null,
    @SerializedName("visit_id") val visitId: String? = null,
)
