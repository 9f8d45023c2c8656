/*
 * Drives synchronization for platform demo through the app's local server and checks what it
 * keeps: the definitions files, the downloaded resources and their cache rows read back through
 * PersistenceController. Which resources were delivered is read from Backend.requests, and the
 * list is cleared between runs so that only the newest downloads are counted.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class SynchronizeTest extends AppTestBase {

    /**
     * The URL whose loading marks the end of a run; synchronize waits for it.
     */
    private static final String DONE = "javascript:document.onSynchronizerUpdate(undefined)";

    private void synchronize() throws Exception {
        // Resets the last URL so that the wait below can't be met by DONE from an earlier run.
        webView().loadUrl("about:blank");
        // The ok answer only starts the run; its end is seen through the WebView URL instead.
        assertEquals("200 {\"response\":\"ok\"}", local("GET", "/synchronize?platformId=demo", "token-1"));
        waitFor(() -> DONE.equals(lastUrl()));
    }

    private List<String> deliveries() {
        List<String> seen = new ArrayList<>();
        // Iterates over an array copy, since the synchronized list may still grow from other
        // threads, and toArray on it holds the list's lock.
        for (String request : Backend.requests.toArray(new String[0])) {
            // Keeps only delivery requests and drops the host, e.g. "GET
            // delivery.api-host.example/get/demo/f1" becomes "/get/demo/f1".
            if (request.contains("delivery.")) seen.add(request.substring(request.indexOf('/')));
        }
        // Sorting in natural String order makes the comparison independent of the order in which
        // requests arrived.
        seen.sort(null);
        return seen;
    }

    @Test
    public void synchronizeDownloadsTheBoundResourcesThenOnlyTheNewerOnes() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        start(null);
        synchronize();

        // The raw file text is compared, so it must match org.json's compact form exactly, without
        // spaces.
        assertEquals(new JSONObject("{\"c1\":{\"version\":1},\"c2\":{\"version\":1}}").toString(),
                read(new File(filesDir, "definitions/contents.json")));
        JSONObject files = new JSONObject(read(new File(filesDir, "definitions/files.json")));
        assertTrue(files.has("f1") && files.has("f2") && files.length() == 2);
        // The first run fetches each bound resource once: two contents through /get-content and
        // two files through /get.
        assertEquals(Arrays.asList("/get-content/demo/c1", "/get-content/demo/c2", "/get/demo/f1", "/get/demo/f2"), deliveries());
        assertEquals(read(new File(data, "demo/get/f2")), read(new File(filesDir, "get/demo/f2")));
        assertEquals(read(new File(data, "demo/get-content/c1")), read(new File(filesDir, "get-content/demo/c1")));
        // A fresh controller reads the cache row that the run wrote for f1.
        CacheElement element = new PersistenceController(RuntimeEnvironment.getApplication()).getElement("/get/demo/f1");
        assertEquals("1 text/plain demo 23 true", element.version + " " + element.contentType + " " + element.platformId
                + " " + element.size + " " + element.shareable);
        assertTrue(Long.parseLong(element.downloadDate) > 0);

        // After clearing, unchanged versions must lead to no downloads at all.
        Backend.requests.clear();
        synchronize();
        assertEquals(Arrays.asList(), deliveries());

        // Raises the version of the guide.txt entry, which is f1; the text must match the data
        // file's spacing exactly, or replace changes nothing and the checks below fail.
        Files.write(new File(data, "demo/files.json").toPath(), read(new File(data, "demo/files.json"))
                .replace("\"version\": 1, \"name\": \"guide.txt\"", "\"version\": 2, \"name\": \"guide.txt\"").getBytes());
        synchronize();
        assertEquals(Arrays.asList("/get/demo/f1"), deliveries());
        assertEquals("2", new PersistenceController(RuntimeEnvironment.getApplication()).getElement("/get/demo/f1").version);
    }

    @Test
    public void aFailedDefinitionsDownloadKeepsTheSavedDefinitions() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        start(null);
        synchronize();
        String files = read(new File(filesDir, "definitions/files.json"));
        String contents = read(new File(filesDir, "definitions/contents.json"));

        // Breaks both sources: files.json becomes an empty object and contents.json is gone, so
        // its read throws and Backend.serve answers 404.
        Files.write(new File(data, "demo/files.json").toPath(), "{}".getBytes());
        new File(data, "demo/contents.json").delete();
        webView().loadUrl("about:blank");
        // The answer isn't checked here, only what happens to the saved files.
        local("GET", "/synchronize?platformId=demo", "token-1");
        waitFor(() -> Backend.requests.contains("GET content.api-host.example/demo"));
        Thread.sleep(300); // lets the failed answer reach the main thread
        waitFor(() -> true);
        // Both saved definitions must be unchanged byte for byte, so neither the empty object nor
        // the failed answer replaced them.
        assertEquals(files, read(new File(filesDir, "definitions/files.json")));
        assertEquals(contents, read(new File(filesDir, "definitions/contents.json")));
        // No DONE callback was loaded, so a failed run leaves about:blank as the last URL.
        assertEquals("about:blank", lastUrl());
    }
}
