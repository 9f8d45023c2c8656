/*
 * Runs the app for watching, not for assertions. It starts Backend on the folder named by the
 * backend.data property and launches MainActivity under Robolectric with its log sent to standard
 * output. For launch.seconds seconds it idles the main looper every 10 ms and prints each new URL
 * the WebView loads, and then it pauses, stops and destroys the activity.
 */
package com.jaltelor.meetpdc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

/**
 * The start: the backend stand-in and MainActivity under Robolectric, kept running for
 * -Dlaunch.seconds while the app's log and each URL the WebView loads are printed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Backend.start(new File(System.getProperty("backend.data")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.main_webview);
        String shown = null;
        // Long.getLong returns null when launch.seconds is unset, so the unboxing throws and the
        // launch fails before looping.
        for (long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds"); System.currentTimeMillis() < end; ) {
            // Idling runs the work posted to the main thread, such as page loads started by the
            // activity.
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(shown)) System.out.println("WebView loads " + (shown = url));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
    }
}
