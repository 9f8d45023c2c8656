/*
 * Stand-in for Room's RoomOpenHelper (Room is not served by any registry here): creates the
 * tables of a new database and checks the schema's identity hash on each open.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.database.Cursor;

public class RoomOpenHelper extends SupportSQLiteOpenHelper.Callback {
    private final Delegate mDelegate;
    private final String mIdentityHash;
    private final String mLegacyHash;

    public RoomOpenHelper(DatabaseConfiguration configuration, Delegate delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        mDelegate = delegate;
        mIdentityHash = identityHash;
        mLegacyHash = legacyHash;
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        mDelegate.createAllTables(db);
        mDelegate.onCreate(db);
    }

    /**
     * Every version change throws here, and validateMigration and dropAllTables are never called;
     * Room first runs matching migrations or, with destructive fallback enabled, recreates the
     * tables.
     */
    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        // The app declares no migrations.
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        String identityHash = null;
        Cursor cursor = db.query("SELECT identity_hash FROM room_master_table WHERE id = ? LIMIT 1", new Object[]{42});
        try {
            if (cursor.moveToFirst()) identityHash = cursor.getString(0);
        } finally {
            cursor.close();
        }
        if (!mIdentityHash.equals(identityHash) && !mLegacyHash.equals(identityHash)) {
            throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed schema but forgot to update the version number.");
        }
        mDelegate.onOpen(db);
    }

    public abstract static class Delegate {
        public final int version;

        public Delegate(int version) {
            this.version = version;
        }

        protected abstract void createAllTables(SupportSQLiteDatabase database);

        protected abstract void dropAllTables(SupportSQLiteDatabase database);

        protected abstract void onCreate(SupportSQLiteDatabase database);

        protected abstract void onOpen(SupportSQLiteDatabase database);

        protected abstract void validateMigration(SupportSQLiteDatabase db);
    }
}
