package com.galdavio.pos.ui.notes

/** A bill and its lines. */
data class Bill(
    val id: String,
    val number: String,
    val date: String,
    val total: Double,
    val onAccount: Boolean,   // sold on account rather than paid
    val lines: List<BillLine>
)
