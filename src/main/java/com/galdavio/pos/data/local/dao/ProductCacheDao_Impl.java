/*
 * Implements the ProductCacheDao interface on top of a Room database that holds the product_cache
 * table, turning each DAO call into SQLite work. Writes take two routes. upsertAll hands whole
 * entities to an upsertion adapter that inserts each one or falls back to an update. Stock changes
 * and deletions use four single-purpose shared statements, each acquired, bound, run inside a
 * transaction and released. Reads bind a RoomSQLiteQuery, run it through CoroutinesRoom so the
 * caller can suspend, and map each cursor row column by column into a ProductCacheEntity.
 * getAllProductsFlow instead re-runs its query whenever Room reports that the table changed, and
 * every instance method works through the one RoomDatabase given to the constructor.
 */
package com.galdavio.pos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdavio.pos.data.local.entities.ProductCacheEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The final fields below are set once in the constructor and never reassigned. Every per-call
 * value, such as bound arguments, cursors and result lists, lives in locals or in the anonymous
 * callables, so the instance carries no state from one call to the next beyond the reusable
 * statement holders.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductCacheDao_Impl implements ProductCacheDao {
  // Supplies transactions, query execution and table-change tracking to every instance method. The
  // four shared statements and both adapters are built against this same database, so a statement
  // acquired from them is compiled on this database's connection and must not be used with another
  // one.
  private final RoomDatabase __db;

  // Pairs an insert adapter with an update adapter. Room's upsert runs the INSERT for each entity
  // and, when that fails with a unique or primary-key constraint conflict, runs the UPDATE for the
  // same entity instead. Only upsertAll uses this field.
  private final EntityUpsertionAdapter<ProductCacheEntity> __upsertionAdapterOfProductCacheEntity;

  // Holds one reusable compiled UPDATE that overwrites currentStock. acquire hands out the cached
  // statement when nothing else holds it and compiles a fresh one otherwise. Each use must
  // therefore end with release, or every later call falls back to compiling its own copy.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStock;

  // Uses the same acquire and release scheme as the overwrite statement, but its SQL adds a signed
  // amount to the stored stock instead of replacing it. It is the only write here whose result
  // depends on the value already in the row.
  private final SharedSQLiteStatement __preparedStmtOfAdjustStock;

  // This statement has no placeholders, so deleteAll only acquires, executes and releases it, with
  // nothing bound in between.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Takes one text argument, the product id, which deleteById binds at position 1 before the
  // transaction opens.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Stores the database and builds the statement holders and adapters, but compiles no SQL. Each
  // SharedSQLiteStatement compiles the text from its createQuery on first acquire, and the
  // adapters compile theirs on first use. Building this object therefore does not touch a
  // connection, and any SQL error only shows on the first call that needs that statement.
  public ProductCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // An anonymous subclass is the way SharedSQLiteStatement receives its SQL: the holder calls
    // createQuery when it first needs to compile, then keeps the compiled result for later
    // acquires.
    this.__preparedStmtOfUpdateStock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new stock and placeholder 2 is the product id. updateStock binds
        // them in that order, so reordering this SQL means reordering those binds too.
        final String _query = "UPDATE product_cache SET currentStock = ? WHERE id = ?";
        return _query;
      }
    };
    // This holder is the counterpart used by adjustStock. It keeps its own compiled copy, separate
    // from the overwrite statement, so a call to one never blocks or reuses the other.
    this.__preparedStmtOfAdjustStock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The arithmetic happens inside SQLite, so the read and the write are a single statement.
        // With a stored stock of 10 and a bound amount of -3, the row becomes 7 without the caller
        // ever reading 10. Nothing bounds the result: an amount of -15 on that row leaves -5.
        final String _query = "UPDATE product_cache SET currentStock = currentStock + ? WHERE id = ?";
        return _query;
      }
    };
    // The holder for the bulk delete follows the same pattern as the others. Because the SQL never
    // changes, one compiled copy serves every deleteAll call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every cached row goes, including variant rows whose parentId refers
        // to other rows.
        final String _query = "DELETE FROM product_cache";
        return _query;
      }
    };
    // Backs deleteById. Like the stock statements it has one placeholder that must be bound again
    // on every call, because a released statement keeps no guarantee about earlier bindings.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches only the id column. Rows whose parentId equals the deleted id are not touched
        // and stay in the table.
        final String _query = "DELETE FROM product_cache WHERE id = ?";
        return _query;
      }
    };
    // The insert half uses a plain INSERT with no conflict clause, so a row whose key already
    // exists raises a constraint error instead of being replaced. The upsertion wrapper treats
    // that error as the signal to run the update half for the same entity. Columns of an existing
    // row are therefore overwritten field by field rather than deleted and re-inserted.
    this.__upsertionAdapterOfProductCacheEntity = new EntityUpsertionAdapter<ProductCacheEntity>(new EntityInsertionAdapter<ProductCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists 36 columns and 36 placeholders. bind below fills positions 1 to 36 in exactly this
        // column order, so adding a column means extending this list, the placeholder list and the
        // bind calls together.
        return "INSERT INTO `product_cache` (`id`,`name`,`barcode`,`sku`,`hsnCode`,`uom`,`retailMrp`,`retailSellingPrice`,`wholesaleRate`,`wholesaleMinQty`,`taxRate`,`isTaxInclusive`,`isExempt`,`currentStock`,`categoryId`,`categoryName`,`purchasePrice`,`reorderLevel`,`reorderQty`,`imageUrl`,`unitsJson`,`pluCode`,`schedule`,`salt`,`manufacturer`,`trackInventory`,`showOnline`,`parentId`,`variantLabel`,`variantCount`,`modifiersJson`,`hasRecipe`,`variantSort`,`cessRate`,`cessPerUnit`,`sold30d`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Every text field except categoryId and parentId goes through bindString, which rejects
      // null. The entity must therefore carry non-null text, which may be empty, in all the other
      // text fields, or the insert throws before reaching SQLite.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductCacheEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getBarcode());
        statement.bindString(4, entity.getSku());
        statement.bindString(5, entity.getHsnCode());
        statement.bindString(6, entity.getUom());
        statement.bindDouble(7, entity.getRetailMrp());
        statement.bindDouble(8, entity.getRetailSellingPrice());
        statement.bindDouble(9, entity.getWholesaleRate());
        statement.bindDouble(10, entity.getWholesaleMinQty());
        statement.bindDouble(11, entity.getTaxRate());
        // SQLite has no boolean type, so each flag is stored as the integer 1 or 0. The readers
        // later in this class turn the integer back into a flag.
        final int _tmp = entity.isTaxInclusive() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.isExempt() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        statement.bindDouble(14, entity.getCurrentStock());
        // categoryId is one of the two text columns that may hold SQL NULL. A null value is
        // written as NULL rather than as an empty string, so a query testing categoryId = '' does
        // not find those rows.
        if (entity.getCategoryId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCategoryId());
        }
        statement.bindString(16, entity.getCategoryName());
        statement.bindDouble(17, entity.getPurchasePrice());
        statement.bindDouble(18, entity.getReorderLevel());
        statement.bindDouble(19, entity.getReorderQty());
        statement.bindString(20, entity.getImageUrl());
        statement.bindString(21, entity.getUnitsJson());
        statement.bindString(22, entity.getPluCode());
        statement.bindString(23, entity.getSchedule());
        statement.bindString(24, entity.getSalt());
        statement.bindString(25, entity.getManufacturer());
        // trackInventory, showOnline and hasRecipe follow the same 1-or-0 storage as the two tax
        // flags above. Any query filtering on them must compare against integers, not against the
        // words true or false.
        final int _tmp_2 = entity.getTrackInventory() ? 1 : 0;
        statement.bindLong(26, _tmp_2);
        final int _tmp_3 = entity.getShowOnline() ? 1 : 0;
        statement.bindLong(27, _tmp_3);
        // A null parentId is stored as NULL. getVariants selects with parentId = ?, and NULL never
        // equals anything in SQL, so rows written this way can never appear as variants of any
        // product.
        if (entity.getParentId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getParentId());
        }
        statement.bindString(29, entity.getVariantLabel());
        // variantCount, variantSort and sold30d come from int getters and are bound with bindLong.
        // The int widens without loss, and the readers use getInt to narrow the values back.
        statement.bindLong(30, entity.getVariantCount());
        statement.bindString(31, entity.getModifiersJson());
        final int _tmp_4 = entity.getHasRecipe() ? 1 : 0;
        statement.bindLong(32, _tmp_4);
        statement.bindLong(33, entity.getVariantSort());
        statement.bindDouble(34, entity.getCessRate());
        statement.bindDouble(35, entity.getCessPerUnit());
        statement.bindLong(36, entity.getSold30d());
      }
    }, new EntityDeletionOrUpdateAdapter<ProductCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column, including id itself, and then repeats id in the WHERE clause, for 37
        // placeholders in all. Writing id to its own value leaves the key unchanged, so the row
        // keeps its identity while every other field is replaced.
        return "UPDATE `product_cache` SET `id` = ?,`name` = ?,`barcode` = ?,`sku` = ?,`hsnCode` = ?,`uom` = ?,`retailMrp` = ?,`retailSellingPrice` = ?,`wholesaleRate` = ?,`wholesaleMinQty` = ?,`taxRate` = ?,`isTaxInclusive` = ?,`isExempt` = ?,`currentStock` = ?,`categoryId` = ?,`categoryName` = ?,`purchasePrice` = ?,`reorderLevel` = ?,`reorderQty` = ?,`imageUrl` = ?,`unitsJson` = ?,`pluCode` = ?,`schedule` = ?,`salt` = ?,`manufacturer` = ?,`trackInventory` = ?,`showOnline` = ?,`parentId` = ?,`variantLabel` = ?,`variantCount` = ?,`modifiersJson` = ?,`hasRecipe` = ?,`variantSort` = ?,`cessRate` = ?,`cessPerUnit` = ?,`sold30d` = ? WHERE `id` = ?";
      }

      // Positions 1 to 36 mirror the insert binding exactly, so an insert and a fallback update
      // write identical values. Only position 37, used by the WHERE clause, is extra.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductCacheEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getBarcode());
        statement.bindString(4, entity.getSku());
        statement.bindString(5, entity.getHsnCode());
        statement.bindString(6, entity.getUom());
        statement.bindDouble(7, entity.getRetailMrp());
        statement.bindDouble(8, entity.getRetailSellingPrice());
        statement.bindDouble(9, entity.getWholesaleRate());
        statement.bindDouble(10, entity.getWholesaleMinQty());
        statement.bindDouble(11, entity.getTaxRate());
        final int _tmp = entity.isTaxInclusive() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.isExempt() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        statement.bindDouble(14, entity.getCurrentStock());
        if (entity.getCategoryId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCategoryId());
        }
        statement.bindString(16, entity.getCategoryName());
        statement.bindDouble(17, entity.getPurchasePrice());
        statement.bindDouble(18, entity.getReorderLevel());
        statement.bindDouble(19, entity.getReorderQty());
        statement.bindString(20, entity.getImageUrl());
        statement.bindString(21, entity.getUnitsJson());
        statement.bindString(22, entity.getPluCode());
        statement.bindString(23, entity.getSchedule());
        statement.bindString(24, entity.getSalt());
        statement.bindString(25, entity.getManufacturer());
        final int _tmp_2 = entity.getTrackInventory() ? 1 : 0;
        statement.bindLong(26, _tmp_2);
        final int _tmp_3 = entity.getShowOnline() ? 1 : 0;
        statement.bindLong(27, _tmp_3);
        if (entity.getParentId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getParentId());
        }
        statement.bindString(29, entity.getVariantLabel());
        statement.bindLong(30, entity.getVariantCount());
        statement.bindString(31, entity.getModifiersJson());
        final int _tmp_4 = entity.getHasRecipe() ? 1 : 0;
        statement.bindLong(32, _tmp_4);
        statement.bindLong(33, entity.getVariantSort());
        statement.bindDouble(34, entity.getCessRate());
        statement.bindDouble(35, entity.getCessPerUnit());
        statement.bindLong(36, entity.getSold30d());
        // This is the second binding of the id, this time for the WHERE clause. If no row has this
        // id the UPDATE changes nothing and reports zero rows. Within upsert this case does not
        // arise, because the update runs only after the insert hit an existing key.
        statement.bindString(37, entity.getId());
      }
    });
  }

  // The Object return type and the Continuation parameter are how a Kotlin suspend function looks
  // from Java. The call either suspends or returns Unit once the batch has committed.
  // CoroutinesRoom.execute runs the callable with its transaction flag set, and the callable opens
  // its own transaction around the adapter so that the whole list lands or none of it does. If the
  // tenth entity throws, the first nine are rolled back.
  @Override
  public Object upsertAll(final List<ProductCacheEntity> products,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // beginTransaction sits before the try so that the finally block only ends a transaction
        // that actually started. If beginTransaction itself throws, there is nothing to end.
        __db.beginTransaction();
        try {
          // The adapter walks the list in order, inserting or updating each entity. An empty list
          // makes no statement calls, and the empty transaction still commits.
          __upsertionAdapterOfProductCacheEntity.upsert(products);
          // Marks the transaction for commit. It must be the last step inside the try, because any
          // exception before it leaves the mark unset and endTransaction then rolls everything
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Commits when the success mark was set and rolls back otherwise. A committed write to
          // product_cache also triggers Room's invalidation, which is what makes
          // getAllProductsFlow emit again.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the stored stock with an absolute value, for example 12.5 whatever was there
  // before. If two callers each read 10 and write back their own result, the later write wins and
  // the earlier one is lost; adjustStock avoids that by doing the sum in SQL. The statement is
  // bound before the transaction opens and released in the outer finally.
  @Override
  public Object updateStock(final String productId, final double newStock,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement, or a fresh one if another call still holds it. This
        // acquire is always paired with the release in the outer finally, whatever happens in
        // between.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStock.acquire();
        int _argIndex = 1;
        // Stock is a double, so fractional quantities such as 0.75 are stored as given, with no
        // rounding applied here.
        _stmt.bindDouble(_argIndex, newStock);
        _argIndex = 2;
        _stmt.bindString(_argIndex, productId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of changed rows, and that count is discarded.
            // An unknown product id therefore completes normally with nothing changed and no error
            // raised to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, so it runs after endTransaction and returns the
          // statement to its holder only once the database is done with it, including on the
          // exception path.
          __preparedStmtOfUpdateStock.release(_stmt);
        }
      }
    }, $completion);
  }

  // Shifts stock by a signed delta in one SQL statement: a sale of 2 units would pass -2, a
  // receipt of 5 would pass 5. Because SQLite adds to the current column value, two adjustments of
  // -2 and +5 on a stock of 10 always end at 13, whatever order they run in. Two updateStock calls
  // behave differently, since the later one simply overwrites the earlier.
  @Override
  public Object adjustStock(final String productId, final double delta,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAdjustStock.acquire();
        int _argIndex = 1;
        // Position 1 carries the delta. A delta of 0 still runs the statement, and SQLite counts
        // the matched row as changed even though its value stays the same.
        _stmt.bindDouble(_argIndex, delta);
        _argIndex = 2;
        _stmt.bindString(_argIndex, productId);
        try {
          __db.beginTransaction();
          try {
            // Stock is a double, so repeated fractional deltas accumulate binary rounding. Adding
            // 0.1 three times to 0 stores 0.30000000000000004, not 0.3.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAdjustStock.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the whole cache table inside a write transaction. Because getAllProductsFlow watches
  // this table, committing the delete makes that flow query again and emit an empty list.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No binding step is needed because the SQL has no placeholders, so the statement goes
        // straight into the transaction once it is acquired.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // On an already empty table the statement changes zero rows, and the call still
            // commits and returns Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes at most one row by id, using the same acquire, transaction and release sequence as the
  // stock methods. Deleting a parent leaves its variant rows in place, and they remain reachable
  // through getVariants with the old parent id.
  @Override
  public Object deleteById(final String productId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction starts. bindString rejects null, so the id must
        // be non-null text, and an unknown id simply deletes nothing.
        _stmt.bindString(_argIndex, productId);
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the first row whose barcode equals the argument, or null when none does. Unlike
  // findBySku and findByPlu, the SQL has no empty-string condition. An empty argument therefore
  // returns the first row stored with an empty barcode, if one exists.
  @Override
  public Object findByBarcode(final String barcode,
      final Continuation<? super ProductCacheEntity> $completion) {
    // LIMIT 1 caps the result when several rows share a barcode, but there is no ORDER BY, so
    // which of those rows comes back is left to SQLite.
    final String _sql = "SELECT * FROM product_cache WHERE barcode = ? LIMIT 1";
    // Takes a query object from Room's pool with room for one argument. It is bound here on the
    // calling thread before the coroutine suspends, and goes back to the pool in the finally block
    // after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, barcode);
    // Handed to CoroutinesRoom.execute together with the read. The false flag in that call means
    // the read runs without wrapping it in a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        // The second argument is false, so the cursor returned by DBUtil.query is read directly
        // rather than copied first. It is closed in the finally block whether the mapping succeeds
        // or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read.
          // getColumnIndexOrThrow throws if the result lacks a named column, so a table missing
          // any of these 36 columns makes the read fail instead of returning a half-filled entity.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          // moveToFirst returns false on an empty result, and that branch is the only way this
          // method returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            // Prices are doubles, so a stored 19.99 reads back as the nearest binary double.
            // Summing several such values can show tiny differences in the last digits.
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            // The stored integer becomes a flag through != 0, so 1, 2 or -1 all read as true and
            // only 0 reads as false.
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            // Only the two nullable text columns get an isNull test. The other text columns are
            // read straight with getString, which matches the bind side, where only these two are
            // ever written as NULL.
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            // The constructor arguments follow the same 36-column order as the INSERT list.
            // Swapping two values of the same type here, such as retailMrp and retailSellingPrice,
            // would still compile but would quietly exchange the two prices, so this order has to
            // track the entity constructor exactly.
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed first to free its result window. The query object then goes back
          // to Room's pool, where a later query with the same number of arguments can reuse it.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one product by exact sku, returning null when nothing matches. The extra sku != ''
  // condition means an empty argument never matches, even if many rows are stored with an empty
  // sku. For example, findBySku("") returns null, while findBySku("A12") returns the first row
  // whose sku is A12.
  @Override
  public Object findBySku(final String sku,
      final Continuation<? super ProductCacheEntity> $completion) {
    // Both conditions test the same column. The second one keeps blank codes from acting as a
    // catch-all key shared by every product that lacks an sku.
    final String _sql = "SELECT * FROM product_cache WHERE sku = ? AND sku != '' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // bindString rejects null, so callers must pass a non-null sku. Passing an empty string is how
    // to get a guaranteed null result.
    _statement.bindString(_argIndex, sku);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          // LIMIT 1 means at most one row arrives, so a single moveToFirst takes the place of a
          // loop.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            // currentStock is read with getDouble. SQLite converts a whole-number value, so a
            // stored 4 comes back as 4.0 and a stored 2.5 as 2.5.
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches one product by id, or null when no row has that id. getProductById further down runs
  // the identical SQL with the same mapping, so the two methods return equal results for the same
  // id.
  @Override
  public Object getById(final String id,
      final Continuation<? super ProductCacheEntity> $completion) {
    // Compares against the id column, the same column the update adapter uses in its WHERE clause.
    // A row written for that id by a committed upsertAll is the row found here.
    final String _sql = "SELECT * FROM product_cache WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            // currentStock here holds whatever the last committed updateStock or adjustStock call
            // left in the row, since both write this column directly.
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              // A non-null parentId links the row to another product's id, and getVariants selects
              // rows by exactly this value. The mapper passes the text through unchanged.
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a product whose unitsJson text contains the pair "barcode":"<value>", so a barcode
  // stored inside the serialized unit list resolves to its product. The match is on text, not
  // parsed JSON. It succeeds only when the stored text has no spaces around the colon and the
  // value is written as a quoted string.
  @Override
  public Object findByUnitBarcode(final String barcode,
      final Continuation<? super ProductCacheEntity> $completion) {
    // The pattern is assembled in SQL by concatenation. With barcode 8901 the pattern is
    // %"barcode":"8901"%, which matches the text {"barcode":"8901"} but not {"barcode": "8901"}.
    // The closing quote is part of the pattern, so an argument of 890 does not match 8901. LIKE
    // treats % and _ in the argument as wildcards, and for ASCII letters it ignores case.
    final String _sql = "SELECT * FROM product_cache WHERE unitsJson LIKE '%\"barcode\":\"' || ? || '\"%' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // There is a single placeholder even though the value sits between two literals. The ||
    // operators join the literals and the bound value after binding.
    _statement.bindString(_argIndex, barcode);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          // The first matching row wins. If two products list the same unit barcode, which one is
          // returned is not fixed by the SQL, because there is no ORDER BY.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            // unitsJson is returned as the raw stored string, which is the same text the LIKE
            // pattern searched.
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Exact lookup by pluCode, returning null when nothing matches. The blank condition works as in
  // findBySku: findByPlu("") always returns null, so a row with an empty pluCode is never picked
  // by this method.
  @Override
  public Object findByPlu(final String plu,
      final Continuation<? super ProductCacheEntity> $completion) {
    final String _sql = "SELECT * FROM product_cache WHERE pluCode = ? AND pluCode != '' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound as text, just as the insert side binds pluCode, so both sides of the
    // comparison arrive as strings.
    _statement.bindString(_argIndex, plu);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            // trackInventory, showOnline and hasRecipe are decoded with the same non-zero rule as
            // the tax flags, so a row written by this class reads back with the flags it was
            // given.
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Free-text search over four columns that returns at most 50 products. A row is included if the
  // query appears anywhere in its name, sku, barcode or salt; for ASCII letters LIKE ignores case,
  // so "para" finds a name such as "Paracetamol". There is no ORDER BY, so when more than 50 rows
  // match, which ones come back and in what order is up to SQLite.
  @Override
  public Object searchProducts(final String query,
      final Continuation<? super List<ProductCacheEntity>> $completion) {
    // Each OR branch wraps the argument in % on both sides. An empty query gives the pattern %%,
    // which matches every non-null value, so the method then returns the first 50 rows of the
    // table. % and _ typed by the user act as wildcards.
    final String _sql = "SELECT * FROM product_cache WHERE name LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%' OR barcode LIKE '%' || ? || '%' OR salt LIKE '%' || ? || '%' LIMIT 50";
    // The pool slot is sized for four arguments because the same text fills all four placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Position 1 feeds the name test, position 2 the sku, position 3 the barcode and position 4
    // the salt, following the order of the OR branches.
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    _argIndex = 4;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProductCacheEntity>>() {
      @Override
      @NonNull
      public List<ProductCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          // getCount sizes the list up front. It also makes the cursor count every result row,
          // which is at most 50 here.
          final List<ProductCacheEntity> _result = new ArrayList<ProductCacheEntity>(_cursor.getCount());
          // moveToNext starts from before the first row. An empty result skips the loop and
          // returns an empty list, never null.
          while (_cursor.moveToNext()) {
            final ProductCacheEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _item = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
            // Rows are appended in cursor order. A row appears once no matter how many of its four
            // columns match, so no de-duplication is needed.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every product whose parentId equals the given id, sorted by variantSort and then by name
  // when two values tie. For variantSort values 2, 1 and 1 with names M, S and L, the order is
  // L(1), S(1), M(2). An id with no variants returns an empty list.
  @Override
  public Object getVariants(final String parentId,
      final Continuation<? super List<ProductCacheEntity>> $completion) {
    // There is no LIMIT, so all variants of the parent are loaded and mapped in one pass.
    final String _sql = "SELECT * FROM product_cache WHERE parentId = ? ORDER BY variantSort ASC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProductCacheEntity>>() {
      @Override
      @NonNull
      public List<ProductCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final List<ProductCacheEntity> _result = new ArrayList<ProductCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductCacheEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            // For rows found here parentId is never NULL, since the WHERE clause matched it
            // against the argument. The general isNull test still runs because the mapping is the
            // same as in the other readers.
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _item = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a cold Flow of every product sorted by name; nothing runs until the flow is collected.
  // Room's invalidation tracking watches the table named below. After any committed write to it,
  // such as upsertAll, adjustStock or deleteAll, the callable runs again and a fresh list is
  // emitted.
  @Override
  public Flow<List<ProductCacheEntity>> getAllProductsFlow() {
    // The whole table is read on every emission with no limit, so each single stock change re-maps
    // every row.
    final String _sql = "SELECT * FROM product_cache ORDER BY name ASC";
    // The query takes zero arguments, so nothing is bound. Unlike the suspend reads, this query
    // object outlives a single run: it is reused on each re-query and handed back only in
    // finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means each run happens outside a transaction. The string array lists the tables whose
    // changes trigger a re-run, so a query that also read other tables would need them listed here
    // as well.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"product_cache"}, new Callable<List<ProductCacheEntity>>() {
      @Override
      @NonNull
      public List<ProductCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final List<ProductCacheEntity> _result = new ArrayList<ProductCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductCacheEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            _item = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. Releasing the query object here would leave
          // the next emission nothing to run, since that emission reuses it.
          _cursor.close();
        }
      }

      // finalize runs when the garbage collector reclaims the callable, once the flow can no
      // longer query again. Only then does the query object go back to the pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the number of cached product rows as an Integer, counting parents and variants alike.
  @Override
  public Object getProductCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM product_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so an empty table reads 0 from that row. The else
          // branch returning 0 covers only a cursor with no row at all.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Index 0 is used directly because the result has a single unnamed column, so there is
            // no name to look up.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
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

  // Same SQL and mapping as getById: null for an unknown id, otherwise the single matching row.
  @Override
  public Object getProductById(final String productId,
      final Continuation<? super ProductCacheEntity> $completion) {
    final String _sql = "SELECT * FROM product_cache WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, productId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProductCacheEntity>() {
      @Override
      @Nullable
      public ProductCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfRetailMrp = CursorUtil.getColumnIndexOrThrow(_cursor, "retailMrp");
          final int _cursorIndexOfRetailSellingPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "retailSellingPrice");
          final int _cursorIndexOfWholesaleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleRate");
          final int _cursorIndexOfWholesaleMinQty = CursorUtil.getColumnIndexOrThrow(_cursor, "wholesaleMinQty");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfIsExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "isExempt");
          final int _cursorIndexOfCurrentStock = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStock");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfPurchasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasePrice");
          final int _cursorIndexOfReorderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderLevel");
          final int _cursorIndexOfReorderQty = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderQty");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfUnitsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsJson");
          final int _cursorIndexOfPluCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pluCode");
          final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfTrackInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "trackInventory");
          final int _cursorIndexOfShowOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnline");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfVariantLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "variantLabel");
          final int _cursorIndexOfVariantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "variantCount");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfHasRecipe = CursorUtil.getColumnIndexOrThrow(_cursor, "hasRecipe");
          final int _cursorIndexOfVariantSort = CursorUtil.getColumnIndexOrThrow(_cursor, "variantSort");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          final int _cursorIndexOfSold30d = CursorUtil.getColumnIndexOrThrow(_cursor, "sold30d");
          final ProductCacheEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpRetailMrp;
            _tmpRetailMrp = _cursor.getDouble(_cursorIndexOfRetailMrp);
            final double _tmpRetailSellingPrice;
            _tmpRetailSellingPrice = _cursor.getDouble(_cursorIndexOfRetailSellingPrice);
            final double _tmpWholesaleRate;
            _tmpWholesaleRate = _cursor.getDouble(_cursorIndexOfWholesaleRate);
            final double _tmpWholesaleMinQty;
            _tmpWholesaleMinQty = _cursor.getDouble(_cursorIndexOfWholesaleMinQty);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            _tmpIsTaxInclusive = _tmp != 0;
            final boolean _tmpIsExempt;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExempt);
            _tmpIsExempt = _tmp_1 != 0;
            final double _tmpCurrentStock;
            _tmpCurrentStock = _cursor.getDouble(_cursorIndexOfCurrentStock);
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final double _tmpPurchasePrice;
            _tmpPurchasePrice = _cursor.getDouble(_cursorIndexOfPurchasePrice);
            final double _tmpReorderLevel;
            _tmpReorderLevel = _cursor.getDouble(_cursorIndexOfReorderLevel);
            final double _tmpReorderQty;
            _tmpReorderQty = _cursor.getDouble(_cursorIndexOfReorderQty);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpUnitsJson;
            _tmpUnitsJson = _cursor.getString(_cursorIndexOfUnitsJson);
            final String _tmpPluCode;
            _tmpPluCode = _cursor.getString(_cursorIndexOfPluCode);
            final String _tmpSchedule;
            _tmpSchedule = _cursor.getString(_cursorIndexOfSchedule);
            final String _tmpSalt;
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            final String _tmpManufacturer;
            _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            final boolean _tmpTrackInventory;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTrackInventory);
            _tmpTrackInventory = _tmp_2 != 0;
            final boolean _tmpShowOnline;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowOnline);
            _tmpShowOnline = _tmp_3 != 0;
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpVariantLabel;
            _tmpVariantLabel = _cursor.getString(_cursorIndexOfVariantLabel);
            final int _tmpVariantCount;
            _tmpVariantCount = _cursor.getInt(_cursorIndexOfVariantCount);
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final boolean _tmpHasRecipe;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasRecipe);
            _tmpHasRecipe = _tmp_4 != 0;
            final int _tmpVariantSort;
            _tmpVariantSort = _cursor.getInt(_cursorIndexOfVariantSort);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            final int _tmpSold30d;
            _tmpSold30d = _cursor.getInt(_cursorIndexOfSold30d);
            // This uses the same 36-argument order as every other mapper in the class. A column
            // added to the table must be added to all nine row mappers and to both bind methods.
            _result = new ProductCacheEntity(_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpHsnCode,_tmpUom,_tmpRetailMrp,_tmpRetailSellingPrice,_tmpWholesaleRate,_tmpWholesaleMinQty,_tmpTaxRate,_tmpIsTaxInclusive,_tmpIsExempt,_tmpCurrentStock,_tmpCategoryId,_tmpCategoryName,_tmpPurchasePrice,_tmpReorderLevel,_tmpReorderQty,_tmpImageUrl,_tmpUnitsJson,_tmpPluCode,_tmpSchedule,_tmpSalt,_tmpManufacturer,_tmpTrackInventory,_tmpShowOnline,_tmpParentId,_tmpVariantLabel,_tmpVariantCount,_tmpModifiersJson,_tmpHasRecipe,_tmpVariantSort,_tmpCessRate,_tmpCessPerUnit,_tmpSold30d);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a String, double, int or boolean that the
  // bind and read code above converts directly, so no type converter classes are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
