/*
 * Covers installing and updating the web app that the local server on port 7082 serves. The cases
 * are a first start with nothing installed, a newer version that is downloaded as webapp.zip but
 * only deployed at the next start, a pending zip that is cut short, and an update server that
 * fails. State passes between starts through the files folder, where webapp/ holds the deployed
 * app and webapp.zip a pending update. Each outcome is read from those files, from the WebView's
 * last URL and from what the local server returns.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebAppTest extends AppTestBase {

    /**
     * The page loaded once a web app is deployed.
     */
    private static final String INDEX = "http://localhost:7082/index.html";

    @Test
    public void firstStartInstallsTheWebAppWithItsSubfolders() throws Exception {
        // Only created, not started, so the state before start can be checked: the progress bar
        // shown and the WebView hidden.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webappdowload_progressbar).getVisibility());
        assertEquals(View.GONE, webView().getVisibility());
        controller.start().resume().visible();

        // With nothing copied in, the web app has to be fetched and unpacked first; loading INDEX
        // marks the end of that.
        waitFor(() -> INDEX.equals(lastUrl()));
        assertEquals(View.GONE, activity.findViewById(R.id.webappdowload_progressbar).getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertTrue(new File(filesDir, "webapp/stack.json").isFile());
        // The zip doesn't remain once it has been unpacked.
        assertFalse(new File(filesDir, "webapp.zip").exists());
        assertTrue(local("GET", "/index.html", null).contains("Web app 1.0.0"));
        // The expected body ends in a newline, so the served file must end in one too.
        assertEquals("200 {\"version\":\"1.0.0\"}\n", local("GET", "/version.json", null));
        // webapp.zip has no directory entries: js/ is made for its file
        assertTrue(local("GET", "/js/app.js", null).startsWith("200 document.title"));
    }

    @Test
    public void aNewVersionIsDownloadedThenDeployedAtTheNextStart() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        // Only the served data becomes 2.0.0 while the installed copy stays at 1.0.0; Backend zips
        // data/webapp on each request, so the downloaded zip carries 2.0.0.
        Files.write(new File(data, "webapp/version.json").toPath(), "{\"version\":\"2.0.0\"}".getBytes());
        start(null);
        // stack.json at the files folder root shows that the update was fetched, yet 1.0.0 is
        // still served until the next start.
        waitFor(() -> new File(filesDir, "stack.json").exists());
        assertTrue(new File(filesDir, "webapp.zip").exists());
        assertTrue(local("GET", "/version.json", null).contains("1.0.0"));

        // The second start deploys the pending zip: the zip is removed, INDEX is loaded, 2.0.0 is
        // served, and stack.json now sits inside webapp/.
        start(null);
        assertFalse(new File(filesDir, "webapp.zip").exists());
        assertEquals(INDEX, lastUrl());
        assertTrue(local("GET", "/version.json", null).contains("2.0.0"));
        assertTrue(new File(filesDir, "webapp/stack.json").isFile());
    }

    @Test
    public void aPendingUpdateThatFailsToUnpackIsDownloadedAgain() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        // A valid one-entry zip is built in memory so that the truncation below leaves a broken
        // pending update.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(read(new File(data, "webapp/index.html")).getBytes());
        }
        Files.write(new File(filesDir, "webapp.zip").toPath(), Arrays.copyOf(zip.toByteArray(), 50)); // cut inside index.html
        controller = Robolectric.buildActivity(MainActivity.class).create();
        assertNull(lastUrl()); // nothing is loaded before a web app is deployed
        controller.start().resume().visible();
        // Reaching INDEX with 1.0.0 served and no webapp.zip left shows that the broken zip didn't
        // stop the start and wasn't kept.
        waitFor(() -> INDEX.equals(lastUrl()));
        assertTrue(local("GET", "/index.html", null).contains("Web app 1.0.0"));
        assertFalse(new File(filesDir, "webapp.zip").exists());
    }

    @Test
    public void anInstalledWebAppStartsWhenTheUpdateServerFails() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        // Points the running backend at a folder that doesn't exist, so every file read throws and
        // is answered with 404 Not found.
        Backend.start(new File(data, "missing"));
        start(null);
        waitFor(() -> Backend.requests.contains("GET updates.example/stack.json"));
        for (int i = 0; i < 30; i++) { // a failed stack.json is not asked for again
            Thread.sleep(100);
            waitFor(() -> true);
        }
        // Counts on a copy of the list, since the app may still add to it while frequency
        // iterates; about three seconds of polling have passed by now.
        assertEquals(1, Collections.frequency(new ArrayList<>(Backend.requests), "GET updates.example/stack.json"));
        assertEquals(INDEX, lastUrl());
        assertTrue(local("GET", "/index.html", null).contains("Web app 1.0.0"));
        assertFalse(new File(filesDir, "webapp.zip").exists());
    }
}
