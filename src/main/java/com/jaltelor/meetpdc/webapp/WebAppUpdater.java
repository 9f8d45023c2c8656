/*
 * Keeps a locally unpacked web app in step with a remote one. checkWebAppVersion compares the
 * local version file with a remote version JSON and starts a zip download through WebAppDownloader
 * when they differ or no local app exists. The downloader calls back downloadComplete, which saves
 * the remote stack JSON to a temporary path and unpacks the zip straight away only if the download
 * succeeded and the caller reported no web app available. Otherwise the zip stays on disk as a
 * pending update, which hasPendingUpdate detects and deployPendingUpdate installs. The paths are
 * copied from the activity at construction.
 */
package com.jaltelor.meetpdc.webapp;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaltelor.meetpdc.MainActivity;
import com.jaltelor.meetpdc.helpers.Decompress;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.VolleyQueueProvider;
import com.jaltelor.meetpdc.networking.WebAppDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class WebAppUpdater implements WebAppDownloader.WebAppDownloaderResponse {

    private DataResponseManager dataManager;
    private MainActivity context;
    private String WEBAPP_PATH = "";
    private String WEBAPP_VERSION_PATH = "";
    private String WEBAPP_ZIP_PATH = "";
    private String STACK_TEMP_PATH = "";
    private String STACK_PATH = "";
    private boolean noWebappAvailable;



    public WebAppUpdater(MainActivity context, DataResponseManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
        this.WEBAPP_PATH = context.WEBAPP_PATH;
        this.WEBAPP_ZIP_PATH = context.WEBAPP_ZIP_PATH;
        this.STACK_TEMP_PATH = context.STACK_TEMP_PATH;
        this.STACK_PATH = context.STACK_PATH;
        this.WEBAPP_VERSION_PATH = context.WEBAPP_VERSION_PATH;
    }


    /**
     * Same test checkWebAppVersion uses to decide whether a local version can be compared.
     */
    public boolean webAppExists() {
        File webApp = new File(WEBAPP_PATH);
        File webAppVersion = new File(WEBAPP_VERSION_PATH);

        return webApp.exists() && webApp.isDirectory() && webAppVersion.exists();
    }


    /**
     * The flag is kept for downloadComplete, which runs later on the response callback.
     */
    public void checkWebAppVersion(boolean noWebappAvailable) {

        this.noWebappAvailable = noWebappAvailable;

        File webApp = new File(WEBAPP_PATH);
        File webAppVersion = new File(WEBAPP_VERSION_PATH);

        // With no local app or version file there is nothing to compare, so the zip is downloaded
        // without a version request.
        if (webApp.exists()  && webApp.isDirectory() && webAppVersion.exists()) {
            //download version.json
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, "https://updates.example/version.json", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String updaterVersion = response.getString("version");

                                String localJsonStr = Utils.getStringFromFile(WEBAPP_VERSION_PATH);
                                JSONObject localVersionJson = new JSONObject(localJsonStr);

                                String localVersion = localVersionJson.getString("version");

                              // Any difference, newer or older, triggers a download.
                              if( Utils.versionCompare(localVersion, updaterVersion) != 0) {
                                    Log.d("SwA", "versions " + updaterVersion + " " + localVersion );

                                    downloadNewWebAppVersion();
                                }
                            } catch (Exception e) {
                                // A parsing failure downloads nothing and does not call
                                // downloadComplete, so this path does not notify the activity.
                                Log.d("SwA", "Response version: nooooooo");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("SwA", "Response error" + error);
                            // A failed version request is handled as a failed download: the stack
                            // is still fetched but nothing is deployed.
                            downloadComplete("ko");
                        }
                    });

// Add the request to the RequestQueue.
            VolleyQueueProvider.getInstance(context).getQueue().add(req);
        } else {
            downloadNewWebAppVersion();
        }

    }


    private void downloadNewWebAppVersion() {
        Log.d("SwA", "Must download new version");
        // The downloader writes to WEBAPP_ZIP_PATH and reports back through downloadComplete.
        new WebAppDownloader(this, WEBAPP_ZIP_PATH).execute("https://updates.example/webapp.zip");
    }





    @Override
    public void downloadComplete(String result) {

        Log.d("SwA", "File downloaded");

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, "https://updates.example/stack.json", null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("SwA", "Stack "+response.toString());
                    // The stack goes to the temporary path; only deployWebapp moves it to
                    // STACK_PATH.
                    File stackFile = new File(STACK_TEMP_PATH);

                    FileOutputStream f = new FileOutputStream(stackFile);
                    try {
                        f.write(response.toString().getBytes());
                    } finally {
                        f.close();
                    }

                    // Without both conditions the zip is left in place, so hasPendingUpdate
                    // reports it for a later deployPendingUpdate.
                    if (result.equals("ok") && noWebappAvailable) {
                        deployWebapp();
                    }
                    context.webappDownloadCompleted();
                    Log.d("SwA", "Webapp updater finished");
                } catch (Exception e) {
                    Log.d("SwA", "Response stack: nooooooo");
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("SwA", "Response error"+error);
                        context.webappDownloadCompleted();
                    }
                });

// Add the request to the RequestQueue.
        VolleyQueueProvider.getInstance(context).getQueue().add(req);
    }



    /**
     * Unpacks the zip into WEBAPP_PATH, then deletes the zip and promotes the temporary stack
     * file; returns false on any failure.
     */
    private boolean deployWebapp() {
        try {

            Log.d("SwA", "Deploy new Webapp");
            File appFolder = new File(WEBAPP_PATH);
            appFolder.mkdirs();

            File zipFile = new File(WEBAPP_ZIP_PATH);
            FileInputStream fis = new FileInputStream(zipFile);

            Decompress d = new Decompress(fis, WEBAPP_PATH);
            boolean unpacked = d.unpackZip();

            fis.close();
            // The zip is deleted only after a successful unpack, so a failed one stays pending.
            if (!unpacked) return false;
            zipFile.delete();

            File stackFile = new File(STACK_PATH);
            // The old stack file is removed first because File.renameTo onto an existing file
            // depends on the platform.
            if (stackFile.exists()) stackFile.delete();

            new File(STACK_TEMP_PATH).renameTo(new File(STACK_PATH));
            return true;
        } catch (Exception e) {
            Log.d("SwA", "Error unzipping webapp");
            return false;
        }
    }


    /**
     * A zip on disk means a downloaded version that has not been deployed, or whose unpacking
     * failed.
     */
    public boolean hasPendingUpdate() {
        File pendingUpdate = new File(WEBAPP_ZIP_PATH);
        return pendingUpdate.exists();
    }


    private void deleteLastWebappVersion() {

        File webAppFolder = new File(WEBAPP_PATH);
        Utils.deleteRecursive(webAppFolder);
    }

    /**
     * The old app is removed before unpacking, so files absent from the new zip do not remain.
     */
    public void deployPendingUpdate() {
        Log.d("SwA", "Deploy pending webapp update");
        deleteLastWebappVersion();
        if (!deployWebapp()) {
            // No web app is left: the partial one goes too, so checkWebAppVersion downloads a new one
            deleteLastWebappVersion();
            return;
        }
        // Reached only when deployWebapp succeeds.
        context.webappDownloadCompleted();
        Log.d("SwA", "Webapp updater finished");
    }
}
