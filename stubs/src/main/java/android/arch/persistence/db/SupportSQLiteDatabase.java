/*
 * Stand-in for the support SQLite library's SupportSQLiteDatabase (not served by any registry
 * here); FrameworkSQLiteOpenHelperFactory implements it over android.database.sqlite.
 */
package android.arch.persistence.db;

import android.database.Cursor;

public interface SupportSQLiteDatabase {
    void execSQL(String sql);

    Cursor query(String sql);

    Cursor query(String sql, Object[] bindArgs);

    SupportSQLiteStatement compileStatement(String sql);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    boolean inTransaction();
}
