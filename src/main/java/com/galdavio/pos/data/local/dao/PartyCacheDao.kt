/*
 * Local cache of parties. It is filled in bulk by upsertAll, which replaces rows that have the
 * same key, and it is read sorted by name, either as a flow or as one-off lookups.
 */
package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PartyCacheDao {

    @Query("SELECT * FROM parties ORDER BY name ASC")
    fun getAllPartiesFlow(): Flow<List<PartyCacheEntity>>

    /**
     * Returns null when no party has this id.
     */
    @Query("SELECT * FROM parties WHERE id = :id")
    suspend fun getById(id: String): PartyCacheEntity?

    @Query("""
        SELECT * FROM parties
        WHERE name  LIKE '%' || :query || '%'
           OR phone LIKE '%' || :query || '%'
        ORDER BY name ASC
    """)
    /**
     * Substring match on name or phone. Percent and underscore in the query act as LIKE
     * wildcards.
     */
    suspend fun searchParties(query: String): List<PartyCacheEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(parties: List<PartyCacheEntity>)

    /**
     * Writes an absolute balance, not a delta. An unknown id changes no row.
     */
    @Query("UPDATE parties SET currentBalance = :newBalance WHERE id = :partyId")
    suspend fun updatePartyBalance(partyId: String, newBalance: Double)

    /**
     * Counts every cached party. A result of zero means the cache is empty.
     */
    @Query("SELECT COUNT(*) FROM parties")
    suspend fun getPartyCount(): Int
}
