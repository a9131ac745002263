package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A scheme as returned by the API. Every field is parsed permissively, whatever the [kind].
 */
data class SchemeDto(
    val id: String? = null,
    val name: String,
    val kind: String,
    /** Product id. Null = not product-scoped. */
    val product: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    /** Item-category id. Null = not category-scoped. */
    val category: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("buy_quantity") val buyQuantity: String = "0",
    @SerializedName("free_quantity") val freeQuantity: String = "0",
    val percent: String = "0",
    val amount: String = "0",
    @SerializedName("min_quantity") val minQuantity: String = "0",
    /** Which lines the scheme targets. Default ALL. */
    @SerializedName("applies_to") val appliesTo: String = "ALL",
    @SerializedName("slab_basis") val slabBasis: String? = null,
    val slabs: List<SlabDto>? = null,
    @SerializedName("customer_types") val customerTypes: List<String>? = null,
    /** Display names of [customerTypes]. */
    @SerializedName("customer_type_names") val customerTypeNames: List<String>? = null,
    val branch: String? = null,
    @SerializedName("starts_on") val startsOn: String? = null,
    @SerializedName("ends_on") val endsOn: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
