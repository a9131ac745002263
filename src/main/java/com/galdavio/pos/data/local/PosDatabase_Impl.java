/*
 * Implements PosDatabase for Room: it creates, drops and clears the six tables, supplies the open
 * helper and the invalidation tracker, and builds each DAO lazily. createOpenHelper is the entry
 * point for opening: on a new file the delegate creates the tables and records the identity hash,
 * and on every open it sets mDatabase and starts the invalidation tracker before any registered
 * callback runs. The tracker lists the same six table names as the CREATE statements, so observed
 * queries are invalidated when those tables change. Each DAO is cached in a volatile field and
 * built at most once under the database's lock.
 */
package com.galdavio.pos.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galdavio.pos.data.local.dao.CartTabDao;
import com.galdavio.pos.data.local.dao.CartTabDao_Impl;
import com.galdavio.pos.data.local.dao.InvoiceDao;
import com.galdavio.pos.data.local.dao.InvoiceDao_Impl;
import com.galdavio.pos.data.local.dao.PartyCacheDao;
import com.galdavio.pos.data.local.dao.PartyCacheDao_Impl;
import com.galdavio.pos.data.local.dao.ProductCacheDao;
import com.galdavio.pos.data.local.dao.ProductCacheDao_Impl;
import com.galdavio.pos.data.local.dao.ShiftDao;
import com.galdavio.pos.data.local.dao.ShiftDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PosDatabase_Impl extends PosDatabase {
  // Each field starts null and is filled on first use by its accessor below.
  private volatile CartTabDao _cartTabDao;
  private volatile InvoiceDao _invoiceDao;
  private volatile ShiftDao _shiftDao;
  private volatile ProductCacheDao _productCacheDao;
  private volatile PartyCacheDao _partyCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The version passed to the delegate, 1, matches the @Database version. The identity hash
    // passed at the end must equal the one written to room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a file that already has the tables. Boolean fields such
        // as isTaxInclusive are stored as INTEGER 0 or 1, and only categoryId and parentId may be
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `product_cache` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT NOT NULL, `sku` TEXT NOT NULL, `hsnCode` TEXT NOT NULL, `uom` TEXT NOT NULL, `retailMrp` REAL NOT NULL, `retailSellingPrice` REAL NOT NULL, `wholesaleRate` REAL NOT NULL, `wholesaleMinQty` REAL NOT NULL, `taxRate` REAL NOT NULL, `isTaxInclusive` INTEGER NOT NULL, `isExempt` INTEGER NOT NULL, `currentStock` REAL NOT NULL, `categoryId` TEXT, `categoryName` TEXT NOT NULL, `purchasePrice` REAL NOT NULL, `reorderLevel` REAL NOT NULL, `reorderQty` REAL NOT NULL, `imageUrl` TEXT NOT NULL, `unitsJson` TEXT NOT NULL, `pluCode` TEXT NOT NULL, `schedule` TEXT NOT NULL, `salt` TEXT NOT NULL, `manufacturer` TEXT NOT NULL, `trackInventory` INTEGER NOT NULL, `showOnline` INTEGER NOT NULL, `parentId` TEXT, `variantLabel` TEXT NOT NULL, `variantCount` INTEGER NOT NULL, `modifiersJson` TEXT NOT NULL, `hasRecipe` INTEGER NOT NULL, `variantSort` INTEGER NOT NULL, `cessRate` REAL NOT NULL, `cessPerUnit` REAL NOT NULL, `sold30d` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `parties` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `partyType` TEXT NOT NULL, `phone` TEXT NOT NULL, `gstin` TEXT, `stateCode` TEXT NOT NULL, `creditLimit` REAL NOT NULL, `currentBalance` REAL NOT NULL, `priceListId` TEXT, `discountPercent` REAL NOT NULL, `customerTypeId` TEXT, PRIMARY KEY(`id`))");
        // Each bill tab has one row. partyId, partyName and checkoutUuid are the only nullable
        // columns, and createdAt and updatedAt are INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cart_tabs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `partyId` TEXT, `partyName` TEXT, `docType` TEXT NOT NULL, `isGst` INTEGER NOT NULL, `patientName` TEXT NOT NULL, `patientAddress` TEXT NOT NULL, `doctorName` TEXT NOT NULL, `doctorRegNo` TEXT NOT NULL, `prescriptionRef` TEXT NOT NULL, `checkoutUuid` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Lines point at their tab only through the tabId value, since no foreign key or index is
        // declared.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cart_items` (`id` TEXT NOT NULL, `tabId` TEXT NOT NULL, `productId` TEXT, `productName` TEXT NOT NULL, `hsnCode` TEXT NOT NULL, `uom` TEXT NOT NULL, `quantity` REAL NOT NULL, `unitPrice` REAL NOT NULL, `discountAmount` REAL NOT NULL, `taxRate` REAL NOT NULL, `isTaxInclusive` INTEGER NOT NULL, `batchId` TEXT, `batchLabel` TEXT NOT NULL, `unitId` TEXT, `unitName` TEXT NOT NULL, `unitFactor` REAL NOT NULL, `offerDiscount` REAL NOT NULL, `offerName` TEXT NOT NULL, `priceLocked` INTEGER NOT NULL, `modifiersJson` TEXT NOT NULL, `modifierExtra` REAL NOT NULL, `cessRate` REAL NOT NULL, `cessPerUnit` REAL NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `invoices` (`id` TEXT NOT NULL, `invoiceNumber` TEXT NOT NULL, `invoiceDate` TEXT NOT NULL, `docType` TEXT NOT NULL, `partyName` TEXT, `paymentStatus` TEXT NOT NULL, `status` TEXT NOT NULL, `grandTotal` REAL NOT NULL, `itemsSummary` TEXT NOT NULL, `rawJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // serverExpectedCash is the only nullable column, so an open shift can exist before any
        // expected-cash figure is stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS `active_shift` (`id` TEXT NOT NULL, `counterCode` TEXT NOT NULL, `cashierName` TEXT NOT NULL, `openingFloat` REAL NOT NULL, `cashSales` REAL NOT NULL, `upiSales` REAL NOT NULL, `pettyExpenses` REAL NOT NULL, `paymentsIn` REAL NOT NULL, `cashRefunds` REAL NOT NULL, `status` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `serverExpectedCash` REAL, PRIMARY KEY(`id`))");
        // Room keeps its schema identity in this table, and the row is replaced rather than
        // duplicated when this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '043dd67b184a272f54049edc358042ba')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The drops run in the same table order as creation, and since no foreign keys are
        // declared, the order sets no constraint.
        db.execSQL("DROP TABLE IF EXISTS `product_cache`");
        db.execSQL("DROP TABLE IF EXISTS `parties`");
        db.execSQL("DROP TABLE IF EXISTS `cart_tabs`");
        db.execSQL("DROP TABLE IF EXISTS `cart_items`");
        db.execSQL("DROP TABLE IF EXISTS `invoices`");
        db.execSQL("DROP TABLE IF EXISTS `active_shift`");
        // After the drop, each registered callback is told about a destructive migration. With no
        // callbacks the list may be null, and then this is skipped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker starts and before callbacks run, so both work
        // against this open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Before any migration, FTS sync triggers are removed; none of these six tables is an FTS
        // table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // This returns a valid result with no message, so opening continues without a per-table
        // comparison.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "043dd67b184a272f54049edc358042ba", "043dd67b184a272f54049edc358042ba");
    // config.name and the factory come from the builder, so the file opened is the one named in
    // getDatabase.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no FTS shadow tables and no views whose base tables need
    // tracking.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the CREATE statements; a table left off this list would not trigger
    // refreshes of queries that read it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "product_cache","parties","cart_tabs","cart_items","invoices","active_shift");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread, because it deletes every row and may run VACUUM.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All six deletes share one transaction, so either every table is emptied or, on failure, none
    // of them is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `product_cache`");
      _db.execSQL("DELETE FROM `parties`");
      _db.execSQL("DELETE FROM `cart_tabs`");
      _db.execSQL("DELETE FROM `cart_items`");
      _db.execSQL("DELETE FROM `invoices`");
      _db.execSQL("DELETE FROM `active_shift`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended in finally, so it closes even when a delete throws. The
      // checkpoint and VACUUM below also run in that case.
      super.endTransaction();
      // A FULL checkpoint writes the write-ahead log back into the main file before the file is
      // compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO class maps to the converter classes its implementation needs, which Room checks
    // against the converters supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CartTabDao.class, CartTabDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InvoiceDao.class, InvoiceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShiftDao.class, ShiftDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductCacheDao.class, ProductCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PartyCacheDao.class, PartyCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty: no schema change is handled by an automatic migration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public CartTabDao cartTabDao() {
    // The fast path skips the lock once the DAO exists; the check is repeated under the lock so
    // only one instance is ever built.
    if (_cartTabDao != null) {
      return _cartTabDao;
    } else {
      synchronized(this) {
        if(_cartTabDao == null) {
          _cartTabDao = new CartTabDao_Impl(this);
        }
        return _cartTabDao;
      }
    }
  }

  @Override
  public InvoiceDao invoiceDao() {
    // This uses the same double check as cartTabDao, locking on the database instance.
    if (_invoiceDao != null) {
      return _invoiceDao;
    } else {
      synchronized(this) {
        if(_invoiceDao == null) {
          _invoiceDao = new InvoiceDao_Impl(this);
        }
        return _invoiceDao;
      }
    }
  }

  @Override
  public ShiftDao shiftDao() {
    // The shift DAO is cached the same way, so every caller shares one instance per database.
    if (_shiftDao != null) {
      return _shiftDao;
    } else {
      synchronized(this) {
        if(_shiftDao == null) {
          _shiftDao = new ShiftDao_Impl(this);
        }
        return _shiftDao;
      }
    }
  }

  @Override
  public ProductCacheDao productCacheDao() {
    // This is built once on first request, and later calls return the volatile field without
    // locking.
    if (_productCacheDao != null) {
      return _productCacheDao;
    } else {
      synchronized(this) {
        if(_productCacheDao == null) {
          _productCacheDao = new ProductCacheDao_Impl(this);
        }
        return _productCacheDao;
      }
    }
  }

  @Override
  public PartyCacheDao partyCacheDao() {
    // The party DAO follows the same pattern: the first caller builds it under the lock, and the
    // rest read the field.
    if (_partyCacheDao != null) {
      return _partyCacheDao;
    } else {
      synchronized(this) {
        if(_partyCacheDao == null) {
          _partyCacheDao = new PartyCacheDao_Impl(this);
        }
        return _partyCacheDao;
      }
    }
  }
}
