package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Full branch record — the lean BranchDto lacks address + price_list. */
data class BranchFull(
    val id: String,
    val name: String,
    val code: String,
    val address: String = "",
    val city: String = "",
    val pincode: String = "",
    val phone: String = "",
    @SerializedName("is_warehouse") val isWarehouse: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("price_list") val priceList: String? = null,
)
