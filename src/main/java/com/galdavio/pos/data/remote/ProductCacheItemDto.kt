package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Shape of each item in the product cache response */
data class ProductCacheItemDto(
    val id                 : String,
    val name               : String,
    val barcode            : String?,
    val sku                : String?,
    @SerializedName("hsn_code")
    val hsnCode            : String?,
    val uom                : String,
    @SerializedName("retail_mrp")
    val retailMrp          : Double,
    @SerializedName("retail_selling_price")
    val retailSellingPrice : Double,
    @SerializedName("wholesale_rate")
    val wholesaleRate      : Double,
    @SerializedName("wholesale_min_qty")
    val wholesaleMinQty    : Double,
    @SerializedName("tax_rate")
    val taxRate            : Double,
    @SerializedName("is_tax_inclusive")
    val isTaxInclusive     : Boolean,
    @SerializedName("is_exempt")
    val isExempt           : Boolean,
    @SerializedName("current_stock")
    val currentStock       : Double,
    @SerializedName(value = "category_id", alternate = ["category"])
    val categoryId         : String? = null,
    @SerializedName("category_name")
    val categoryName       : String? = null,
    @SerializedName("purchase_price")
    val purchasePrice      : Double  = 0.0,
    @SerializedName("low_stock_threshold")
    val reorderLevel       : Double  = 0.0,
    @SerializedName("reorder_qty")
    val reorderQty         : Double  = 0.0,
    @SerializedName("image_url")
    val imageUrl           : String? = null,
    val units              : List<com.galdavio.pos.data.local.entities.ItemUnit>? = null,
    @SerializedName("plu_code")
    val pluCode            : String? = null,
    val schedule           : String? = null,
    val salt               : String? = null,
    val manufacturer       : String? = null,
    // Branch-specific stock
    @SerializedName("branch_stock")
    val branchStock        : Double? = null,
    @SerializedName("track_inventory")
    val trackInventory     : Boolean? = null,
    @SerializedName("show_online")
    val showOnline         : Boolean? = null,
    // Item variants
    @SerializedName("parent_id")
    val parentId           : String?  = null,
    @SerializedName("variant_label")
    val variantLabel       : String?  = null,
    @SerializedName("variant_count")
    val variantCount       : Int?     = null,
    // Modifier groups
    val modifiers          : List<com.galdavio.pos.data.local.entities.ModifierGroupLite>? = null,
    @SerializedName("has_recipe")
    val hasRecipe          : Boolean? = null,
    @SerializedName("variant_sort")
    val variantSort        : Int?     = null,
    @SerializedName("cess_rate")
    val cessRate           : Double?  = null,
    @SerializedName("cess_per_unit")
    val cessPerUnit        : Double?  = null,
    // Units sold over the last 30 days
    @SerializedName("sold_30d")
    val sold30d            : Int?     = 0,
)
