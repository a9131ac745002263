/*
 * Stores and reads the point-of-sale shift record held in the `active_shift` SQLite table through
 * Room, on behalf of the `ShiftDao` interface. Each write (insert, update, clear) runs as a
 * suspending call inside its own transaction, reusing a prepared adapter or statement built once
 * in the constructor. Reads look up the first row whose status is `'OPEN'`, either once
 * (`getActiveShift`) or as a `Flow` that re-queries whenever the table changes. Both read paths
 * map every column back into an `ActiveShiftEntity` the same way, turning a stored NULL expected
 * cash into a null field.
 */
package com.galdavio.pos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdavio.pos.data.local.entities.ActiveShiftEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Holds only the database handle and three reusable write helpers, so one instance can serve every
 * call for the lifetime of that database.
 */
@SuppressWarnings("unchecked")
public final class ShiftDao_Impl implements ShiftDao {
  /**
   * Database that every transaction, query and coroutine dispatch in this class goes through.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once and reused for every insert, so the SQL text is not rebuilt per call.
   */
  private final EntityInsertionAdapter<ActiveShiftEntity> __insertionAdapterOfActiveShiftEntity;

  /**
   * Reused for every update; binds thirteen parameters, the last being the id for the `WHERE`
   * clause.
   */
  private final EntityDeletionOrUpdateAdapter<ActiveShiftEntity> __updateAdapterOfActiveShiftEntity;

