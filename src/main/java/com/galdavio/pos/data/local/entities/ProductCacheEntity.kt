package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Worked example for suggestedOrderQty: with reorderLevel 10 and stock 4, it gives 2×10−4 = 16.
 * With stock 25 it gives 1, never zero or negative. needsReorder stays false whenever reorderLevel
 * is 0. Schedule matching is case-sensitive, but uom is uppercased first.
 */
@Entity(tableName = "product_cache")
data class ProductCacheEntity(
    @PrimaryKey val id: String,
    val name: String,
    val barcode: String = "",
    val sku: String = "",
    val hsnCode: String = "",
    val uom: String = "PCS",
    val retailMrp: Double = 0.0,
    val retailSellingPrice: Double = 0.0,
    val wholesaleRate: Double = 0.0,
    val wholesaleMinQty: Double = 1.0,
    val taxRate: Double = 0.0,
    val isTaxInclusive: Boolean = true,
    val isExempt: Boolean = false,
    val currentStock: Double = 0.0,
    val categoryId: String? = null,
    val categoryName: String = "",
    val purchasePrice: Double = 0.0,
    val reorderLevel: Double = 0.0,
    val reorderQty: Double = 0.0,
    val imageUrl: String = "",
    val unitsJson: String = "",        // ItemUnit list as JSON
    // Retail-pharmacy fields:
    val pluCode: String = "",
    val schedule: String = "",         // OTC / H / H1 / X / NDPS
    val salt: String = "",             // composition
    val manufacturer: String = "",
    val trackInventory: Boolean = true,
    val showOnline: Boolean = true,
    // Variants + modifiers:
    val parentId: String? = null,      // variant child → its template id
    val variantLabel: String = "",     // e.g. "500ml"
    val variantCount: Int = 0,         // parent items only
    val modifiersJson: String = "",    // JSON modifier groups
    val hasRecipe: Boolean = false,
    val variantSort: Int = 0,
    // GST cess:
    val cessRate: Double = 0.0,        // cess % of the base value
    val cessPerUnit: Double = 0.0,     // fixed cess amount per unit
    // Quantity sold in the last 30 days.
    val sold30d: Int = 0
) {
    /**
     * Decided only by variantCount, so parentId plays no part here.
     */
    val isVariantParent: Boolean get() = variantCount > 0
    /**
     * This getter parses on every access and keeps no cache, so read it once outside loops.
     */
    val modifierGroups: List<ModifierGroupLite> get() = ModifierGroupLite.parse(modifiersJson)
    /**
     * Reparsed from unitsJson on each read, like modifierGroups.
     */
    val units: List<ItemUnit> get() = ItemUnit.parse(unitsJson)

    /** True when the item sells by a loose unit (weight, volume or length). */
    val isLooseUom: Boolean get() = uom.uppercase() in setOf("KGS", "GM", "LTR", "MTR", "ML")

    /** True when the line needs a prescription (Schedule H / H1 / X / NDPS). */
    val needsPrescription: Boolean get() = schedule in setOf("H", "H1", "X", "NDPS")

    /** True when current stock is at or below the reorder threshold. */
    val needsReorder: Boolean get() = reorderLevel > 0 && currentStock <= reorderLevel

    /** Suggested PO qty: reorder_qty when present, otherwise
     *  2× reorder_level minus current stock (at least 1), rounded up. */
    fun suggestedOrderQty(): Double =
        if (reorderQty > 0) reorderQty
        else (2 * reorderLevel - currentStock).coerceAtLeast(1.0).let { kotlin.math.ceil(it) }
}
