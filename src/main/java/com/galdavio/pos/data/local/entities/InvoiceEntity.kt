package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An invoice row with its summary fields and the full raw JSON. */
@Entity(tableName = "invoices")
data class InvoiceEntity(
    @PrimaryKey val id: String,
    val invoiceNumber: String,
    val invoiceDate: String,
    val docType: String,
    val partyName: String?,
    val paymentStatus: String,
    val status: String,
    val grandTotal: Double,
    val itemsSummary: String,
    val rawJson: String,
    val createdAt: Long = System.currentTimeMillis(),
)
