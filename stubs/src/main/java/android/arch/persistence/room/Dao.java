/*
 * Stand-in for Room's @Dao annotation (Room is not served by any registry here); AppDatabase_Impl
 * and CacheElementDao_Impl hold the code that Room would generate from it.
 */
package android.arch.persistence.room;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Dao {
}
