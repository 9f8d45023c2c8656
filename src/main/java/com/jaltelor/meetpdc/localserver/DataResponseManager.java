/*
 * Routes the local server's data requests to one of three paths: /synchronize starts a definitions
 * download and then a Synchronizer run on the UI thread, /share builds a share intent and opens a
 * chooser, and every other routed URI is a backend resource served through CacheController. A
 * resource is answered from the cache when CacheController accepts the local copy. While offline,
 * it is answered from the local file only if the cache database still has a record for it.
 * Otherwise it is fetched from the delivery service: fetched files listed in the definitions are
 * saved and recorded before being served, and other files are streamed straight through. The
 * online flag and the token are volatile so that the server's request threads see the latest
 * values written elsewhere. Any exception thrown inside a route becomes a 500 plain-text answer.
 */
package com.jaltelor.meetpdc.localserver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jaltelor.meetpdc.MainActivity;
import com.jaltelor.meetpdc.cache.CacheController;
import com.jaltelor.meetpdc.cache.DefinitionsManager;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.share.ShareController;
import com.jaltelor.meetpdc.synchronizer.Synchronizer;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Answers the page's data routes of the local server: backend resources through the offline
 * cache, synchronisation and sharing. The token is the last Authorization header a request
 * carried.
 */
public class DataResponseManager {

    /**
     * The activity receives progress and share calls, and its UI thread runs the synchronisation
     * and the chooser launch.
     */
    private MainActivity activity;
    private PersistenceController persistenceController;
    private CacheController cacheController;
    /**
     * The app's files directory, to which resource URIs are appended, so /get/demo/f1 is stored at
     * <filesDir>/get/demo/f1.
     */
    private String contentRoot;
    /**
     * files.json holds the ids served under /get and contents.json the ids served under
     * /get-content; serveResource picks one by the URI's first segment.
     */
    private String fileDefinitionsPath;
    private String contentDefinitionsPath;
    /**
     * Set from the active network at construction and changed afterwards only through
     * setUpdatedNetworkStatus.
     */
    private volatile boolean online;
    /**
     * Null until a request carries an Authorization header; a later request without the header
     * keeps the previous value.
     */
    private volatile String token;

    public DataResponseManager(MainActivity activity) {
        this.activity = activity;
        persistenceController = new PersistenceController(activity);
        cacheController = new CacheController(persistenceController);
        contentRoot = activity.getFilesDir().getAbsolutePath();
        fileDefinitionsPath = contentRoot + "/definitions/files.json";
        contentDefinitionsPath = contentRoot + "/definitions/contents.json";
        // getActiveNetworkInfo returns null when there is no active network, which is why null
        // counts as offline.
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        online = network != null && network.isConnected();
    }

    public boolean isOnline() {
        return online;
    }

    public void setUpdatedNetworkStatus(boolean online) {
        this.online = online;
    }

    public String getToken() {
        return token;
    }

