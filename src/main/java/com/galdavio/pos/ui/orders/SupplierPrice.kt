package com.galdavio.pos.ui.orders

/** A product's last rate and its cheapest supplier. */
data class SupplierPrice(
    /** The last rate paid, when known. */
    val lastRate: Double?,
    /** The cheapest supplier rate, when known. */
    val cheapestRate: Double?,
    val cheapestVendor: String?,
    val cheapestVendorId: String?,
)
