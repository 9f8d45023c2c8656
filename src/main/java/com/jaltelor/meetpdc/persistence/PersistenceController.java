/*
 * Wraps the Room database "cache-db", which records one CacheElement per cache key such as
 * "/get/demo/f1". getElement looks an entry up by that key. setValue builds a fresh element from
 * its arguments and inserts it through the DAO. close releases the database.
 */
package com.jaltelor.meetpdc.persistence;

import android.arch.persistence.room.Room;
import android.content.Context;

import com.jaltelor.meetpdc.persistence.Room.AppDatabase;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

/**
 * Records what the offline cache holds, one CacheElement per cache key.
 */
public class PersistenceController {

    private AppDatabase database;

    public PersistenceController(Context context) {
        database = Room.databaseBuilder(context, AppDatabase.class, "cache-db").build();
    }

    public CacheElement getElement(String id) {
        return database.cacheElementDao().findById(id);
    }

    /**
     * Stores every value as given, including size and downloadDate as strings; DataTest expects a
     * later call for the same id to leave the newer version readable.
     */
    public void setValue(String id, String version, String contentType, String platformId, String size, String downloadDate, boolean shareable) {
        CacheElement element = new CacheElement();
        element.id = id;
        element.version = version;
        element.contentType = contentType;
        element.platformId = platformId;
        element.size = size;
        element.downloadDate = downloadDate;
        element.shareable = shareable;
        database.cacheElementDao().insertElement(element);
    }

    public void close() {
        database.close();
    }
}