    /**
     * Posted to the UI thread because the activity updates its views; steps is passed on
     * unchanged.
     */
    public void updateSynchronizerProgress(final String steps) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateSynchronizerProgress(steps);
            }
        });
    }

    /**
     * Reads and parses files.json on every call; a missing or malformed file counts as empty, so
     * the answer is false.
     */
    public boolean isInDefinitions(String id) {
        return readDefinitions(fileDefinitionsPath).has(id);
    }

    public String getFileName(String id) {
        JSONObject file = readDefinitions(fileDefinitionsPath).optJSONObject(id);
        // Gives null both when the id is absent and when its entry has no "name".
        return file == null ? null : file.optString("name", null);
    }

    /**
     * Any read or parse failure yields an empty object, so callers treat absent definitions as
     * having no entries instead of failing.
     */
    private JSONObject readDefinitions(String path) {
        try {
            return new JSONObject(Utils.getStringFromFile(path));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void closeDB() {
        persistenceController.close();
    }

    /**
     * The token is stored before routing, so a /share or /synchronize request uses the header it
     * carries itself.
     */
    Response serve(NanoHTTPD.IHTTPSession session) {
        String authorization = session.getHeaders().get("authorization");
        if (authorization != null) token = authorization;
        String uri = session.getUri();
        try {
            if (uri.equals("/synchronize")) return synchronize(session.getParms().get("platformId"));
            if (uri.equals("/share")) return share(session);
            return serveResource(session, uri);
        } catch (Exception e) {
            Log.d("SwA", "Error serving " + uri + " " + e);
            return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error serving " + uri);
        }
    }

    /**
     * The token is captured now, so a later request that changes it does not affect this run; ok
     * is returned at once, before the download or synchronisation has happened.
     */
    private Response synchronize(final String platformId) {
        final String authToken = token;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Synchronizer starts only from the definitionsDownloaded callback, after the
                // new definitions files have been written to the two paths it reads.
                new DefinitionsManager(new DefinitionsManager.DefinitionsResponse() {
                    @Override
                    public void definitionsDownloaded() {
                        new Synchronizer(DataResponseManager.this, persistenceController)
                                .start(contentRoot, fileDefinitionsPath, contentDefinitionsPath, platformId, authToken);
                    }
                }).downloadDefinitions(fileDefinitionsPath, contentDefinitionsPath, platformId, authToken);
            }
        });
        return ok();
    }

    private Response serveResource(NanoHTTPD.IHTTPSession session, String uri) throws Exception {
        Map<String, String> parms = session.getParms();
        String language = parms.get("language");
        String documentType = parms.get("documentType");
        boolean head = session.getMethod() == NanoHTTPD.Method.HEAD;
        // uri is /get/<platformId>/<fileId> or /get-content/<platformId>/<contentId>
        String[] parts = uri.split("/");
        String platformId = parts[2];
        String filePath = contentRoot + uri;
        String definitionsPath = parts[1].equals("get") ? fileDefinitionsPath : contentDefinitionsPath;

        // Version checking is on unless the query says exactly "false"; the query string is not
        // part of getUri, so /get-content/demo/c1?language=en still maps to the file
        // get-content/demo/c1.
        if (cacheController.isInCache(filePath, definitionsPath, uri, language, !"false".equals(parms.get("checkVersion")), documentType)) {
            return serveLocal(uri, filePath, head);
        }
        // Offline, a file on disk is served only when the database still has its record; anything
        // else gets 503 and no backend request is made.
        if (!online) {
            if (new File(filePath).isFile() && cacheController.getLocalFile(uri) != null) return serveLocal(uri, filePath, head);
            return NanoHTTPD.newFixedLengthResponse(Status.SERVICE_UNAVAILABLE, NanoHTTPD.MIME_PLAINTEXT, "Offline and not cached");
        }
        HttpURLConnection connection = fetchUtils.fetchOnline(uri, token, parms.get("checkVersion"), language, documentType);
        int responseCode = connection.getResponseCode();
        // Backend statuses below 200 or from 400 up are passed to the page with the same code, for
        // example 404 for an unknown id.
        if (responseCode < 200 || responseCode >= 400) {
            return NanoHTTPD.newFixedLengthResponse(Status.lookup(responseCode), NanoHTTPD.MIME_PLAINTEXT, "Backend answered " + responseCode);
        }
        // Only ids listed in the definitions are cached; f3 in the tests is streamed from the
        // connection with no file and no record.
        if (!readDefinitions(definitionsPath).has(parts[3])) {
            return cacheController.serveOnlineFile(connection, responseCode);
        }
        Utils.saveResourceToStorage(connection.getInputStream(), filePath);
        // The record keeps the version header, the content type, the Content-Length text and the
        // download time in epoch milliseconds as a string; shareable is true only for the exact
        // header value "yes".
        cacheController.setLocalFileVersion(uri, connection.getHeaderField("x-amz-meta-version"), connection.getContentType(), platformId,
                connection.getHeaderField("Content-Length"), "" + new Date().getTime(), "yes".equals(connection.getHeaderField("x-amz-meta-shareable")));
        // Served from the saved file, so the first answer goes through the same path as later
        // cached answers.
        return serveLocal(uri, filePath, head);
    }

    private Response serveLocal(String uri, String filePath, boolean head) throws Exception {
        // HEAD gets only the recorded headers; the status is 200 in both branches.
        return head ? cacheController.serveLocalHeaders(uri, 200) : cacheController.serveLocalFile(uri, filePath, 200);
    }

    /**
     * NanoHTTPD's parseBody puts a raw POST body under "postData"; a missing platformId or
     * shareData makes getString throw, which gives a 500, while log may be absent and stays null.
     */
    private Response share(NanoHTTPD.IHTTPSession session) throws Exception {
        Map<String, String> body = new HashMap<>();
        session.parseBody(body);
        JSONObject request = new JSONObject(body.get("postData"));
        final String platformId = request.getString("platformId");
        final JSONObject log = request.optJSONObject("log");
        final Intent shareIntent = ShareController.shareExternal(this, request.getJSONObject("shareData"), platformId,
                cacheController, contentRoot, activity, token);
        if (shareIntent == null) {
            return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error sharing");
        }
        // The pending log is stored before the chooser starts, so it is in place when the result
        // comes back under SHARE_REQ_CODE.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setPendingShareLog(log, platformId);
                activity.startActivityForResult(Intent.createChooser(shareIntent, null), activity.SHARE_REQ_CODE);
            }
        });
        return ok();
    }

    private static Response ok() {
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", "{\"response\":\"ok\"}");
    }
}
