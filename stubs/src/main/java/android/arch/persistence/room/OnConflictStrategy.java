/*
 * Stand-in for Room's OnConflictStrategy (Room is not served by any registry here).
 */
package android.arch.persistence.room;

public @interface OnConflictStrategy {
    /**
     * Only REPLACE is defined; Room's also has ABORT, IGNORE and others.
     */
    int REPLACE = 1;
}
