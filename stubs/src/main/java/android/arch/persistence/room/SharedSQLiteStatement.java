/*
 * Stand-in for Room's SharedSQLiteStatement (Room is not served by any registry here): a
 * statement compiled from createQuery on the database.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteStatement;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;

    public SharedSQLiteStatement(RoomDatabase database) {
        this.database = database;
    }

    protected abstract String createQuery();

    /**
     * Compiles anew on every call; Room's reuses one statement when it is free.
     */
    public SupportSQLiteStatement acquire() {
        return database.compileStatement(createQuery());
    }
}
