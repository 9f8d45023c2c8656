package com.jaltelor.meetpdc.networking;

import android.os.AsyncTask;

import com.jaltelor.meetpdc.helpers.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the url given to execute into a file, then tells the delegate on the main thread:
 * null on success, else an error message, with no file left at the path.
 */
public class ResourceDownloader extends AsyncTask<String, Void, String> {

    private ResourceDownloaderResponse delegate;
    private String path;
    private String token;

    public ResourceDownloader(ResourceDownloaderResponse delegate, String path, String token) {
        this.delegate = delegate;
        this.path = path;
        this.token = token;
    }

    /**
     * Runs off the main thread and uses only urls[0]. Any status outside 200–299 returns a message
     * and writes nothing.
     */
    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (token != null) connection.setRequestProperty("Authorization", token);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return "HTTP " + responseCode + " for " + urls[0];
            }
            Utils.saveResourceToStorage(connection.getInputStream(), path);
            return null;
        } catch (Exception e) {
            // Removes a partly written file; the result of the delete is ignored.
            new File(path).delete();
            return "Error downloading " + urls[0] + ": " + e;
        }
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        delegate.downloadComplete(errorMsg);
    }

    public interface ResourceDownloaderResponse {
        void downloadComplete(String errorMsg);
    }
}
