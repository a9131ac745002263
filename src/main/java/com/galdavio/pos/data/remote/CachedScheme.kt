package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Promotion scheme cached on the till.
data class CachedScheme(
    val id: String,
    val name: String,
    val kind: String,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("buy_quantity") val buyQuantity: Double,
    @SerializedName("free_quantity") val freeQuantity: Double,
    val percent: Double,
    val amount: Double,
    @SerializedName("min_quantity") val minQuantity: Double,
    @SerializedName("applies_to") val appliesTo: String,
    @SerializedName("slab_basis") val slabBasis: String? = null,
    // Customer types the scheme applies to.
    @SerializedName("customer_type_ids") val customerTypeIds: List<String>? = null,
    val slabs: List<SlabDto>? = null,
    @SerializedName("branch_id") val branchId: String?,
    @SerializedName("starts_on") val startsOn: String?,
    @SerializedName("ends_on") val endsOn: String?,
    @SerializedName("created_at") val createdAt: String
)
