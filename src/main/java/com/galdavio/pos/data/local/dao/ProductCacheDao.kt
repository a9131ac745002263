package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductCacheDao {

    @Query("SELECT * FROM product_cache ORDER BY name ASC")
    fun getAllProductsFlow(): Flow<List<ProductCacheEntity>>

    @Query("SELECT * FROM product_cache WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ProductCacheEntity?

    @Query("""
        SELECT * FROM product_cache
        WHERE name    LIKE '%' || :query || '%'
           OR sku     LIKE '%' || :query || '%'
           OR barcode LIKE '%' || :query || '%'
           OR salt    LIKE '%' || :query || '%'
        LIMIT 50
    """)
    /**
     * Substring match on name, SKU, barcode or salt, at most 50 rows. An empty query matches every
     * row.
     */
    suspend fun searchProducts(query: String): List<ProductCacheEntity>

    @Query("SELECT * FROM product_cache WHERE id = :productId LIMIT 1")
    suspend fun getProductById(productId: String): ProductCacheEntity?

    @Query("SELECT * FROM product_cache WHERE barcode = :barcode LIMIT 1")
    suspend fun findByBarcode(barcode: String): ProductCacheEntity?

    @Query("SELECT * FROM product_cache WHERE sku = :sku AND sku != '' LIMIT 1")
    suspend fun findBySku(sku: String): ProductCacheEntity?

    @Query("SELECT * FROM product_cache WHERE pluCode = :plu AND pluCode != '' LIMIT 1")
    suspend fun findByPlu(plu: String): ProductCacheEntity?

    @Query("SELECT * FROM product_cache WHERE parentId = :parentId ORDER BY variantSort ASC, name ASC")
    suspend fun getVariants(parentId: String): List<ProductCacheEntity>

    /**
     * Rows missing from the list are kept. deleteAll must run first for a full refresh.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<ProductCacheEntity>)

    /**
     * Adds delta, so a negative delta (a sale) lowers stock. For example, 10 with delta -3 gives 7.
     * There is no floor at zero.
     */
    @Query("UPDATE product_cache SET currentStock = currentStock + :delta WHERE id = :productId")
    suspend fun adjustStock(productId: String, delta: Double)

    /**
     * Absolute set, unlike adjustStock, which works relative to the stored value.
     */
    @Query("UPDATE product_cache SET currentStock = :newStock WHERE id = :productId")
    suspend fun updateStock(productId: String, newStock: Double)

    /**
     * Matches a unit barcode inside unitsJson. Returns at most one row, even when several share a
     * unit barcode.
     */
    @Query("SELECT * FROM product_cache WHERE unitsJson LIKE '%\"barcode\":\"' || :barcode || '\"%' LIMIT 1")
    suspend fun findByUnitBarcode(barcode: String): ProductCacheEntity?

    @Query("DELETE FROM product_cache WHERE id = :productId")
    suspend fun deleteById(productId: String)

    @Query("DELETE FROM product_cache")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM product_cache")
    suspend fun getProductCount(): Int
}
