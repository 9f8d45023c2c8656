/*
 * Round-trips one cache row through PersistenceController. A missing id gives null, setValue
 * stores the version, type, platform, size, download date and shareable flag, and a second
 * setValue for the same id changes the values read back. Reading through a new controller after
 * close shows that the change outlives the first instance.
 */
package com.jaltelor.meetpdc.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceControllerTest {

    @Test
    public void writesReadsBackAndReplacesAnElement() {
        PersistenceController controller = new PersistenceController(RuntimeEnvironment.getApplication());
        assertNull(controller.getElement("/get/demo/f1"));

        controller.setValue("/get/demo/f1", "1", "text/plain", "demo", "23", "1000", true);
        CacheElement element = controller.getElement("/get/demo/f1");
        assertEquals("/get/demo/f1 1 text/plain demo 23 1000",
                element.id + " " + element.version + " " + element.contentType + " " + element.platformId + " " + element.size + " " + element.downloadDate);
        assertTrue(element.shareable);
        // offline reads true even though setValue takes no offline argument, so the row gets it
        // when written.
        assertTrue(element.offline);

        controller.setValue("/get/demo/f1", "2", "text/html", "demo", "40", "2000", false);
        controller.close();
        element = new PersistenceController(RuntimeEnvironment.getApplication()).getElement("/get/demo/f1");
        assertEquals("2 text/html 40 2000", element.version + " " + element.contentType + " " + element.size + " " + element.downloadDate);
        assertFalse(element.shareable);
    }
}
