/*
 * Checks that a launch with the web app already unpacked in the files folder shows the WebView at
 * once and hides the download progress bar. It also checks that the last permission request holds
 * exactly these six permissions in this order, that a ConnectivityChangeReceiver is registered for
 * connectivity changes, and that the index page is loaded from the local server on port 7082.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.jaltelor.meetpdc.helpers.ConnectivityChangeReceiver;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest extends AppTestBase {

    @Test
    public void startsAndServesAnInstalledWebApp() throws Exception {
        // The web app is in place before start, so every check below runs straight after start
        // with no waitFor.
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        MainActivity activity = start(null);

        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webappdowload_progressbar).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Takes the first receiver registered for CONNECTIVITY_ACTION; if none is registered,
        // get(0) throws and the test fails.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0) instanceof ConnectivityChangeReceiver);
        assertEquals("http://localhost:7082/index.html", lastUrl());
        assertTrue(local("GET", "/index.html", null).contains("Web app 1.0.0"));
    }
}
