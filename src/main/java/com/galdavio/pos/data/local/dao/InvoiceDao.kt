/*
 * Room data access for the invoices table. List reads come back as flows, newest invoiceDate
 * first. Inserts replace any row that has the same key.
 */
package com.galdavio.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galdavio.pos.data.local.entities.InvoiceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface InvoiceDao {

    @Query("SELECT * FROM invoices ORDER BY invoiceDate DESC")
    fun observeAllInvoices(): Flow<List<InvoiceEntity>>

    @Query("SELECT * FROM invoices WHERE id = :id")
    suspend fun getInvoiceById(id: String): InvoiceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoice(invoice: InvoiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: List<InvoiceEntity>)

    /**
     * Sets the status by id. An unknown id updates no row.
     */
    @Query("UPDATE invoices SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)

    /**
     * Substring match on invoiceNumber or partyName, in which % and _ in the query act as
     * wildcards. An empty query matches each row where either column is not null.
     */
    @Query("SELECT * FROM invoices WHERE invoiceNumber LIKE '%' || :query || '%' OR partyName LIKE '%' || :query || '%' ORDER BY invoiceDate DESC")
    fun searchInvoices(query: String): Flow<List<InvoiceEntity>>
}
