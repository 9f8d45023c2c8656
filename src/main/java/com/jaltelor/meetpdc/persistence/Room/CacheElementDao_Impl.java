/*
 * Runs the three CacheElement operations against the RoomDatabase passed in. The constructor
 * builds two reusable statement adapters, one for INSERT OR REPLACE and one for UPDATE OR ABORT
 * keyed on id, and each copies the eight entity fields into numbered parameters. insertElement and
 * updateElement run these adapters inside a database transaction. findById binds the id into a
 * pooled query, maps the first cursor row to a new CacheElement, and returns null when no row
 * matches.
 */
package com.jaltelor.meetpdc.persistence.Room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

public class CacheElementDao_Impl implements CacheElementDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCacheElement;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCacheElement;

  public CacheElementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameters 1 to 8 follow the column order of the INSERT. Null strings bind SQL NULL, and
    // booleans become 1 or 0, so shareable true and offline false bind 1 and 0. Because of
    // REPLACE, inserting an existing id deletes the old row and writes the new one.
    this.__insertionAdapterOfCacheElement = new EntityInsertionAdapter<CacheElement>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `CacheElement`(`id`,`version`,`contentType`,`platformId`,`size`,`downloadDate`,`shareable`,`offline`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheElement value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.version == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.version);
        }
        if (value.contentType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.contentType);
        }
        if (value.platformId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.platformId);
        }
        if (value.size == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.size);
        }
        if (value.downloadDate == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.downloadDate);
        }
        final int _tmp;
        _tmp = value.shareable ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.offline ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
      }
    };
    // Binds the same eight SET values as the insert adapter, plus the id again as parameter 9 for
    // the WHERE clause. If no row has that id nothing changes, and a constraint failure aborts
    // only this statement.
    this.__updateAdapterOfCacheElement = new EntityDeletionOrUpdateAdapter<CacheElement>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `CacheElement` SET `id` = ?,`version` = ?,`contentType` = ?,`platformId` = ?,`size` = ?,`downloadDate` = ?,`shareable` = ?,`offline` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheElement value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.version == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.version);
        }
        if (value.contentType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.contentType);
        }
        if (value.platformId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.platformId);
        }
        if (value.size == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.size);
        }
        if (value.downloadDate == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.downloadDate);
        }
        final int _tmp;
        _tmp = value.shareable ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.offline ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        if (value.id == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.id);
        }
      }
    };
  }

  @Override
  public void insertElement(CacheElement cacheElement) {
    // If the adapter throws before setTransactionSuccessful, endTransaction in the finally block
    // rolls the write back, so the row is either written fully or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCacheElement.insert(cacheElement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateElement(CacheElement cachedElement) {
    __db.beginTransaction();
    try {
      __updateAdapterOfCacheElement.handle(cachedElement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CacheElement findById(String id) {
    final String _sql = "SELECT * FROM CacheElement WHERE id = ?";
    // The query object comes from a shared pool with one argument slot and must be released after
    // use; the finally block does this after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and because id = NULL matches no row, findById(null) returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so their order in the table does not matter; a missing column
      // throws IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfPlatformId = _cursor.getColumnIndexOrThrow("platformId");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfDownloadDate = _cursor.getColumnIndexOrThrow("downloadDate");
      final int _cursorIndexOfShareable = _cursor.getColumnIndexOrThrow("shareable");
      final int _cursorIndexOfOffline = _cursor.getColumnIndexOrThrow("offline");
      final CacheElement _result;
      // Only the first row is read, and since id is the primary key at most one row can match.
      // Flags map back to booleans with any non-zero value meaning true.
      if(_cursor.moveToFirst()) {
        _result = new CacheElement();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.id = _tmpId;
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.version = _tmpVersion;
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        _result.contentType = _tmpContentType;
        final String _tmpPlatformId;
        _tmpPlatformId = _cursor.getString(_cursorIndexOfPlatformId);
        _result.platformId = _tmpPlatformId;
        final String _tmpSize;
        _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _result.size = _tmpSize;
        final String _tmpDownloadDate;
        _tmpDownloadDate = _cursor.getString(_cursorIndexOfDownloadDate);
        _result.downloadDate = _tmpDownloadDate;
        final boolean _tmpShareable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShareable);
        _tmpShareable = _tmp != 0;
        _result.shareable = _tmpShareable;
        final boolean _tmpOffline;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfOffline);
        _tmpOffline = _tmp_1 != 0;
        _result.offline = _tmpOffline;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
