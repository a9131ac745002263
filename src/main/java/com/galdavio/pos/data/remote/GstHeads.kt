package com.galdavio.pos.data.remote

/** A head breakdown as the backend reports it (IGST, CGST, SGST). */
data class GstHeads(val igst: Double = 0.0, val cgst: Double = 0.0, val sgst: Double = 0.0) {
    /**
     * Only three heads are summed, e.g. 0 + 9 + 9 = 18.0.
     */
    val total: Double get() = igst + cgst + sgst
}
