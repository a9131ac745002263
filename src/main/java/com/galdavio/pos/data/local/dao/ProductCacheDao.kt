package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductCacheDao {

    @Query("SELECT * FROM products ORDER BY productTitle ASC")
    fun getAllProductsFlow(): Flow<List<ProductCacheEntity>>

    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun getById(id: String): ProductCacheEntity?

    @Query("""
        SELECT * FROM products
        WHERE productTitle LIKE '%' || :query || '%'
           OR barcode      LIKE '%' || :query || '%'
           OR sku          LIKE '%' || :query || '%'
           OR plu          LIKE '%' || :query || '%'
           OR unitBarcode  LIKE '%' || :query || '%'
        ORDER BY productTitle ASC
    """)
    /**
     * Substring match across five code and title columns. An empty query matches every row where
     * any of them is non-null.
     */
    suspend fun searchProducts(query: String): List<ProductCacheEntity>

    @Query("SELECT * FROM products WHERE id = :productId")
    suspend fun getProductById(productId: String): ProductCacheEntity?

    @Query("SELECT * FROM products WHERE barcode = :barcode LIMIT 1")
    suspend fun findByBarcode(barcode: String): ProductCacheEntity?

    @Query("SELECT * FROM products WHERE sku = :sku LIMIT 1")
    suspend fun findBySku(sku: String): ProductCacheEntity?

    @Query("SELECT * FROM products WHERE plu = :plu LIMIT 1")
    suspend fun findByPlu(plu: String): ProductCacheEntity?

    @Query("SELECT * FROM products WHERE variants LIKE '%' || :parentId || '%'")
    suspend fun getVariants(parentId: String): List<ProductCacheEntity>

    /**
     * Rows missing from the list are kept. deleteAll must run first for a full refresh.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<ProductCacheEntity>)

    /**
     * Subtracts delta, so a positive delta lowers stock and a negative one raises it. For example,
     * 10 with delta 3 gives 7. There is no floor at zero.
     */
    @Query("UPDATE products SET stockQty = stockQty - :delta WHERE id = :productId")
    suspend fun adjustStock(productId: String, delta: Double)

    /**
     * Absolute set, unlike adjustStock, which works relative to the stored value.
     */
    @Query("UPDATE products SET stockQty = :newStock WHERE id = :productId")
    suspend fun updateStock(productId: String, newStock: Double)

    /**
     * Returns at most one row, even when several share a unit barcode.
     */
    @Query("SELECT * FROM products WHERE unitBarcode = :barcode LIMIT 1")
    suspend fun findByUnitBarcode(barcode: String): ProductCacheEntity?

    @Query("DELETE FROM products WHERE id = :productId")
    suspend fun deleteById(productId: String)

    @Query("DELETE FROM products")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM products")
    suspend fun getProductCount(): Int
}
