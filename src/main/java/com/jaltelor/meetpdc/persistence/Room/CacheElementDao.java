/*
 * Declares the CacheElement operations: lookup by id, which returns null when no row matches;
 * insert, which replaces any row with the same id; and update, which matches the row by id.
 */
package com.jaltelor.meetpdc.persistence.Room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

@Dao
public interface CacheElementDao {
    @Query("SELECT * FROM CacheElement WHERE id = :id")
    CacheElement findById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertElement(CacheElement cacheElement);

    @Update
    void updateElement(CacheElement cachedElement);
}
