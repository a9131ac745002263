/*
 * Persists point-of-sale cart tabs and their line items in two SQLite tables, cart_tabs and
 * cart_items, and reads them back through the Room library. The constructor builds adapters and
 * statements once, and every suspend method below reuses them. Writes run inside a database
 * transaction, so a failure part way leaves the table unchanged. One row is keyed by tab id in
 * cart_tabs, and any number of rows in cart_items point at it through their tabId column.
 * getTabsWithItemsFlow joins the two in memory: it reads tabs first, then loads all their items in
 * one IN query and hands each tab its own list.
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
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdavio.pos.data.local.entities.CartItemEntity;
import com.galdavio.pos.data.local.entities.CartTabEntity;

import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The class holds no per-call state of its own. Every adapter and shared statement in the fields
 * below is built in the constructor and reused by each call, so their SQL is compiled once rather
 * than per operation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CartTabDao_Impl implements CartTabDao {
  // The database that every adapter, shared statement and query in this class is bound to. It is
  // also used to begin and end each write transaction.
  private final RoomDatabase __db;

  // Writes a whole CartTabEntity with INSERT OR REPLACE. Inserting a tab whose key already exists
  // therefore overwrites the stored row instead of failing.
  private final EntityInsertionAdapter<CartTabEntity> __insertionAdapterOfCartTabEntity;

  // Writes a whole CartItemEntity with INSERT OR REPLACE, the same overwrite-on-conflict behaviour
  // as the tab adapter above.
  private final EntityInsertionAdapter<CartItemEntity> __insertionAdapterOfCartItemEntity;

  // Deletes one cart_items row, matching only on the entity's id. The other fields of the passed
  // entity are ignored.
  private final EntityDeletionOrUpdateAdapter<CartItemEntity> __deletionAdapterOfCartItemEntity;

  // Rewrites every column of one cart_tabs row, locating it by id.
  private final EntityDeletionOrUpdateAdapter<CartTabEntity> __updateAdapterOfCartTabEntity;

  // Rewrites every column of one cart_items row, locating it by id.
  private final EntityDeletionOrUpdateAdapter<CartItemEntity> __updateAdapterOfCartItemEntity;

  // Reusable UPDATE that fills a tab's checkoutUuid only while it is still NULL. acquire and
  // release hand out the one compiled statement to each caller in turn.
  private final SharedSQLiteStatement __preparedStmtOfSetCheckoutUuid;

  // Reusable DELETE of a single tab row by id. It only touches cart_tabs.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTabById;

  // Reusable DELETE of every item belonging to one tab, matched on tabId.
  private final SharedSQLiteStatement __preparedStmtOfClearTabItems;

  // Only builds the statement objects; no SQL runs here. The statements are compiled lazily when
  // first acquired, so constructing the DAO is cheap.
  public CartTabDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCartTabEntity = new EntityInsertionAdapter<CartTabEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 14 placeholders are filled by position in bind below, so the column order here and
        // the bind indexes must change together.
        return "INSERT OR REPLACE INTO `cart_tabs` (`id`,`title`,`partyId`,`partyName`,`docType`,`isGst`,`patientName`,`patientAddress`,`doctorName`,`doctorRegNo`,`prescriptionRef`,`checkoutUuid`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CartTabEntity entity) {
        // Index 1 is id, and it is bound with no null check, as are title, docType and the patient
        // and doctor fields. Only partyId, partyName and checkoutUuid are treated as nullable.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        // A missing party is stored as SQL NULL, and the readers below turn NULL back into a null
        // partyId.
        if (entity.getPartyId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPartyId());
        }
        if (entity.getPartyName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPartyName());
        }
        statement.bindString(5, entity.getDocType());
        // SQLite has no boolean type, so isGst is stored as 1 for true and 0 for false. Readers
        // treat any non-zero value as true.
        final int _tmp = entity.isGst() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getPatientName());
        statement.bindString(8, entity.getPatientAddress());
        statement.bindString(9, entity.getDoctorName());
        statement.bindString(10, entity.getDoctorRegNo());
        statement.bindString(11, entity.getPrescriptionRef());
        // checkoutUuid starts out NULL, and setCheckoutUuid only writes it while it is still NULL.
        if (entity.getCheckoutUuid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCheckoutUuid());
        }
        // Both timestamps are stored as 64-bit integers. createdAt is also the sort key for
        // getTabsWithItemsFlow.
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getUpdatedAt());
      }
    };
    this.__insertionAdapterOfCartItemEntity = new EntityInsertionAdapter<CartItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // 23 placeholders, bound by position in bind below. The same column order is repeated in
        // the update adapter and in the fixed cursor indexes of the relation loader, so all three
        // must stay aligned.
        return "INSERT OR REPLACE INTO `cart_items` (`id`,`tabId`,`productId`,`productName`,`hsnCode`,`uom`,`quantity`,`unitPrice`,`discountAmount`,`taxRate`,`isTaxInclusive`,`batchId`,`batchLabel`,`unitId`,`unitName`,`unitFactor`,`offerDiscount`,`offerName`,`priceLocked`,`modifiersJson`,`modifierExtra`,`cessRate`,`cessPerUnit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CartItemEntity entity) {
        statement.bindString(1, entity.getId());
        // tabId links the item to its cart_tabs row. It is the key the relation loader groups
        // items by.
        statement.bindString(2, entity.getTabId());
        if (entity.getProductId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProductId());
        }
        statement.bindString(4, entity.getProductName());
        statement.bindString(5, entity.getHsnCode());
        statement.bindString(6, entity.getUom());
        // Quantities, prices, discounts, rates and factors are bound as REAL (double). Fractional
        // quantities such as 0.25 are kept as they are.
        statement.bindDouble(7, entity.getQuantity());
        statement.bindDouble(8, entity.getUnitPrice());
        statement.bindDouble(9, entity.getDiscountAmount());
        statement.bindDouble(10, entity.getTaxRate());
        final int _tmp = entity.isTaxInclusive() ? 1 : 0;
        statement.bindLong(11, _tmp);
        // batchId and unitId are the nullable references on an item. batchLabel and unitName
        // beside them are bound as plain strings.
        if (entity.getBatchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBatchId());
        }
        statement.bindString(13, entity.getBatchLabel());
        if (entity.getUnitId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUnitId());
        }
        statement.bindString(15, entity.getUnitName());
        statement.bindDouble(16, entity.getUnitFactor());
        statement.bindDouble(17, entity.getOfferDiscount());
        statement.bindString(18, entity.getOfferName());
        // priceLocked is stored as 1 or 0, just like isTaxInclusive at index 11.
        final int _tmp_1 = entity.getPriceLocked() ? 1 : 0;
        statement.bindLong(19, _tmp_1);
        statement.bindString(20, entity.getModifiersJson());
        statement.bindDouble(21, entity.getModifierExtra());
        statement.bindDouble(22, entity.getCessRate());
        statement.bindDouble(23, entity.getCessPerUnit());
      }
    };
    this.__deletionAdapterOfCartItemEntity = new EntityDeletionOrUpdateAdapter<CartItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on id alone. Deleting an item whose id is not in the table changes nothing and
        // raises no error.
        return "DELETE FROM `cart_items` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CartItemEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfCartTabEntity = new EntityDeletionOrUpdateAdapter<CartTabEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and roll back its changes. A
        // tab id that matches no row simply updates zero rows.
        return "UPDATE OR ABORT `cart_tabs` SET `id` = ?,`title` = ?,`partyId` = ?,`partyName` = ?,`docType` = ?,`isGst` = ?,`patientName` = ?,`patientAddress` = ?,`doctorName` = ?,`doctorRegNo` = ?,`prescriptionRef` = ?,`checkoutUuid` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CartTabEntity entity) {
        // The SET value at index 1 and the WHERE value at index 15 both come from getId. This
        // adapter therefore rewrites a row under its own id and cannot rename it.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        if (entity.getPartyId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPartyId());
        }
        if (entity.getPartyName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPartyName());
        }
        statement.bindString(5, entity.getDocType());
        final int _tmp = entity.isGst() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getPatientName());
        statement.bindString(8, entity.getPatientAddress());
        statement.bindString(9, entity.getDoctorName());
        statement.bindString(10, entity.getDoctorRegNo());
        statement.bindString(11, entity.getPrescriptionRef());
        if (entity.getCheckoutUuid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCheckoutUuid());
        }
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getUpdatedAt());
        // Binds the WHERE id = ? that selects which row gets the new values.
        statement.bindString(15, entity.getId());
      }
    };
    this.__updateAdapterOfCartItemEntity = new EntityDeletionOrUpdateAdapter<CartItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same column order as the insert adapter, plus the trailing WHERE id = ?. A missing id
        // updates nothing, and a constraint violation aborts.
        return "UPDATE OR ABORT `cart_items` SET `id` = ?,`tabId` = ?,`productId` = ?,`productName` = ?,`hsnCode` = ?,`uom` = ?,`quantity` = ?,`unitPrice` = ?,`discountAmount` = ?,`taxRate` = ?,`isTaxInclusive` = ?,`batchId` = ?,`batchLabel` = ?,`unitId` = ?,`unitName` = ?,`unitFactor` = ?,`offerDiscount` = ?,`offerName` = ?,`priceLocked` = ?,`modifiersJson` = ?,`modifierExtra` = ?,`cessRate` = ?,`cessPerUnit` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CartItemEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTabId());
        if (entity.getProductId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProductId());
        }
        statement.bindString(4, entity.getProductName());
        statement.bindString(5, entity.getHsnCode());
        statement.bindString(6, entity.getUom());
        statement.bindDouble(7, entity.getQuantity());
        statement.bindDouble(8, entity.getUnitPrice());
        statement.bindDouble(9, entity.getDiscountAmount());
        statement.bindDouble(10, entity.getTaxRate());
        final int _tmp = entity.isTaxInclusive() ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.getBatchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBatchId());
        }
        statement.bindString(13, entity.getBatchLabel());
        if (entity.getUnitId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUnitId());
        }
        statement.bindString(15, entity.getUnitName());
        statement.bindDouble(16, entity.getUnitFactor());
        statement.bindDouble(17, entity.getOfferDiscount());
        statement.bindString(18, entity.getOfferName());
        final int _tmp_1 = entity.getPriceLocked() ? 1 : 0;
        statement.bindLong(19, _tmp_1);
        statement.bindString(20, entity.getModifiersJson());
        statement.bindDouble(21, entity.getModifierExtra());
        statement.bindDouble(22, entity.getCessRate());
        statement.bindDouble(23, entity.getCessPerUnit());
        // Index 24 is the WHERE key. It again uses getId, so the item's id itself is never changed
        // here.
        statement.bindString(24, entity.getId());
      }
    };
    this.__preparedStmtOfSetCheckoutUuid = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The IS NULL guard makes the first stored UUID win. For example, set "u1" and then "u2"
        // on the same tab: the second update matches no row, and the tab keeps "u1". The caller
        // gets no count back, so to learn which value stuck it must read the tab again, for
        // instance with getTab.
        final String _query = "UPDATE cart_tabs SET checkoutUuid = ? WHERE id = ? AND checkoutUuid IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTabById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes the tab row only. Its cart_items rows are not removed by this statement, which
        // is what clearTabItems does.
        final String _query = "DELETE FROM cart_tabs WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTabItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes all of a tab's items in one statement. If the tab has no items, nothing is
        // deleted and no error follows.
        final String _query = "DELETE FROM cart_items WHERE tabId = ?";
        return _query;
      }
    };
  }

  // The Continuation parameter and Object return are how a Kotlin suspend function looks from
  // Java. Passing true to CoroutinesRoom.execute runs the callable within Room's transaction
  // handling for this database.
  @Override
  public Object insertTab(final CartTabEntity tab, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction means the insert either commits whole or not at all.
        // setTransactionSuccessful must come after the write, since endTransaction rolls back any
        // transaction not marked successful.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCartTabEntity.insert(tab);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs even when insert throws. In that case the transaction was never
          // marked successful, so the write is rolled back and the exception reaches the caller.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds an item, or overwrites the item with the same key, via the INSERT OR REPLACE adapter. The
  // write is wrapped in its own transaction.
  @Override
  public Object insertItem(final CartItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCartItemEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by the item's id alone, inside a transaction. The affected-row count from handle is
  // discarded.
  @Override
  public Object deleteItem(final CartItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfCartItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column of an existing tab by id. It does not insert: a tab that is not yet stored
  // stays absent.
  @Override
  public Object updateTabRow(final CartTabEntity tab, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCartTabEntity.handle(tab);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column of an existing item by id. Unlike insertItem, an id that is not yet stored
  // produces no row.
  @Override
  public Object updateItem(final CartItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCartItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the default body declared on CartTabDao, with this instance as its receiver. Whatever
  // that body does, it does through the methods of this class.
  @Override
  public Object updateTab(final CartTabEntity tab, final Continuation<? super Unit> $completion) {
    return CartTabDao.DefaultImpls.updateTab(CartTabDao_Impl.this, tab, $completion);
  }

  // Claims the checkout UUID for a tab once. It relies on the IS NULL guard in the shared
  // statement, so a tab that already has a UUID keeps it.
  @Override
  public Object setCheckoutUuid(final String tabId, final String checkoutUuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire returns the shared compiled statement. It must be matched by release in the
        // outer finally, even on failure, or the next caller has to compile a fresh copy.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetCheckoutUuid.acquire();
        int _argIndex = 1;
        // The UUID goes to placeholder 1 (the SET value) and the tab id to placeholder 2 (the
        // WHERE id). Swapping them would search for a tab whose id equals the UUID, and nothing
        // would change.
        _stmt.bindString(_argIndex, checkoutUuid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, tabId);
        try {
          // The transaction sits inside the try whose finally releases the statement. The
          // statement is therefore released after endTransaction, whether the update succeeded or
          // threw.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetCheckoutUuid.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs the single-row DELETE inside a transaction. An id that matches no tab is a silent no-op.
  @Override
  public Object deleteTabById(final String tabId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTabById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tabId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of deleted rows, which is ignored. The caller
            // cannot tell whether a tab was actually removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteTabById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every item whose tabId matches, in one transaction. The tab row itself is kept.
  @Override
  public Object clearTabItems(final String tabId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearTabItems.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tabId);
        try {
          __db.beginTransaction();
          try {
            // The affected count, which is zero when the tab had no items, is discarded here as
            // well.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearTabItems.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that re-runs the query and emits a fresh list whenever cart_items or cart_tabs
  // changes. The first argument true makes each run happen inside a transaction, so the tab read
  // and the item read see the same state.
  @Override
  public Flow<List<TabWithItems>> getTabsWithItemsFlow() {
    // Tabs are emitted oldest first by createdAt. Tabs with equal createdAt have no defined
    // relative order.
    final String _sql = "SELECT * FROM cart_tabs ORDER BY createdAt ASC";
    // This query object is acquired once per Flow and reused for every re-run. It is released only
    // in finalize below, not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Both table names are listed, so editing an item alone is enough to trigger a new emission
    // with updated item lists.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"cart_items", "cart_tabs"}, new Callable<List<TabWithItems>>() {
      @Override
      @NonNull
      public List<TabWithItems> call() throws Exception {
        // The transaction keeps the tab query and the item query in __fetchRelationship consistent
        // with each other. Without it, a write landing between the two reads could pair a tab with
        // a stale item list.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
            final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
            final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
            final int _cursorIndexOfIsGst = CursorUtil.getColumnIndexOrThrow(_cursor, "isGst");
            final int _cursorIndexOfPatientName = CursorUtil.getColumnIndexOrThrow(_cursor, "patientName");
            final int _cursorIndexOfPatientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "patientAddress");
            final int _cursorIndexOfDoctorName = CursorUtil.getColumnIndexOrThrow(_cursor, "doctorName");
            final int _cursorIndexOfDoctorRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "doctorRegNo");
            final int _cursorIndexOfPrescriptionRef = CursorUtil.getColumnIndexOrThrow(_cursor, "prescriptionRef");
            final int _cursorIndexOfCheckoutUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "checkoutUuid");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            // Maps each tab id to the list that will hold its items. Its key set is exactly the
            // set of ids used in the IN query.
            final HashMap<String, ArrayList<CartItemEntity>> _collectionItems = new HashMap<String, ArrayList<CartItemEntity>>();
            // First pass over the tabs: it only records ids. Each tab gets an empty list up front,
            // so a tab with no items later receives an empty list rather than null.
            while (_cursor.moveToNext()) {
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfId);
              // The containsKey check keeps an existing list if an id were to appear twice. Both
              // rows would then share one list.
              if (!_collectionItems.containsKey(_tmpKey)) {
                _collectionItems.put(_tmpKey, new ArrayList<CartItemEntity>());
              }
            }
            // Rewinds to before the first row, so the second moveToNext loop starts again at row
            // 0. Without this the loop below would see no rows and emit an empty list.
            _cursor.moveToPosition(-1);
            // Fills the lists in _collectionItems in place. For example, tabs A and B with item
            // rows (A, x) and (A, y) give A → [x, y] and B → [].
            __fetchRelationshipcartItemsAscomGaldavioPosDataLocalEntitiesCartItemEntity(_collectionItems);
            // Presized to the number of tab rows, since each row produces exactly one
            // TabWithItems.
            final List<TabWithItems> _result = new ArrayList<TabWithItems>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final TabWithItems _item;
              final CartTabEntity _tmpTab;
              final String _tmpId;
              _tmpId = _cursor.getString(_cursorIndexOfId);
              final String _tmpTitle;
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              final String _tmpPartyId;
              if (_cursor.isNull(_cursorIndexOfPartyId)) {
                _tmpPartyId = null;
              } else {
                _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
              }
              final String _tmpPartyName;
              if (_cursor.isNull(_cursorIndexOfPartyName)) {
                _tmpPartyName = null;
              } else {
                _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
              }
              final String _tmpDocType;
              _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
              final boolean _tmpIsGst;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsGst);
              // Any non-zero stored value reads back as true, matching the 1 or 0 written by the
              // adapters.
              _tmpIsGst = _tmp != 0;
              final String _tmpPatientName;
              _tmpPatientName = _cursor.getString(_cursorIndexOfPatientName);
              final String _tmpPatientAddress;
              _tmpPatientAddress = _cursor.getString(_cursorIndexOfPatientAddress);
              final String _tmpDoctorName;
              _tmpDoctorName = _cursor.getString(_cursorIndexOfDoctorName);
              final String _tmpDoctorRegNo;
              _tmpDoctorRegNo = _cursor.getString(_cursorIndexOfDoctorRegNo);
              final String _tmpPrescriptionRef;
              _tmpPrescriptionRef = _cursor.getString(_cursorIndexOfPrescriptionRef);
              final String _tmpCheckoutUuid;
              // checkoutUuid is checked for NULL before getString, so an unclaimed tab keeps a
              // null UUID in the entity.
              if (_cursor.isNull(_cursorIndexOfCheckoutUuid)) {
                _tmpCheckoutUuid = null;
              } else {
                _tmpCheckoutUuid = _cursor.getString(_cursorIndexOfCheckoutUuid);
              }
              final long _tmpCreatedAt;
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
              final long _tmpUpdatedAt;
              _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
              _tmpTab = new CartTabEntity(_tmpId,_tmpTitle,_tmpPartyId,_tmpPartyName,_tmpDocType,_tmpIsGst,_tmpPatientName,_tmpPatientAddress,_tmpDoctorName,_tmpDoctorRegNo,_tmpPrescriptionRef,_tmpCheckoutUuid,_tmpCreatedAt,_tmpUpdatedAt);
              final ArrayList<CartItemEntity> _tmpItemsCollection;
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
              // Looks up the list filled by the relation loader. Because of the first pass, every
              // id read here is present, so the list is never null.
              _tmpItemsCollection = _collectionItems.get(_tmpKey_1);
              _item = new TabWithItems(_tmpTab,_tmpItemsCollection);
              _result.add(_item);
            }
            // Marking the read transaction successful lets endTransaction commit it. Nothing was
            // written, so this only ends the transaction cleanly.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed before the transaction ends, on both the normal and the
            // exception path.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The shared query is released here, when the callable is finalized. It is not released per
      // emission, because every re-run of the Flow binds and executes this same query again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads one tab by id. It returns null when no row matches.
  @Override
  public Object getTab(final String tabId, final Continuation<? super CartTabEntity> $completion) {
    final String _sql = "SELECT * FROM cart_tabs WHERE id = ?";
    // The query carries one bind argument, the tab id, set just below before the callable runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tabId);
    // The cancellation signal lets Room abort the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is needed, since this is a single SELECT.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CartTabEntity>() {
      @Override
      @Nullable
      public CartTabEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
          final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
          final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
          final int _cursorIndexOfIsGst = CursorUtil.getColumnIndexOrThrow(_cursor, "isGst");
          final int _cursorIndexOfPatientName = CursorUtil.getColumnIndexOrThrow(_cursor, "patientName");
          final int _cursorIndexOfPatientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "patientAddress");
          final int _cursorIndexOfDoctorName = CursorUtil.getColumnIndexOrThrow(_cursor, "doctorName");
          final int _cursorIndexOfDoctorRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "doctorRegNo");
          final int _cursorIndexOfPrescriptionRef = CursorUtil.getColumnIndexOrThrow(_cursor, "prescriptionRef");
          final int _cursorIndexOfCheckoutUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "checkoutUuid");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final CartTabEntity _result;
          // Only the first row is read. If the id matched more than one row, the rest would be
          // ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPartyId;
            if (_cursor.isNull(_cursorIndexOfPartyId)) {
              _tmpPartyId = null;
            } else {
              _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
            }
            final String _tmpPartyName;
            if (_cursor.isNull(_cursorIndexOfPartyName)) {
              _tmpPartyName = null;
            } else {
              _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
            }
            final String _tmpDocType;
            _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
            final boolean _tmpIsGst;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGst);
            _tmpIsGst = _tmp != 0;
            final String _tmpPatientName;
            _tmpPatientName = _cursor.getString(_cursorIndexOfPatientName);
            final String _tmpPatientAddress;
            _tmpPatientAddress = _cursor.getString(_cursorIndexOfPatientAddress);
            final String _tmpDoctorName;
            _tmpDoctorName = _cursor.getString(_cursorIndexOfDoctorName);
            final String _tmpDoctorRegNo;
            _tmpDoctorRegNo = _cursor.getString(_cursorIndexOfDoctorRegNo);
            final String _tmpPrescriptionRef;
            _tmpPrescriptionRef = _cursor.getString(_cursorIndexOfPrescriptionRef);
            final String _tmpCheckoutUuid;
            if (_cursor.isNull(_cursorIndexOfCheckoutUuid)) {
              _tmpCheckoutUuid = null;
            } else {
              _tmpCheckoutUuid = _cursor.getString(_cursorIndexOfCheckoutUuid);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new CartTabEntity(_tmpId,_tmpTitle,_tmpPartyId,_tmpPartyName,_tmpDocType,_tmpIsGst,_tmpPatientName,_tmpPatientAddress,_tmpDoctorName,_tmpDoctorRegNo,_tmpPrescriptionRef,_tmpCheckoutUuid,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // An unknown id gives a null result, not an exception. The @Nullable on call reflects
            // this.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is used once per call, so it is released right after the cursor closes,
          // unlike the Flow query above.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one tab's items as a plain list, read once, without the change tracking of the Flow.
  @Override
  public Object getItems(final String tabId, final Continuation<? super List<CartItemEntity>> $completion) {
    // Sorts by SQLite's hidden rowid, which follows insertion order. An item rewritten through
    // INSERT OR REPLACE is deleted and inserted again, normally getting a new, larger rowid and so
    // moving to the end. updateItem keeps the existing rowid.
    final String _sql = "SELECT * FROM cart_items WHERE tabId = ? ORDER BY rowid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tabId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CartItemEntity>>() {
      @Override
      @NonNull
      public List<CartItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTabId = CursorUtil.getColumnIndexOrThrow(_cursor, "tabId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
          final int _cursorIndexOfHsnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hsnCode");
          final int _cursorIndexOfUom = CursorUtil.getColumnIndexOrThrow(_cursor, "uom");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfUnitPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPrice");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfIsTaxInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "isTaxInclusive");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfBatchLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "batchLabel");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unitId");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unitName");
          final int _cursorIndexOfUnitFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "unitFactor");
          final int _cursorIndexOfOfferDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "offerDiscount");
          final int _cursorIndexOfOfferName = CursorUtil.getColumnIndexOrThrow(_cursor, "offerName");
          final int _cursorIndexOfPriceLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLocked");
          final int _cursorIndexOfModifiersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiersJson");
          final int _cursorIndexOfModifierExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "modifierExtra");
          final int _cursorIndexOfCessRate = CursorUtil.getColumnIndexOrThrow(_cursor, "cessRate");
          final int _cursorIndexOfCessPerUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cessPerUnit");
          // A tab with no items yields an empty list, never null.
          final List<CartItemEntity> _result = new ArrayList<CartItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CartItemEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTabId;
            _tmpTabId = _cursor.getString(_cursorIndexOfTabId);
            final String _tmpProductId;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            }
            final String _tmpProductName;
            _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
            final String _tmpHsnCode;
            _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
            final String _tmpUom;
            _tmpUom = _cursor.getString(_cursorIndexOfUom);
            final double _tmpQuantity;
            _tmpQuantity = _cursor.getDouble(_cursorIndexOfQuantity);
            final double _tmpUnitPrice;
            _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
            final double _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getDouble(_cursorIndexOfDiscountAmount);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final boolean _tmpIsTaxInclusive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
            // isTaxInclusive and priceLocked below both read 1 or 0 back as booleans via != 0.
            _tmpIsTaxInclusive = _tmp != 0;
            final String _tmpBatchId;
            if (_cursor.isNull(_cursorIndexOfBatchId)) {
              _tmpBatchId = null;
            } else {
              _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            }
            final String _tmpBatchLabel;
            _tmpBatchLabel = _cursor.getString(_cursorIndexOfBatchLabel);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            final double _tmpUnitFactor;
            _tmpUnitFactor = _cursor.getDouble(_cursorIndexOfUnitFactor);
            final double _tmpOfferDiscount;
            _tmpOfferDiscount = _cursor.getDouble(_cursorIndexOfOfferDiscount);
            final String _tmpOfferName;
            _tmpOfferName = _cursor.getString(_cursorIndexOfOfferName);
            final boolean _tmpPriceLocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPriceLocked);
            _tmpPriceLocked = _tmp_1 != 0;
            final String _tmpModifiersJson;
            _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
            final double _tmpModifierExtra;
            _tmpModifierExtra = _cursor.getDouble(_cursorIndexOfModifierExtra);
            final double _tmpCessRate;
            _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
            final double _tmpCessPerUnit;
            _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
            // Argument order matches the cart_items column order used in the adapters. Reordering
            // either one requires reordering the other.
            _item = new CartItemEntity(_tmpId,_tmpTabId,_tmpProductId,_tmpProductName,_tmpHsnCode,_tmpUom,_tmpQuantity,_tmpUnitPrice,_tmpDiscountAmount,_tmpTaxRate,_tmpIsTaxInclusive,_tmpBatchId,_tmpBatchLabel,_tmpUnitId,_tmpUnitName,_tmpUnitFactor,_tmpOfferDiscount,_tmpOfferName,_tmpPriceLocked,_tmpModifiersJson,_tmpModifierExtra,_tmpCessRate,_tmpCessPerUnit);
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

  // Fills each list in _map with the cart_items rows whose tabId equals that list's key. It writes
  // into the lists the caller passed in and returns nothing.
  private void __fetchRelationshipcartItemsAscomGaldavioPosDataLocalEntitiesCartItemEntity(
      @NonNull final HashMap<String, ArrayList<CartItemEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no tab ids there is nothing to fetch. Returning early also avoids building an invalid
    // SQL "IN ()" clause.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite limits how many bind parameters one statement may use. Above
    // RoomDatabase.MAX_BIND_PARAMETER_CNT keys, RelationUtil splits the map into smaller maps and
    // calls this method back for each one, so every query stays under the limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchHashMap(_map, true, (map) -> {
        __fetchRelationshipcartItemsAscomGaldavioPosDataLocalEntitiesCartItemEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The columns are listed explicitly, in a fixed order, which lets the reads below use constant
    // indexes 0 to 22 instead of looking columns up by name. Item order within a tab follows what
    // SQLite returns, since there is no ORDER BY.
    _stringBuilder.append("SELECT `id`,`tabId`,`productId`,`productName`,`hsnCode`,`uom`,`quantity`,`unitPrice`,`discountAmount`,`taxRate`,`isTaxInclusive`,`batchId`,`batchLabel`,`unitId`,`unitName`,`unitFactor`,`offerDiscount`,`offerName`,`priceLocked`,`modifiersJson`,`modifierExtra`,`cessRate`,`cessPerUnit` FROM `cart_items` WHERE `tabId` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one placeholder per key. For 3 tab ids the SQL ends "IN (?,?,?)".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key. With 3 keys, _argCount is 3 and the ids are bound to indexes 1, 2 and
    // 3.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in the set's own iteration order. The order does not matter for an IN list.
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    // false skips the cursor copy option. The cursor is closed in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The tabId column is looked up by name to group rows. If it were absent, the lists would
      // stay as they are and the method would return early.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "tabId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // These constant indexes only hold because the SELECT above lists the columns in this exact
      // order.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfTabId = 1;
      final int _cursorIndexOfProductId = 2;
      final int _cursorIndexOfProductName = 3;
      final int _cursorIndexOfHsnCode = 4;
      final int _cursorIndexOfUom = 5;
      final int _cursorIndexOfQuantity = 6;
      final int _cursorIndexOfUnitPrice = 7;
      final int _cursorIndexOfDiscountAmount = 8;
      final int _cursorIndexOfTaxRate = 9;
      final int _cursorIndexOfIsTaxInclusive = 10;
      final int _cursorIndexOfBatchId = 11;
      final int _cursorIndexOfBatchLabel = 12;
      final int _cursorIndexOfUnitId = 13;
      final int _cursorIndexOfUnitName = 14;
      final int _cursorIndexOfUnitFactor = 15;
      final int _cursorIndexOfOfferDiscount = 16;
      final int _cursorIndexOfOfferName = 17;
      final int _cursorIndexOfPriceLocked = 18;
      final int _cursorIndexOfModifiersJson = 19;
      final int _cursorIndexOfModifierExtra = 20;
      final int _cursorIndexOfCessRate = 21;
      final int _cursorIndexOfCessPerUnit = 22;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Rows are grouped by their tabId. A row whose tabId has no list in _map is skipped, which
        // keeps each chunked call from touching lists outside its own map.
        final ArrayList<CartItemEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final CartItemEntity _item_1;
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final String _tmpTabId;
          _tmpTabId = _cursor.getString(_cursorIndexOfTabId);
          final String _tmpProductId;
          if (_cursor.isNull(_cursorIndexOfProductId)) {
            _tmpProductId = null;
          } else {
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
          }
          final String _tmpProductName;
          _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
          final String _tmpHsnCode;
          _tmpHsnCode = _cursor.getString(_cursorIndexOfHsnCode);
          final String _tmpUom;
          _tmpUom = _cursor.getString(_cursorIndexOfUom);
          final double _tmpQuantity;
          _tmpQuantity = _cursor.getDouble(_cursorIndexOfQuantity);
          final double _tmpUnitPrice;
          _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
          final double _tmpDiscountAmount;
          _tmpDiscountAmount = _cursor.getDouble(_cursorIndexOfDiscountAmount);
          final double _tmpTaxRate;
          _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
          final boolean _tmpIsTaxInclusive;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsTaxInclusive);
          _tmpIsTaxInclusive = _tmp != 0;
          final String _tmpBatchId;
          if (_cursor.isNull(_cursorIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
          }
          final String _tmpBatchLabel;
          _tmpBatchLabel = _cursor.getString(_cursorIndexOfBatchLabel);
          final String _tmpUnitId;
          if (_cursor.isNull(_cursorIndexOfUnitId)) {
            _tmpUnitId = null;
          } else {
            _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
          }
          final String _tmpUnitName;
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
          final double _tmpUnitFactor;
          _tmpUnitFactor = _cursor.getDouble(_cursorIndexOfUnitFactor);
          final double _tmpOfferDiscount;
          _tmpOfferDiscount = _cursor.getDouble(_cursorIndexOfOfferDiscount);
          final String _tmpOfferName;
          _tmpOfferName = _cursor.getString(_cursorIndexOfOfferName);
          final boolean _tmpPriceLocked;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfPriceLocked);
          _tmpPriceLocked = _tmp_1 != 0;
          final String _tmpModifiersJson;
          _tmpModifiersJson = _cursor.getString(_cursorIndexOfModifiersJson);
          final double _tmpModifierExtra;
          _tmpModifierExtra = _cursor.getDouble(_cursorIndexOfModifierExtra);
          final double _tmpCessRate;
          _tmpCessRate = _cursor.getDouble(_cursorIndexOfCessRate);
          final double _tmpCessPerUnit;
          _tmpCessPerUnit = _cursor.getDouble(_cursorIndexOfCessPerUnit);
          _item_1 = new CartItemEntity(_tmpId,_tmpTabId,_tmpProductId,_tmpProductName,_tmpHsnCode,_tmpUom,_tmpQuantity,_tmpUnitPrice,_tmpDiscountAmount,_tmpTaxRate,_tmpIsTaxInclusive,_tmpBatchId,_tmpBatchLabel,_tmpUnitId,_tmpUnitName,_tmpUnitFactor,_tmpOfferDiscount,_tmpOfferName,_tmpPriceLocked,_tmpModifiersJson,_tmpModifierExtra,_tmpCessRate,_tmpCessPerUnit);
          // Appends to the shared list object that the caller also holds. This is how the result
          // reaches getTabsWithItemsFlow without any return value.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on every path, including the early return when tabId is missing.
      _cursor.close();
    }
  }

  // Returns an empty list because every column here is a plain string, number or 1/0 flag. No type
  // converters are needed to read or write these entities.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
