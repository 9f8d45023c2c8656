/*
 * Stand-in for Room's InvalidationTracker (Room is not served by any registry here): nothing in
 * the app observes its tables, so there is nothing to track.
 */
package android.arch.persistence.room;

public class InvalidationTracker {

    public InvalidationTracker(RoomDatabase database, String... tableNames) {
    }
}
