/*
 * Builds the delivery service's URL for a resource URI and opens an HttpURLConnection to it,
 * adding only the query parameters and the Authorization header whose values are non-null.
 */
package com.jaltelor.meetpdc.networking;

import android.net.Uri;

import com.jaltelor.meetpdc.config.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class fetchUtils {

    /**
     * Opens the delivery service's resource at uri; the connection is returned unread.
     */
    public static HttpURLConnection fetchOnline(String uri, String token, String checkVersion, String language, String documentType) throws IOException {
        // Uri.Builder encodes the appended values; for example, "/get/demo/f1" with language "en"
        // becomes DELIVERY_URL + "/get/demo/f1?language=en". Nothing is sent until the caller
        // reads the response.
        Uri.Builder builder = Uri.parse(Config.DELIVERY_URL + uri).buildUpon();
        if (checkVersion != null) builder.appendQueryParameter("checkVersion", checkVersion);
        if (language != null) builder.appendQueryParameter("language", language);
        if (documentType != null) builder.appendQueryParameter("documentType", documentType);
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        if (token != null) connection.setRequestProperty("Authorization", token);
        return connection;
    }
}
