package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import java.util.UUID

/**
 * A working line in the purchase inward bill: the product it refers to plus the
 * qty/price/tax being keyed for it.
 */
data class InwardItemDraft(
    val id: String = UUID.randomUUID().toString(),
    val product: ProductCacheEntity,
    val quantity: Double,
    val unitPrice: Double,
    val taxRate: Double,
    val batchNumber: String = "",
    val expiryDate: String? = null,
    val mfgDate: String? = null,
    val newMrp: Double? = null,              // product's new MRP if it changed for this batch
    val newSellingPrice: Double? = null,     // product's new selling price if it changed
    val hsnCode: String = product.hsnCode,   // defaults to the product's HSN code
    // Line discount, subtracted from the gross (qty × unit) before tax.
    val discount: Double = 0.0,
    // Override of the computed taxable value (null = use qty×unit − discount).
    val taxableOverride: Double? = null,
    // Per-component tax overrides (all null = use the computed tax).
    val cgstOverride: Double? = null,
    val sgstOverride: Double? = null,
    val igstOverride: Double? = null
) {
    /** Taxable value before overrides — gross (qty × unit) less any line discount. */
    val computedTaxable: Double get() = (quantity * unitPrice - discount).coerceAtLeast(0.0)
    /** Taxable value actually used (override if the operator edited it). */
    val taxableAmount: Double get() = taxableOverride ?: computedTaxable
    /** Computed tax on the taxable value. */
    val computedTax: Double get() = taxableAmount * (taxRate / 100.0)
    /** Tax actually used (sum of any per-component overrides, else the computed tax). */
    val taxAmount: Double
        get() = if (cgstOverride == null && sgstOverride == null && igstOverride == null) {
            // Once any single override is set, the computed tax is ignored entirely and unset
            // components count as zero. For example, CGST 5 alone gives a tax of 5.
            computedTax
        } else {
            (cgstOverride ?: 0.0) + (sgstOverride ?: 0.0) + (igstOverride ?: 0.0)
        }
    /**
     * For example, 10 × 50 − 20 discount gives 480 taxable, and 12% tax is 57.6, so the total is
     * 537.6.
     */
    val totalAmount: Double get() = taxableAmount + taxAmount

    /** Per-unit landed cost (taxable basis, respects overrides). */
    val unitCost: Double get() = if (quantity > 0) taxableAmount / quantity else unitPrice

    /**
     * Estimated profit margin % on THIS batch: effective sell price (the product's new
     * selling price if edited, else the existing retail selling price, else MRP) less the
     * line's unit cost, as a % of the sell price. 0 when no sell price is known.
     */
    val profitMarginPercent: Double
        get() {
            // A zero retail selling price counts as unset and falls through to MRP. A new selling
            // price is used as given, even when it is zero.
            val sp = newSellingPrice ?: product.retailSellingPrice.takeIf { it > 0 }
                ?: product.retailMrp
            // This avoids dividing by zero when no positive price is known.
            if (sp <= 0.0) return 0.0
            // For example, a sell price of 60 and a unit cost of 48 give 20%. The result goes
            // negative when cost exceeds price.
            return ((sp - unitCost) / sp) * 100.0
        }
}
