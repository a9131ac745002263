/*
 * Implements InvoiceDao on a Room database, turning InvoiceEntity objects into rows of the
 * invoices table and back. Writes are suspend calls through CoroutinesRoom.execute: a single
 * insert, a batch insert and a status update. Each write runs in its own transaction, so a failure
 * rolls back that whole call. Reads come in two forms. One-shot suspend lookups release their
 * query after one run, while Flows re-run their query whenever the invoices table changes and keep
 * it until their callable is finalized. Every read uses the same column-to-constructor mapping,
 * and partyName is the only column read or written with a null check.
 */
package com.galdavio.pos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdavio.pos.data.local.entities.InvoiceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InvoiceDao_Impl implements InvoiceDao {
  // Database handle shared by every method; all statements, transactions and change tracking go
  // through it.
  private final RoomDatabase __db;

  // Built once here and used by both insertInvoice and insertInvoices, so one prepared INSERT OR
  // REPLACE statement is reused across calls.
  private final EntityInsertionAdapter<InvoiceEntity> __insertionAdapterOfInvoiceEntity;

  // Cached UPDATE statement for updateStatus; each use must acquire it, bind it and release it so
  // later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Only stores the database and builds the two statement holders; no SQL runs until a DAO method
  // is called.
  public InvoiceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInvoiceEntity = new EntityInsertionAdapter<InvoiceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an insert that collides on a key or unique column deletes the old row
        // and writes this one, so re-inserting an invoice overwrites it instead of failing. bind()
        // fills the eleven placeholders in this column order.
        return "INSERT OR REPLACE INTO `invoices` (`id`,`invoiceNumber`,`invoiceDate`,`docType`,`partyName`,`paymentStatus`,`status`,`grandTotal`,`itemsSummary`,`rawJson`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InvoiceEntity entity) {
        // Placeholder indexes are 1-based and must follow the column list in createQuery. For
        // example, index 5 is partyName and index 8 is grandTotal, which is bound as a REAL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getInvoiceNumber());
        statement.bindString(3, entity.getInvoiceDate());
        statement.bindString(4, entity.getDocType());
        // partyName alone is bound as NULL when absent; every other string getter goes straight to
        // bindString, so those values are expected to be non-null.
        if (entity.getPartyName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPartyName());
        }
        statement.bindString(6, entity.getPaymentStatus());
        statement.bindString(7, entity.getStatus());
        statement.bindDouble(8, entity.getGrandTotal());
        statement.bindString(9, entity.getItemsSummary());
        statement.bindString(10, entity.getRawJson());
        // createdAt is stored as an INTEGER through bindLong and read back with getLong.
        statement.bindLong(11, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE invoices SET status = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the row is written; the Object return type holds either the coroutine-suspended
  // marker or Unit, as for any suspend function called from Java.
  @Override
  public Object insertInvoice(final InvoiceEntity invoice, final Continuation<? super Unit> $completion) {
    // true sends the callable to the database's transaction executor; the transaction itself is
    // opened inside call().
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInvoiceEntity.insert(invoice);
          // Marking success before endTransaction is what commits; if insert throws, this line is
          // skipped and endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertInvoices(final List<InvoiceEntity> invoices, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Every row of the list is written in one transaction, so either all invoices are stored
          // or, if any insert throws, none are. An empty list opens and commits a transaction with
          // nothing in it.
          __insertionAdapterOfInvoiceEntity.insert(invoices);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites only the status column of the row whose id matches; an id with no row updates
  // nothing and raises no error.
  @Override
  public Object updateStatus(final String id, final String status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        // status fills the first placeholder (SET) and id the second (WHERE); swapping them would
        // match rows by the status text.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally returns the shared statement even when the update or
          // the commit throws, so the next updateStatus can acquire it.
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // The returned Flow runs the query when collected and again whenever the invoices table is
  // changed through this database, emitting a fresh list each time.
  @Override
  public Flow<List<InvoiceEntity>> observeAllInvoices() {
    // DESC puts the greatest invoiceDate value first; the column is compared as it is stored, not
    // parsed as a date.
    final String _sql = "SELECT * FROM invoices ORDER BY invoiceDate DESC";
    // Acquired once for the life of the Flow and reused by every re-run. For that reason it is
    // released in finalize() below, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"invoices"}, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        // Each emission opens a new cursor and closes it in the finally, so no cursor outlives one
        // run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run; a missing column throws instead
          // of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
          final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
          final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
          final int _cursorIndexOfPaymentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentStatus");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfGrandTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "grandTotal");
          final int _cursorIndexOfItemsSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsSummary");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Presized from the row count; an empty table yields an empty list, never null.
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final String _tmpInvoiceDate;
            _tmpInvoiceDate = _cursor.getString(_cursorIndexOfInvoiceDate);
            final String _tmpDocType;
            _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
            final String _tmpPartyName;
            // This null check keeps a NULL partyName as null in the entity.
            if (_cursor.isNull(_cursorIndexOfPartyName)) {
              _tmpPartyName = null;
            } else {
              _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
            }
            final String _tmpPaymentStatus;
            _tmpPaymentStatus = _cursor.getString(_cursorIndexOfPaymentStatus);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final double _tmpGrandTotal;
            _tmpGrandTotal = _cursor.getDouble(_cursorIndexOfGrandTotal);
            final String _tmpItemsSummary;
            _tmpItemsSummary = _cursor.getString(_cursorIndexOfItemsSummary);
            final String _tmpRawJson;
            _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments are positional and must match InvoiceEntity's constructor order; swapping
            // two String fields here would still compile and silently misassign them.
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDate,_tmpDocType,_tmpPartyName,_tmpPaymentStatus,_tmpStatus,_tmpGrandTotal,_tmpItemsSummary,_tmpRawJson,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage-collected after the Flow is no longer referenced, and
      // returns the long-lived query to Room's shared pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup that suspends and returns the matching invoice, or null when no row has this
  // id.
  @Override
  public Object getInvoiceById(final String id, final Continuation<? super InvoiceEntity> $completion) {
    final String _sql = "SELECT * FROM invoices WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Ties the query to the calling coroutine, so cancelling the caller can cancel the running
    // read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InvoiceEntity>() {
      @Override
      @Nullable
      public InvoiceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
          final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
          final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
          final int _cursorIndexOfPaymentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentStatus");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfGrandTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "grandTotal");
          final int _cursorIndexOfItemsSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsSummary");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final InvoiceEntity _result;
          // Only the first row is mapped; the result is null when the cursor is empty.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final String _tmpInvoiceDate;
            _tmpInvoiceDate = _cursor.getString(_cursorIndexOfInvoiceDate);
            final String _tmpDocType;
            _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
            final String _tmpPartyName;
            if (_cursor.isNull(_cursorIndexOfPartyName)) {
              _tmpPartyName = null;
            } else {
              _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
            }
            final String _tmpPaymentStatus;
            _tmpPaymentStatus = _cursor.getString(_cursorIndexOfPaymentStatus);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final double _tmpGrandTotal;
            _tmpGrandTotal = _cursor.getDouble(_cursorIndexOfGrandTotal);
            final String _tmpItemsSummary;
            _tmpItemsSummary = _cursor.getString(_cursorIndexOfItemsSummary);
            final String _tmpRawJson;
            _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new InvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDate,_tmpDocType,_tmpPartyName,_tmpPaymentStatus,_tmpStatus,_tmpGrandTotal,_tmpItemsSummary,_tmpRawJson,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow queries, this statement serves a single run, so it is released
          // together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // The search text is bound once, when the Flow is created. Table changes re-run the same search,
  // while a different search term needs a new call.
  @Override
  public Flow<List<InvoiceEntity>> searchInvoices(final String query) {
    // Contains-match on either field: a query of "12" matches an invoiceNumber such as "INV-0123".
    // A row whose partyName is NULL can still match through invoiceNumber, because LIKE on NULL is
    // not true. % and _ in the query act as wildcards, since no ESCAPE clause is given.
    final String _sql = "SELECT * FROM invoices WHERE invoiceNumber LIKE '%' || ? || '%' OR partyName LIKE '%' || ? || '%' ORDER BY invoiceDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same text fills both placeholders, one for each LIKE.
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"invoices"}, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
          final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
          final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
          final int _cursorIndexOfPaymentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentStatus");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfGrandTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "grandTotal");
          final int _cursorIndexOfItemsSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsSummary");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final String _tmpInvoiceDate;
            _tmpInvoiceDate = _cursor.getString(_cursorIndexOfInvoiceDate);
            final String _tmpDocType;
            _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
            final String _tmpPartyName;
            if (_cursor.isNull(_cursorIndexOfPartyName)) {
              _tmpPartyName = null;
            } else {
              _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
            }
            final String _tmpPaymentStatus;
            _tmpPaymentStatus = _cursor.getString(_cursorIndexOfPaymentStatus);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final double _tmpGrandTotal;
            _tmpGrandTotal = _cursor.getDouble(_cursorIndexOfGrandTotal);
            final String _tmpItemsSummary;
            _tmpItemsSummary = _cursor.getString(_cursorIndexOfItemsSummary);
            final String _tmpRawJson;
            _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDate,_tmpDocType,_tmpPartyName,_tmpPaymentStatus,_tmpStatus,_tmpGrandTotal,_tmpItemsSummary,_tmpRawJson,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only when the callable is finalized, for the same reason as in
      // observeAllInvoices.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every mapped column is a String, double or long handled
  // directly, so no type converter classes have to be supplied.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
