/*
 * Room data access for cart tabs and their items. Reads return each tab with its items, oldest tab
 * first, and the flow emits again when the tables change. Tab and item inserts replace any row
 * that has the same key. A tab's checkoutUuid is written once and then kept: updateTab carries the
 * stored value forward, and setCheckoutUuid fills it only while it is null.
 */
package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CartTabDao {

    @Transaction
    @Query("SELECT * FROM cart_tabs ORDER BY createdAt ASC")
    fun getTabsWithItemsFlow(): Flow<List<TabWithItems>>

    // ── Tab operations ────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTab(tab: CartTabEntity)

    /**
     * Rows are matched by primary key. If no row matches, nothing changes.
     */
    @Update
    suspend fun updateTabRow(tab: CartTabEntity)

    /** Updates an existing tab, keeping the checkoutUuid already stored for it if there is one. */
    suspend fun updateTab(tab: CartTabEntity) {
        // When no tab has this id, the method returns without writing, so it never creates a tab.
        val saved = getTab(tab.id) ?: return
        // For example, stored "a" and incoming "b" keeps "a". Stored null and incoming "b" writes
        // "b".
        val stableCheckoutUuid = saved.checkoutUuid ?: tab.checkoutUuid
        updateTabRow(tab.copy(checkoutUuid = stableCheckoutUuid))
    }

    /**
     * Because of the IS NULL condition, the first value written wins, and later calls for the same
     * tab change nothing.
     */
    @Query("UPDATE cart_tabs SET checkoutUuid = :checkoutUuid WHERE id = :tabId AND checkoutUuid IS NULL")
    suspend fun setCheckoutUuid(tabId: String, checkoutUuid: String)

    @Query("DELETE FROM cart_tabs WHERE id = :tabId")
    suspend fun deleteTabById(tabId: String)

    @Query("SELECT * FROM cart_tabs WHERE id = :tabId")
    suspend fun getTab(tabId: String): CartTabEntity?

    // ── Item operations ───────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: CartItemEntity)

    @Update
    suspend fun updateItem(item: CartItemEntity)

    @Delete
    suspend fun deleteItem(item: CartItemEntity)

    /**
     * Removes every item of the tab. The tab row itself stays.
     */
    @Query("DELETE FROM cart_items WHERE tabId = :tabId")
    suspend fun clearTabItems(tabId: String)

    /**
     * Items come back in the order they were inserted.
     */
    @Query("SELECT * FROM cart_items WHERE tabId = :tabId ORDER BY rowid ASC")
    suspend fun getItems(tabId: String): List<CartItemEntity>
}
