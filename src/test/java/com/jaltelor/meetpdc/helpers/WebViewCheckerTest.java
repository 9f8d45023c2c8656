/*
 * Runs WebViewChecker.checkWebviewVersion on a fresh WebView with three user agents: Chrome 54
 * must raise an alert titled Update needed, while Chrome 120 and a user agent with no Chrome token
 * must raise none.
 */
package com.jaltelor.meetpdc.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewCheckerTest {

    private String alertFor(String userAgent) {
        // Reset first, so that getLatestAlertDialog can't return a dialog from an earlier call and
        // make a no-alert case look like an alert.
        ShadowAlertDialog.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        webView.getSettings().setUserAgentString(userAgent);
        WebViewChecker.checkWebviewVersion(activity, webView);
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void alertsOnlyForAnOldChrome() {
        assertEquals("Update needed", alertFor("Mozilla/5.0 (Linux; Android 7.0; wv) Chrome/54.0.2840.85 Mobile Safari/537.36"));
        assertNull(alertFor("Mozilla/5.0 (Linux; Android 14; wv) Chrome/120.0.6099.230 Mobile Safari/537.36"));
        assertNull(alertFor("Mozilla/5.0 (Linux; Android 14)"));
    }
}
