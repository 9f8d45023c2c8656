package com.jaltelor.meetpdc.persistence.Room;

import android.arch.persistence.room.RoomDatabase;

/**
 * The app's Room database, version 2, with the CacheElement table; Room builds AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * The only DAO, through which PersistenceController reaches every cache record.
     */
    public abstract CacheElementDao cacheElementDao();
}
