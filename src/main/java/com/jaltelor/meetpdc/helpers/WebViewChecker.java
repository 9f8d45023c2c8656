package com.jaltelor.meetpdc.helpers;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.jaltelor.meetpdc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the user to update Android System WebView when its Chrome version is too old for the web
 * app.
 */
public class WebViewChecker {

    private static final int MIN_CHROME_VERSION = 55;

    /**
     * Only a user agent with a "Chrome/<major>" token is checked; without one no dialog shows. A
     * major of 54 or lower, against the minimum of 55, asks for the update.
     */
    public static void checkWebviewVersion(Activity activity, WebView webView) {
        Matcher matcher = Pattern.compile("Chrome/(\\d+)").matcher(webView.getSettings().getUserAgentString());
        if (matcher.find() && Integer.parseInt(matcher.group(1)) < MIN_CHROME_VERSION) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.webview_update_title)
                    .setMessage(R.string.webview_update_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
