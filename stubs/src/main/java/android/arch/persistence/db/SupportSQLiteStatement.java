/*
 * Stand-in for the support SQLite library's SupportSQLiteStatement (not served by any registry
 * here); FrameworkSQLiteOpenHelperFactory implements it over android.database.sqlite.
 */
package android.arch.persistence.db;

public interface SupportSQLiteStatement {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    long executeInsert();

    int executeUpdateDelete();
}
