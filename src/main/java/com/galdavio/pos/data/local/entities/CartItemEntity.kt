package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.galdavio.pos.util.ServerMath

/**
 * One line in a cart tab, linked by tabId. Modifier extra, tax and cess are stored here but not
 * added in calculateLineTotal.
 */
@Entity(tableName = "cart_items")
data class CartItemEntity(
    @PrimaryKey val id: String,
    val tabId: String,
    val productId: String? = null,
    val productName: String,
    val hsnCode: String = "",
    val uom: String = "PCS",
    val quantity: Double = 1.0,
    val unitPrice: Double = 0.0,
    val discountAmount: Double = 0.0,
    val taxRate: Double = 0.0,
    val isTaxInclusive: Boolean = true,
    val batchId: String? = null,
    val batchLabel: String = "",

    // ── Alternate Unit Support ─────────────────────────────────────────────
    val unitId: String? = null,
    val unitName: String = "",
    val unitFactor: Double = 1.0,

    // ── Price book / promotions ────────────────────────────────────────────
    /** Discount amount from an applied offer. */
    val offerDiscount: Double = 0.0,
    /** Offer display name. */
    val offerName: String = "",
    /** Whether the price was entered manually and is locked. */
    val priceLocked: Boolean = false,

    // ── Restaurant: chosen modifiers + pre-tax modifier total ──────────────
    /** Selected modifiers stored as JSON. */
    val modifiersJson: String = "",
    /** Sum of selected modifier prices per unit. */
    val modifierExtra: Double = 0.0,

    // ── Sin / GST-Cess ────────────────────────────────────────────────────────
    /** Ad-valorem cess percent. */
    val cessRate: Double = 0.0,
    /** Cess amount per base unit. */
    val cessPerUnit: Double = 0.0
) {
    /** Parsed chosen modifiers; modifiersJson is parsed on each call. */
    val modifiers: List<ChosenModifier> get() = ChosenModifier.parse(modifiersJson)

    /** Quantity in base units (quantity × unitFactor). */
    val baseQuantity: Double get() = quantity * unitFactor

    /**
     * Quantity is in the chosen unit, not baseQuantity. Example: 2 × 50 − 10 discount − 5 offer =
     * 85.
     */
    fun calculateLineTotal(): Double {
        // Line total after line and offer discounts, never below zero
        val gross = ServerMath.qty(quantity) * unitPrice -
                ServerMath.money(discountAmount) -
                ServerMath.money(offerDiscount)
        // Discounts larger than the gross give 0.0; a NaN gross also fails the test and gives 0.0.
        return if (gross > 0) gross else 0.0
    }
}
