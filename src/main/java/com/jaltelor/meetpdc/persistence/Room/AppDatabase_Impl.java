/*
 * Opens the SQLite database that holds the single CacheElement table and hands out its DAO.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates the schema and checks it after
 * migrations. On open, the delegate stores the database handle and starts change tracking before
 * it runs the registered callbacks. clearAllTables empties the table inside a transaction and then
 * compacts the file, and cacheElementDao builds one shared CacheElementDao_Impl on first use.
 */
package com.jaltelor.meetpdc.persistence.Room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Set once by cacheElementDao; it is volatile so a thread that skips the lock still sees a fully
   * constructed instance.
   */
  private volatile CacheElementDao _cacheElementDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version. The first hash passed here must equal the one that
    // createAllTables writes into room_master_table, because the open helper compares the two to
    // detect a schema that no longer matches this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column names, types and NOT NULL flags must agree with the TableInfo built in
        // validateMigration and with the fields of CacheElement. shareable and offline are INTEGER
        // because booleans are stored as 1 or 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CacheElement` (`id` TEXT NOT NULL, `version` TEXT, `contentType` TEXT, `platformId` TEXT, `size` TEXT, `downloadDate` TEXT, `shareable` INTEGER NOT NULL, `offline` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a393d57581d5f9ef97b25908f89db65b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `CacheElement`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of CacheElement after a migration. In each column, the boolean marks NOT
        // NULL (true for id, shareable and offline), and the last number is the primary key
        // position (1 for id, 0 otherwise). If the table read from disk differs in any column,
        // foreign key or index, opening fails with an exception that prints both shapes.
        final HashMap<String, TableInfo.Column> _columnsCacheElement = new HashMap<String, TableInfo.Column>(8);
        _columnsCacheElement.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsCacheElement.put("version", new TableInfo.Column("version", "TEXT", false, 0));
        _columnsCacheElement.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsCacheElement.put("platformId", new TableInfo.Column("platformId", "TEXT", false, 0));
        _columnsCacheElement.put("size", new TableInfo.Column("size", "TEXT", false, 0));
        _columnsCacheElement.put("downloadDate", new TableInfo.Column("downloadDate", "TEXT", false, 0));
        _columnsCacheElement.put("shareable", new TableInfo.Column("shareable", "INTEGER", true, 0));
        _columnsCacheElement.put("offline", new TableInfo.Column("offline", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCacheElement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCacheElement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCacheElement = new TableInfo("CacheElement", _columnsCacheElement, _foreignKeysCacheElement, _indicesCacheElement);
        final TableInfo _existingCacheElement = TableInfo.read(_db, "CacheElement");
        if (! _infoCacheElement.equals(_existingCacheElement)) {
          throw new IllegalStateException("Migration didn't properly handle CacheElement(com.jaltelor.meetpdc.persistence.Room.CacheElement).\n"
                  + " Expected:\n" + _infoCacheElement + "\n"
                  + " Found:\n" + _existingCacheElement);
        }
      }
    }, "a393d57581d5f9ef97b25908f89db65b", "c953d9d7b408dbf3240a5857a1c18e66");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "CacheElement");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CacheElement`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if the delete throws, and without setTransactionSuccessful it
      // rolls the delete back.
      super.endTransaction();
      // The checkpoint moves write-ahead log pages into the main file, and VACUUM then rebuilds
      // the file to reclaim space. VACUUM is skipped while a caller's outer transaction is still
      // open, because SQLite refuses to vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CacheElementDao cacheElementDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads from each creating a DAO.
    if (_cacheElementDao != null) {
      return _cacheElementDao;
    } else {
      synchronized(this) {
        if(_cacheElementDao == null) {
          _cacheElementDao = new CacheElementDao_Impl(this);
        }
        return _cacheElementDao;
      }
    }
  }
}
