/*
 * Declares the Room table "cart_tabs", one row per cart tab, holding party, document type, GST
 * flag, pharmacy header fields and an optional checkout UUID.
 */
package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both timestamps default to the current clock time each time an instance is built without them,
 * so a copy() keeps the old values unless updatedAt is passed explicitly.
 */
@Entity(tableName = "cart_tabs")
data class CartTabEntity(
    @PrimaryKey val id: String,
    val title: String,
    val partyId: String? = null,
    val partyName: String? = null,
    val docType: String = "TAX_INVOICE",
    val isGst: Boolean = true,
    // ── Pharmacy / clinic header fields ───────────────────────────────────
    val patientName: String = "",
    val patientAddress: String = "",
    val doctorName: String = "",
    val doctorRegNo: String = "",
    val prescriptionRef: String = "",
    // ── Checkout UUID ─────────────────────────────────────────────────────
    val checkoutUuid: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
