/*
 * Pairs a cart tab with every cart_items row whose tabId equals the tab's id. The list is empty
 * when the tab has none.
 */
package com.galdavio.pos.data.local.dao

import androidx.room.Embedded
import androidx.room.Relation
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity

data class TabWithItems(
    @Embedded val tab: CartTabEntity,
    @Relation(parentColumn = "id", entityColumn = "tabId")
    val items: List<CartItemEntity>
)
