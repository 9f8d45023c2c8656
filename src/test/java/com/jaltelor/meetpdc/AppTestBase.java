/*
 * Shared setup for the app tests. Each test gets a fresh copy of the backend data in a temporary
 * folder, Backend is started on that copy with its request log cleared, and filesDir is
 * Robolectric's app files folder. Subclasses call start to build MainActivity, waitFor to idle the
 * main looper until a condition holds, local to send HTTP requests to the app's server on port
 * 7082 as the page does, and read to get file contents. After each test the activity is torn down.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Starts MainActivity as Robolectric builds it, against the backend stand-in on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A per-test copy, so a test may rewrite it, as DataTest's raiseF1 does, without changing the
     * source data.
     */
    protected File data;
    protected File filesDir;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        data = Files.createTempDirectory("backend").toFile();
        copy(new File(System.getProperty("backend.data")), data);
        Backend.start(data);
        // Cleared after start so that assertions see only the requests made during the test.
        Backend.requests.clear();
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void destroyActivity() {
        // Destroying the activity is what stops its local server and closes its database, as
        // BridgesTest checks.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    protected static void copy(File from, File to) throws Exception {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            // Files.walk lists a directory before its contents, so createDirectories runs before
            // files are copied into it; with from=/a, /a/demo/files.json goes to
            // <to>/demo/files.json, and existing files are replaced.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    protected MainActivity start(Bundle savedState) {
        // Tears down any running activity first, so two activities never run at once.
        destroyActivity();
        controller = Robolectric.buildActivity(MainActivity.class);
        // Passing saved state makes onCreate see the bundle, as a recreation would.
        if (savedState == null) controller.setup();
        else controller.setup(savedState);
        return controller.get();
    }

    protected WebView webView() {
        return controller.get().findViewById(R.id.main_webview);
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls for up to 20 seconds, idling the main looper each time so posted UI work runs, and
        // then asserts once more so that a timeout fails the test.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last answer of local(), for its headers. */
    protected static HttpURLConnection response;

    /** A request to the app's local server, as the page makes it: "<status> <body>". */
    protected static String local(String method, String path, String token, String... body) throws Exception {
        response = (HttpURLConnection) new URL("http://localhost:7082" + path).openConnection();
        response.setRequestMethod(method);
        response.setRequestProperty("Connection", "close"); // NanoHTTPD sends a body after HEAD too
        if (token != null) response.setRequestProperty("Authorization", token);
        if (body.length > 0) {
            response.setDoOutput(true);
            response.setRequestProperty("Content-Type", "application/json");
            response.getOutputStream().write(body[0].getBytes(StandardCharsets.UTF_8));
        }
        int status = response.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read instead; it can be null, which gives a result such as "404 " with an
        // empty body.
        InputStream in = status < 400 ? response.getInputStream() : response.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
