/*
 * Room stores each party as one row of the "parties" table, keyed by its id string, with optional
 * fields defaulting to empty, zero or null.
 */
package com.galdavio.pos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parties")
data class PartyCacheEntity(
    @PrimaryKey val id: String,
    val name: String,
    val partyType: String = "CUSTOMER",
    val phone: String = "",
    val gstin: String? = null,
    val stateCode: String = "",
    val creditLimit: Double = 0.0,
    val currentBalance: Double = 0.0,
    val priceListId: String? = null,
    val discountPercent: Double = 0.0,
    val customerTypeId: String? = null,
)
