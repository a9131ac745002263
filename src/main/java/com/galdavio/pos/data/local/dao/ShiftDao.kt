/*
 * Tracks shifts in active_shift. Both reads pick a row whose status is 'OPEN'. With LIMIT 1 and no
 * ORDER BY, only one open row is returned, and which one is not fixed.
 */
package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ShiftDao {

    @Query("SELECT * FROM active_shift WHERE status = 'OPEN' LIMIT 1")
    fun getActiveShiftFlow(): Flow<ActiveShiftEntity?>

    @Query("SELECT * FROM active_shift WHERE status = 'OPEN' LIMIT 1")
    suspend fun getActiveShift(): ActiveShiftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShift(shift: ActiveShiftEntity)

    @Update
    suspend fun updateShift(shift: ActiveShiftEntity)

    /**
     * Deletes every shift row, whatever its status.
     */
    @Query("DELETE FROM active_shift")
    suspend fun clearShifts()
}
