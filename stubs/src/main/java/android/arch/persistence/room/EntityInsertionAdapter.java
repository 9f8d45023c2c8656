/*
 * Stand-in for Room's EntityInsertionAdapter (Room is not served by any registry here).
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> {
    private final RoomDatabase database;

    public EntityInsertionAdapter(RoomDatabase database) {
        this.database = database;
    }

    protected abstract String createQuery();

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    public final void insert(T entity) {
        SupportSQLiteStatement statement = database.compileStatement(createQuery());
        bind(statement, entity);
        statement.executeInsert();
    }
}
