/*
 * Stand-in for Room's RoomDatabase (Room is not served by any registry here): it opens the
 * database through the generated <Name>_Impl class over android.database.sqlite.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.List;

public abstract class RoomDatabase {
    protected volatile SupportSQLiteDatabase mDatabase;
    protected List<Callback> mCallbacks;
    private SupportSQLiteOpenHelper mOpenHelper;

    protected abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

    protected abstract InvalidationTracker createInvalidationTracker();

    public abstract void clearAllTables();

    void init(DatabaseConfiguration configuration) {
        mOpenHelper = createOpenHelper(configuration);
        createInvalidationTracker();
    }

    public SupportSQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    protected void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
    }

    /**
     * This stub has no way to allow main-thread queries, so a call from the main thread always
     * throws; Room skips this check once allowMainThreadQueries was set on its builder.
     */
    public void assertNotMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread.");
        }
    }

    public Cursor query(RoomSQLiteQuery query) {
        return mOpenHelper.getWritableDatabase().query(query.sql, query.bindArgs);
    }

    public SupportSQLiteStatement compileStatement(String sql) {
        return mOpenHelper.getWritableDatabase().compileStatement(sql);
    }

    public void beginTransaction() {
        mOpenHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    public void close() {
        mOpenHelper.close();
    }

    public abstract static class Callback {
        public void onCreate(SupportSQLiteDatabase db) {
        }

        public void onOpen(SupportSQLiteDatabase db) {
        }
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context context;
        private final Class<T> klass;
        private final String name;

        Builder(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        public T build() {
            // A nested database class Outer.Db resolves here to Outer$Db_Impl, while Room looks
            // for Outer_Db_Impl.
            try {
                // The implementation is the generated class named after the database class.
                T database = klass.cast(Class.forName(klass.getName() + "_Impl", true, klass.getClassLoader())
                        .getDeclaredConstructor().newInstance());
                database.init(new DatabaseConfiguration(context.getApplicationContext(), name, new FrameworkSQLiteOpenHelperFactory()));
                return database;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + klass.getName(), e);
            }
        }
    }
}
