/*
 * Stand-in for Room's RoomSQLiteQuery (Room is not served by any registry here): a query and
 * its arguments, bound when RoomDatabase.query runs it. Nothing is pooled.
 */
package android.arch.persistence.room;

public class RoomSQLiteQuery {
    final String sql;
    final Object[] bindArgs;

    private RoomSQLiteQuery(String sql, int argumentCount) {
        this.sql = sql;
        this.bindArgs = new Object[argumentCount];
    }

    public static RoomSQLiteQuery acquire(String sql, int argumentCount) {
        return new RoomSQLiteQuery(sql, argumentCount);
    }

    public void bindNull(int index) {
        bindArgs[index - 1] = null;
    }

    public void bindString(int index, String value) {
        bindArgs[index - 1] = value;
    }

    public void release() {
    }
}
