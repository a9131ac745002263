package com.galdavio.pos.data.remote

// Free-input aggregate heads: null = un-keyed, counted as 0 in the total.
data class GstHeads4(val igst: Double? = null, val cgst: Double? = null,
                     val sgst: Double? = null, val cess: Double? = null) {
    /**
     * Un-keyed heads count as zero, e.g. null + 9 + 9 + 1 = 19.0.
     */
    val total: Double get() = (igst ?: 0.0) + (cgst ?: 0.0) + (sgst ?: 0.0) + (cess ?: 0.0)
}
