/*
 * Row of the CacheElement table: id is the non-null primary key, the booleans are stored as 0 or
 * 1, and offline starts true for new objects.
 */
package com.jaltelor.meetpdc.persistence.Room;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity
public class CacheElement {

    @PrimaryKey
    @NonNull
    public String id;

    public String version;

    public String contentType;

    public String platformId;

    public String size;

    public String downloadDate;

    public boolean shareable;

    public boolean offline = true;
}
