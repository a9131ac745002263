/*
 * Implements PartyCacheDao on a Room database, storing PartyCacheEntity objects as rows of the
 * parties table and reading them back. Bulk upserts and balance updates are suspend calls, each
 * wrapped in its own transaction. Reads take two forms. A Flow of all parties re-runs whenever the
 * parties table changes. One-shot suspend queries look up by id, search by text or count rows, and
 * release their query object when done. Every row goes through the same column-to-constructor
 * steps, and gstin, priceListId and customerTypeId are the only columns written and read with null
 * checks.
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

import com.galdavio.pos.data.local.entities.PartyCacheEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PartyCacheDao_Impl implements PartyCacheDao {
  // Database handle used for every statement, transaction and change notification in this class.
  private final RoomDatabase __db;

  // Reused by upsertAll for every batch, holding one prepared INSERT OR REPLACE statement.
  private final EntityInsertionAdapter<PartyCacheEntity> __insertionAdapterOfPartyCacheEntity;

  // Cached UPDATE for updatePartyBalance; each use acquires it and must release it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePartyBalance;

  // Only stores the database and builds the statement holders; nothing touches the database until
  // a method runs.
  public PartyCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPartyCacheEntity = new EntityInsertionAdapter<PartyCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE turns each insert into an upsert: a row that collides on a key or unique
        // column is deleted and replaced in full by the new values, so nothing is merged from the
        // old row.
        return "INSERT OR REPLACE INTO `parties` (`id`,`name`,`partyType`,`phone`,`gstin`,`stateCode`,`creditLimit`,`currentBalance`,`priceListId`,`discountPercent`,`customerTypeId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartyCacheEntity entity) {
        // Indexes are 1-based and follow the column list above; for example, 7 is creditLimit, 8
        // is currentBalance and 10 is discountPercent, all bound as REAL values.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getPartyType());
        statement.bindString(4, entity.getPhone());
        // gstin, priceListId and customerTypeId are bound as NULL when absent. name, partyType,
        // phone and stateCode go through bindString without a check, so they are expected to be
        // non-null.
        if (entity.getGstin() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getGstin());
        }
        statement.bindString(6, entity.getStateCode());
        statement.bindDouble(7, entity.getCreditLimit());
        statement.bindDouble(8, entity.getCurrentBalance());
        if (entity.getPriceListId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPriceListId());
        }
        statement.bindDouble(10, entity.getDiscountPercent());
        if (entity.getCustomerTypeId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCustomerTypeId());
        }
      }
    };
    this.__preparedStmtOfUpdatePartyBalance = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE parties SET currentBalance = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction, so either all parties are stored or, if one insert
  // throws, none are. Because of OR REPLACE, a party already cached is overwritten with the
  // incoming values, including its currentBalance.
  @Override
  public Object upsertAll(final List<PartyCacheEntity> parties, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPartyCacheEntity.insert(parties);
          // This mark must come before endTransaction to commit; without it endTransaction rolls
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets currentBalance to the given absolute value rather than adding to it: a balance of 500.0
  // with newBalance 750.0 leaves 750.0. An unknown partyId updates no row and does not throw.
  @Override
  public Object updatePartyBalance(final String partyId, final double newBalance, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePartyBalance.acquire();
        int _argIndex = 1;
        // newBalance fills the first placeholder (SET) and partyId the second (WHERE), matching
        // the order of the ? marks in the SQL.
        _stmt.bindDouble(_argIndex, newBalance);
        _argIndex = 2;
        _stmt.bindString(_argIndex, partyId);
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
          // Releasing in the outer finally puts the shared statement back even if the update or
          // the commit fails.
          __preparedStmtOfUpdatePartyBalance.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the full party list when collected and again after any change to the parties table made
  // through this database.
  @Override
  public Flow<List<PartyCacheEntity>> getAllPartiesFlow() {
    final String _sql = "SELECT * FROM parties ORDER BY name ASC";
    // Kept for every re-run of the Flow and released only in finalize() below, not after each
    // query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"parties"}, new Callable<List<PartyCacheEntity>>() {
      @Override
      @NonNull
      public List<PartyCacheEntity> call() throws Exception {
        // A new cursor is opened for each emission and closed in the finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved by column name once per run; a missing column throws rather than
          // misreading.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPartyType = CursorUtil.getColumnIndexOrThrow(_cursor, "partyType");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfGstin = CursorUtil.getColumnIndexOrThrow(_cursor, "gstin");
          final int _cursorIndexOfStateCode = CursorUtil.getColumnIndexOrThrow(_cursor, "stateCode");
          final int _cursorIndexOfCreditLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditLimit");
          final int _cursorIndexOfCurrentBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBalance");
          final int _cursorIndexOfPriceListId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceListId");
          final int _cursorIndexOfDiscountPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "discountPercent");
          final int _cursorIndexOfCustomerTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerTypeId");
          // Presized from the cursor count; a table with no rows gives an empty list.
          final List<PartyCacheEntity> _result = new ArrayList<PartyCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PartyCacheEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPartyType;
            _tmpPartyType = _cursor.getString(_cursorIndexOfPartyType);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpGstin;
            // These null checks keep NULL columns as null in the entity for the three optional
            // fields.
            if (_cursor.isNull(_cursorIndexOfGstin)) {
              _tmpGstin = null;
            } else {
              _tmpGstin = _cursor.getString(_cursorIndexOfGstin);
            }
            final String _tmpStateCode;
            _tmpStateCode = _cursor.getString(_cursorIndexOfStateCode);
            final double _tmpCreditLimit;
            _tmpCreditLimit = _cursor.getDouble(_cursorIndexOfCreditLimit);
            final double _tmpCurrentBalance;
            _tmpCurrentBalance = _cursor.getDouble(_cursorIndexOfCurrentBalance);
            final String _tmpPriceListId;
            if (_cursor.isNull(_cursorIndexOfPriceListId)) {
              _tmpPriceListId = null;
            } else {
              _tmpPriceListId = _cursor.getString(_cursorIndexOfPriceListId);
            }
            final double _tmpDiscountPercent;
            _tmpDiscountPercent = _cursor.getDouble(_cursorIndexOfDiscountPercent);
            final String _tmpCustomerTypeId;
            if (_cursor.isNull(_cursorIndexOfCustomerTypeId)) {
              _tmpCustomerTypeId = null;
            } else {
              _tmpCustomerTypeId = _cursor.getString(_cursorIndexOfCustomerTypeId);
            }
            // Arguments are positional and must match PartyCacheEntity's constructor order;
            // swapping two String or two double fields here would still compile.
            _item = new PartyCacheEntity(_tmpId,_tmpName,_tmpPartyType,_tmpPhone,_tmpGstin,_tmpStateCode,_tmpCreditLimit,_tmpCurrentBalance,_tmpPriceListId,_tmpDiscountPercent,_tmpCustomerTypeId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage-collected and returns the long-lived query to Room's
      // pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspends and returns the party with this id, or null if none is cached.
  @Override
  public Object getById(final String id, final Continuation<? super PartyCacheEntity> $completion) {
    final String _sql = "SELECT * FROM parties WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Ties the query to coroutine cancellation, so a cancelled caller stops the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PartyCacheEntity>() {
      @Override
      @Nullable
      public PartyCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPartyType = CursorUtil.getColumnIndexOrThrow(_cursor, "partyType");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfGstin = CursorUtil.getColumnIndexOrThrow(_cursor, "gstin");
          final int _cursorIndexOfStateCode = CursorUtil.getColumnIndexOrThrow(_cursor, "stateCode");
          final int _cursorIndexOfCreditLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditLimit");
          final int _cursorIndexOfCurrentBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBalance");
          final int _cursorIndexOfPriceListId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceListId");
          final int _cursorIndexOfDiscountPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "discountPercent");
          final int _cursorIndexOfCustomerTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerTypeId");
          final PartyCacheEntity _result;
          // Only the first row is mapped; the result is null when the cursor is empty.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPartyType;
            _tmpPartyType = _cursor.getString(_cursorIndexOfPartyType);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpGstin;
            if (_cursor.isNull(_cursorIndexOfGstin)) {
              _tmpGstin = null;
            } else {
              _tmpGstin = _cursor.getString(_cursorIndexOfGstin);
            }
            final String _tmpStateCode;
            _tmpStateCode = _cursor.getString(_cursorIndexOfStateCode);
            final double _tmpCreditLimit;
            _tmpCreditLimit = _cursor.getDouble(_cursorIndexOfCreditLimit);
            final double _tmpCurrentBalance;
            _tmpCurrentBalance = _cursor.getDouble(_cursorIndexOfCurrentBalance);
            final String _tmpPriceListId;
            if (_cursor.isNull(_cursorIndexOfPriceListId)) {
              _tmpPriceListId = null;
            } else {
              _tmpPriceListId = _cursor.getString(_cursorIndexOfPriceListId);
            }
            final double _tmpDiscountPercent;
            _tmpDiscountPercent = _cursor.getDouble(_cursorIndexOfDiscountPercent);
            final String _tmpCustomerTypeId;
            if (_cursor.isNull(_cursorIndexOfCustomerTypeId)) {
              _tmpCustomerTypeId = null;
            } else {
              _tmpCustomerTypeId = _cursor.getString(_cursorIndexOfCustomerTypeId);
            }
            _result = new PartyCacheEntity(_tmpId,_tmpName,_tmpPartyType,_tmpPhone,_tmpGstin,_tmpStateCode,_tmpCreditLimit,_tmpCurrentBalance,_tmpPriceListId,_tmpDiscountPercent,_tmpCustomerTypeId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot query, so it is released right after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Unlike searchInvoices, this is a one-shot suspend call: it returns the matches present at call
  // time and does not update when the table changes.
  @Override
  public Object searchParties(final String query, final Continuation<? super List<PartyCacheEntity>> $completion) {
    // Contains-match on name or phone: a query of "ab" matches a name such as "xaby" or any phone
    // containing "ab". % and _ inside the query act as LIKE wildcards, since no ESCAPE is set. A
    // NULL column never matches its LIKE test.
    final String _sql = "SELECT * FROM parties WHERE name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same search text is bound to both placeholders.
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PartyCacheEntity>>() {
      @Override
      @NonNull
      public List<PartyCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPartyType = CursorUtil.getColumnIndexOrThrow(_cursor, "partyType");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfGstin = CursorUtil.getColumnIndexOrThrow(_cursor, "gstin");
          final int _cursorIndexOfStateCode = CursorUtil.getColumnIndexOrThrow(_cursor, "stateCode");
          final int _cursorIndexOfCreditLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditLimit");
          final int _cursorIndexOfCurrentBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBalance");
          final int _cursorIndexOfPriceListId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceListId");
          final int _cursorIndexOfDiscountPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "discountPercent");
          final int _cursorIndexOfCustomerTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerTypeId");
          final List<PartyCacheEntity> _result = new ArrayList<PartyCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PartyCacheEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPartyType;
            _tmpPartyType = _cursor.getString(_cursorIndexOfPartyType);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpGstin;
            if (_cursor.isNull(_cursorIndexOfGstin)) {
              _tmpGstin = null;
            } else {
              _tmpGstin = _cursor.getString(_cursorIndexOfGstin);
            }
            final String _tmpStateCode;
            _tmpStateCode = _cursor.getString(_cursorIndexOfStateCode);
            final double _tmpCreditLimit;
            _tmpCreditLimit = _cursor.getDouble(_cursorIndexOfCreditLimit);
            final double _tmpCurrentBalance;
            _tmpCurrentBalance = _cursor.getDouble(_cursorIndexOfCurrentBalance);
            final String _tmpPriceListId;
            if (_cursor.isNull(_cursorIndexOfPriceListId)) {
              _tmpPriceListId = null;
            } else {
              _tmpPriceListId = _cursor.getString(_cursorIndexOfPriceListId);
            }
            final double _tmpDiscountPercent;
            _tmpDiscountPercent = _cursor.getDouble(_cursorIndexOfDiscountPercent);
            final String _tmpCustomerTypeId;
            if (_cursor.isNull(_cursorIndexOfCustomerTypeId)) {
              _tmpCustomerTypeId = null;
            } else {
              _tmpCustomerTypeId = _cursor.getString(_cursorIndexOfCustomerTypeId);
            }
            _item = new PartyCacheEntity(_tmpId,_tmpName,_tmpPartyType,_tmpPhone,_tmpGstin,_tmpStateCode,_tmpCreditLimit,_tmpCurrentBalance,_tmpPriceListId,_tmpDiscountPercent,_tmpCustomerTypeId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because this statement serves only this call.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspends and returns how many parties are cached.
  @Override
  public Object getPartyCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM parties";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 holds the COUNT(*) value. COUNT returns one row even for an empty table, so
            // an empty table reads as 0 here.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Falls back to 0 if the cursor has no row at all.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String or double, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
