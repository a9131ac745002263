/*
 * Declares the Room database over six tables at schema version 1 and hands out one shared instance
 * through getDatabase.
 */
package com.galdavio.pos.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galdavio.pos.data.local.dao.CartTabDao
import com.galdavio.pos.data.local.dao.InvoiceDao
import com.galdavio.pos.data.local.dao.PartyCacheDao
import com.galdavio.pos.data.local.dao.ProductCacheDao
import com.galdavio.pos.data.local.dao.ShiftDao
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** The local cache (catalogue, parties, invoices), the open bill tabs and the active shift. */
@Database(
    entities = [
        ProductCacheEntity::class, PartyCacheEntity::class, CartTabEntity::class,
        CartItemEntity::class, InvoiceEntity::class, ActiveShiftEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class PosDatabase : RoomDatabase() {
    abstract fun cartTabDao(): CartTabDao
    abstract fun invoiceDao(): InvoiceDao
    abstract fun shiftDao(): ShiftDao
    abstract fun productCacheDao(): ProductCacheDao
    abstract fun partyCacheDao(): PartyCacheDao

    companion object {
        /**
         * Volatile, so a thread that reads this outside the lock sees the instance another thread
         * finished building.
         */
        @Volatile private var instance: PosDatabase? = null

        /** One database per process, opened on the application context. */
        fun getDatabase(context: Context): PosDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two first callers cannot each build a database.
                // The application context keeps an Activity from being held by the singleton. The
                // builder adds no migrations and no callbacks.
                instance ?: Room.databaseBuilder(context.applicationContext, PosDatabase::class.java, "galdavio_pos.db")
                    .build().also { instance = it }
            }
    }
}
