/*
 * Stand-in for Room's entry point (Room is not served by any registry here).
 */
package android.arch.persistence.room;

import android.content.Context;

public class Room {

    /**
     * A null or empty name passes here, while Room's throws.
     */
    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        return new RoomDatabase.Builder<>(context, klass, name);
    }
}