  /**
   * Shared delete statement that must be acquired before use and released afterwards so other
   * callers can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearShifts;

  /**
   * All adapters capture the same database passed here, so writes from every method land in the
   * same store.
   */
  public ShiftDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActiveShiftEntity = new EntityInsertionAdapter<ActiveShiftEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The twelve placeholders follow the column list order; `OR REPLACE` means a row
        // conflicting on a unique or primary key is replaced rather than causing an error.
        return "INSERT OR REPLACE INTO `active_shift` (`id`,`counterCode`,`cashierName`,`openingFloat`,`cashSales`,`upiSales`,`pettyExpenses`,`paymentsIn`,`cashRefunds`,`status`,`startTime`,`serverExpectedCash`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ActiveShiftEntity entity) {
        // Parameter indexes start at 1 and must match the column order in the insert query above;
        // swapping two would silently store values in the wrong columns.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCounterCode());
        statement.bindString(3, entity.getCashierName());
        statement.bindDouble(4, entity.getOpeningFloat());
        statement.bindDouble(5, entity.getCashSales());
        statement.bindDouble(6, entity.getUpiSales());
        statement.bindDouble(7, entity.getPettyExpenses());
        statement.bindDouble(8, entity.getPaymentsIn());
        statement.bindDouble(9, entity.getCashRefunds());
        statement.bindString(10, entity.getStatus());
        statement.bindLong(11, entity.getStartTime());
        // Expected cash is the only nullable column, so it needs an explicit NULL bind; the other
        // values are bound as non-null strings, doubles and a long.
        if (entity.getServerExpectedCash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getServerExpectedCash());
        }
      }
    };
    this.__updateAdapterOfActiveShiftEntity = new EntityDeletionOrUpdateAdapter<ActiveShiftEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `OR ABORT` makes a constraint violation fail the statement; a shift whose id matches no
        // row updates nothing and raises no error.
        return "UPDATE OR ABORT `active_shift` SET `id` = ?,`counterCode` = ?,`cashierName` = ?,`openingFloat` = ?,`cashSales` = ?,`upiSales` = ?,`pettyExpenses` = ?,`paymentsIn` = ?,`cashRefunds` = ?,`status` = ?,`startTime` = ?,`serverExpectedCash` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ActiveShiftEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCounterCode());
        statement.bindString(3, entity.getCashierName());
        statement.bindDouble(4, entity.getOpeningFloat());
        statement.bindDouble(5, entity.getCashSales());
        statement.bindDouble(6, entity.getUpiSales());
        statement.bindDouble(7, entity.getPettyExpenses());
        statement.bindDouble(8, entity.getPaymentsIn());
        statement.bindDouble(9, entity.getCashRefunds());
        statement.bindString(10, entity.getStatus());
        statement.bindLong(11, entity.getStartTime());
        if (entity.getServerExpectedCash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getServerExpectedCash());
        }
        // The id is bound twice, once as a value and once for the `WHERE` filter: a shift with id
        // "S1" sets `id = 'S1'` and matches `WHERE id = 'S1'`, so the row is rewritten in place.
        statement.bindString(13, entity.getId());
      }
    };
    this.__preparedStmtOfClearShifts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row regardless of status, open or not.
        final String _query = "DELETE FROM active_shift";
        return _query;
      }
    };
  }

  /**
   * Suspends the caller while the insert runs off the calling thread; the `true` flag asks Room to
   * run the block as a transaction.
   */
  @Override
  public Object insertShift(final ActiveShiftEntity shift,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // `setTransactionSuccessful` is reached only if the insert does not throw; otherwise
        // `endTransaction` in the `finally` rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfActiveShiftEntity.insert(shift);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Same transactional pattern as insert, but fails on a constraint conflict instead of replacing.
   */
  @Override
  public Object updateShift(final ActiveShiftEntity shift,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // `handle` runs the bound update for this one entity; its affected-row count is not
          // returned to the caller.
          __updateAdapterOfActiveShiftEntity.handle(shift);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Empties the table inside a transaction, so observers of `getActiveShiftFlow` then receive
   * null.
   */
  @Override
  public Object clearShifts(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The outer `try` exists so the statement is always released, even when the transaction or
        // delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearShifts.acquire();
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
          // Releasing happens after `endTransaction`, so the statement is handed back only once
          // the transaction has finished.
          __preparedStmtOfClearShifts.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * The returned `Flow` emits the current open shift, or null when none exists, and emits again
   * after writes to `active_shift`.
   */
  @Override
  public Flow<ActiveShiftEntity> getActiveShiftFlow() {
    // With no `ORDER BY`, if several rows are `'OPEN'` the row returned is whichever SQLite yields
    // first, not a defined one.
    final String _sql = "SELECT * FROM active_shift WHERE status = 'OPEN' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The `false` flag means no transaction wraps the read; the table-name array is what Room
    // watches to decide when to re-run the query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"active_shift"}, new Callable<ActiveShiftEntity>() {
      @Override
      @Nullable
      public ActiveShiftEntity call() throws Exception {
        // No cancellation signal is passed here, since cancelling the flow's collection is what
        // stops further queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, and the lookup throws if the table lacks one, so a
          // schema mismatch fails loudly instead of reading the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCounterCode = CursorUtil.getColumnIndexOrThrow(_cursor, "counterCode");
          final int _cursorIndexOfCashierName = CursorUtil.getColumnIndexOrThrow(_cursor, "cashierName");
          final int _cursorIndexOfOpeningFloat = CursorUtil.getColumnIndexOrThrow(_cursor, "openingFloat");
          final int _cursorIndexOfCashSales = CursorUtil.getColumnIndexOrThrow(_cursor, "cashSales");
          final int _cursorIndexOfUpiSales = CursorUtil.getColumnIndexOrThrow(_cursor, "upiSales");
          final int _cursorIndexOfPettyExpenses = CursorUtil.getColumnIndexOrThrow(_cursor, "pettyExpenses");
          final int _cursorIndexOfPaymentsIn = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentsIn");
          final int _cursorIndexOfCashRefunds = CursorUtil.getColumnIndexOrThrow(_cursor, "cashRefunds");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfServerExpectedCash = CursorUtil.getColumnIndexOrThrow(_cursor, "serverExpectedCash");
          final ActiveShiftEntity _result;
          // An empty result set, such as after `clearShifts` or when no row is open, skips the
          // mapping and yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCounterCode;
            _tmpCounterCode = _cursor.getString(_cursorIndexOfCounterCode);
            final String _tmpCashierName;
            _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName);
            final double _tmpOpeningFloat;
            _tmpOpeningFloat = _cursor.getDouble(_cursorIndexOfOpeningFloat);
            final double _tmpCashSales;
            _tmpCashSales = _cursor.getDouble(_cursorIndexOfCashSales);
            final double _tmpUpiSales;
            _tmpUpiSales = _cursor.getDouble(_cursorIndexOfUpiSales);
            final double _tmpPettyExpenses;
            _tmpPettyExpenses = _cursor.getDouble(_cursorIndexOfPettyExpenses);
            final double _tmpPaymentsIn;
            _tmpPaymentsIn = _cursor.getDouble(_cursorIndexOfPaymentsIn);
            final double _tmpCashRefunds;
            _tmpCashRefunds = _cursor.getDouble(_cursorIndexOfCashRefunds);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final Double _tmpServerExpectedCash;
            // Checking `isNull` first keeps a stored NULL as a null `Double` instead of reading it
            // as a number.
            if (_cursor.isNull(_cursorIndexOfServerExpectedCash)) {
              _tmpServerExpectedCash = null;
            } else {
              _tmpServerExpectedCash = _cursor.getDouble(_cursorIndexOfServerExpectedCash);
            }
            // Constructor argument order must match the entity's parameter order; the values are
            // positional, not named.
            _result = new ActiveShiftEntity(_tmpId,_tmpCounterCode,_tmpCashierName,_tmpOpeningFloat,_tmpCashSales,_tmpUpiSales,_tmpPettyExpenses,_tmpPaymentsIn,_tmpCashRefunds,_tmpStatus,_tmpStartTime,_tmpServerExpectedCash);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is reused for every re-run of the flow, so it cannot be released after
      // each query; it is released only when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * One-shot suspending read that returns the first open shift or null, without observing later
   * changes.
   */
  @Override
  public Object getActiveShift(final Continuation<? super ActiveShiftEntity> $completion) {
    final String _sql = "SELECT * FROM active_shift WHERE status = 'OPEN' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets Room abort the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ActiveShiftEntity>() {
      @Override
      @Nullable
      public ActiveShiftEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCounterCode = CursorUtil.getColumnIndexOrThrow(_cursor, "counterCode");
          final int _cursorIndexOfCashierName = CursorUtil.getColumnIndexOrThrow(_cursor, "cashierName");
          final int _cursorIndexOfOpeningFloat = CursorUtil.getColumnIndexOrThrow(_cursor, "openingFloat");
          final int _cursorIndexOfCashSales = CursorUtil.getColumnIndexOrThrow(_cursor, "cashSales");
          final int _cursorIndexOfUpiSales = CursorUtil.getColumnIndexOrThrow(_cursor, "upiSales");
          final int _cursorIndexOfPettyExpenses = CursorUtil.getColumnIndexOrThrow(_cursor, "pettyExpenses");
          final int _cursorIndexOfPaymentsIn = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentsIn");
          final int _cursorIndexOfCashRefunds = CursorUtil.getColumnIndexOrThrow(_cursor, "cashRefunds");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfServerExpectedCash = CursorUtil.getColumnIndexOrThrow(_cursor, "serverExpectedCash");
          final ActiveShiftEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCounterCode;
            _tmpCounterCode = _cursor.getString(_cursorIndexOfCounterCode);
            final String _tmpCashierName;
            _tmpCashierName = _cursor.getString(_cursorIndexOfCashierName);
            final double _tmpOpeningFloat;
            _tmpOpeningFloat = _cursor.getDouble(_cursorIndexOfOpeningFloat);
            final double _tmpCashSales;
            _tmpCashSales = _cursor.getDouble(_cursorIndexOfCashSales);
            final double _tmpUpiSales;
            _tmpUpiSales = _cursor.getDouble(_cursorIndexOfUpiSales);
            final double _tmpPettyExpenses;
            _tmpPettyExpenses = _cursor.getDouble(_cursorIndexOfPettyExpenses);
            final double _tmpPaymentsIn;
            _tmpPaymentsIn = _cursor.getDouble(_cursorIndexOfPaymentsIn);
            final double _tmpCashRefunds;
            _tmpCashRefunds = _cursor.getDouble(_cursorIndexOfCashRefunds);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final Double _tmpServerExpectedCash;
            if (_cursor.isNull(_cursorIndexOfServerExpectedCash)) {
              _tmpServerExpectedCash = null;
            } else {
              _tmpServerExpectedCash = _cursor.getDouble(_cursorIndexOfServerExpectedCash);
            }
            _result = new ActiveShiftEntity(_tmpId,_tmpCounterCode,_tmpCashierName,_tmpOpeningFloat,_tmpCashSales,_tmpUpiSales,_tmpPettyExpenses,_tmpPaymentsIn,_tmpCashRefunds,_tmpStatus,_tmpStartTime,_tmpServerExpectedCash);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because this query runs exactly once, unlike the flow version, which
          // holds its query for repeated use.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column is bound with built-in string, double and long
   * types, so no type converters are needed.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
