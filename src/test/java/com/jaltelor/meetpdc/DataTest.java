package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class DataTest extends AppTestBase {

    private static final String F1 = "\"f1\": {\"version\": 1, \"name\": \"guide.txt\", \"shareable\": true, \"boundTo\": [\"c1\"]}";

    /** The web app installed and the definitions saved as a synchronisation leaves them, f1, f2 and c1 in them. */
    private void startWithDefinitions() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        new File(filesDir, "definitions").mkdirs();
        Files.write(new File(filesDir, "definitions/files.json").toPath(),
                ("{" + F1 + ", \"f2\": {\"version\": 1, \"name\": \"agenda.html\", \"boundTo\": [\"c2\"]}}").getBytes());
        Files.write(new File(filesDir, "definitions/contents.json").toPath(), "{\"c1\": {\"version\": 1}}".getBytes());
        start(null);
    }

    /** f1 at version 2 in the stand-in and in the saved definitions, as its next definitions download brings it. */
    private void raiseF1() throws Exception {
        for (File file : new File[]{new File(data, "demo/files.json"), new File(filesDir, "definitions/files.json")}) {
            Files.write(file.toPath(), read(file).replace(F1, F1.replace("\"version\": 1", "\"version\": 2")).getBytes());
        }
    }

    private CacheElement element(String id) {
        return new PersistenceController(RuntimeEnvironment.getApplication()).getElement(id);
    }

    private void broadcastConnectivity(boolean noConnectivity) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resourcesAreFetchedOnceThenServedFromTheCache() throws Exception {
        startWithDefinitions();
        String f1 = read(new File(data, "demo/get/f1"));

        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("1", response.getHeaderField("x-amz-meta-version"));
        assertEquals(f1, read(new File(filesDir, "get/demo/f1")));
        assertEquals("1 text/plain true", element("/get/demo/f1").version + " " + element("/get/demo/f1").contentType + " " + element("/get/demo/f1").shareable);
        assertEquals("200 " + read(new File(data, "demo/get-content/c1")), local("GET", "/get-content/demo/c1?language=en", "token-1"));
        assertTrue(new File(filesDir, "get-content/demo/c1").isFile());

        Backend.requests.clear();
        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("200 ", local("HEAD", "/get/demo/f1", "token-1"));
        assertEquals("1 text/plain yes", response.getHeaderField("x-amz-meta-version") + " " + response.getContentType() + " " + response.getHeaderField("shareable"));
        assertTrue(Backend.requests.isEmpty());

        raiseF1();
        local("GET", "/get/demo/f1", "token-1");
        assertEquals("[GET delivery.api-host.example/get/demo/f1]", Backend.requests.toString());
        assertEquals("2", element("/get/demo/f1").version);

        assertEquals("200 " + read(new File(data, "demo/get/f3")), local("GET", "/get/demo/f3", "token-1"));
        assertFalse(new File(filesDir, "get/demo/f3").exists());
        assertNull(element("/get/demo/f3"));
        assertTrue(local("GET", "/get/demo/f9", "token-1").startsWith("404 "));
    }

    @Test
    public void offlineOnlyRecordedCopiesAreServedUntilBackOnline() throws Exception {
        startWithDefinitions();
        String f1 = read(new File(data, "demo/get/f1"));
        local("GET", "/get/demo/f1", "token-1");
        raiseF1();

        broadcastConnectivity(true);
        Backend.requests.clear();
        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("1", response.getHeaderField("x-amz-meta-version"));
        assertTrue(local("GET", "/get/demo/f2", "token-1").startsWith("503 "));
        assertTrue(Backend.requests.isEmpty());

        broadcastConnectivity(false);
        assertEquals("200 " + read(new File(data, "demo/get/f2")), local("GET", "/get/demo/f2", "token-1"));
        assertEquals("text/html", element("/get/demo/f2").contentType);
    }
}
