/*
 * Decides whether a backend resource can be served from local storage, and builds NanoHTTPD
 * responses either from the cached file or from a live HTTP connection. Each resource's metadata
 * (version, content type, shareable flag) is read and written through the PersistenceController
 * given to the constructor. The latest available version of each category comes from a downloaded
 * definitions JSON file. isInCache compares these two versions, and the serveLocal methods copy
 * the stored version and shareable flag into response headers.
 */
package com.jaltelor.meetpdc.cache;

import android.util.Log;

import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.MyServer;
import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CacheController {

    private PersistenceController persistenceController;

    public CacheController(PersistenceController pc) {
        persistenceController = pc;
    }

    /* Checks if a resource from the backend exists in the local cache */
    public boolean isInCache(String filePath, String pathForDownloadedFileDefinitions, String id, String language, boolean checkVersion, String documentType) {
        try {
                String[] opts = id.split("/");
                String catName = "MAIN-CATEGORY";
                if(opts.length>=4)
                    catName = opts[3];
                File downloadedFileDefinitionsFile = new File(pathForDownloadedFileDefinitions);
                if( !downloadedFileDefinitionsFile.exists() )
                    return false;
                File file = new File(filePath);
                if(!file.exists() || file.isDirectory()) {
                    Log.d("SwA", catName + " local file does not exist");
                    return false;
                }
                boolean isUpdated = true;
                if(checkVersion) {
                    int localVersion = -1;
                    String localVers = getLocalFileVersion(id);
                    if (localVers != null)
                        localVersion = Integer.parseInt(localVers);
                    int updaterVersion = -1;
                    String content = Utils.convertStreamToString(new FileInputStream(downloadedFileDefinitionsFile));
                    JSONObject parsedObject = new JSONObject(content);
                    // A category absent from the definitions is treated as not cached, even though
                    // the file itself exists.
                    if(!parsedObject.has(catName))
                        return false;
                    JSONObject catObj = parsedObject.getJSONObject(catName);
                    if(catObj.has("version")) {
                        updaterVersion = catObj.getInt("version");
                    }
                    if(updaterVersion > localVersion)
                        Log.d("SwA", catName + " updaterVersion=" + updaterVersion + " localVersion=" + localVersion);
                    isUpdated = updaterVersion <= localVersion;
                }
                return isUpdated;
        } catch (Exception e) {
            Log.d("SwA", "Error checking id file is in cache");
            Log.d("SwA", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /* Responds with headers of local file */
    public NanoHTTPD.Response serveLocalHeaders(String id, int statusCode) {
        CacheElement cacheElement = getLocalFile(id);
        String contentType = cacheElement.contentType;

        NanoHTTPD.Response response = MyServer.newFixedLengthResponse(
                NanoHTTPD.Response.Status.lookup(statusCode),
                contentType,
                "{\"response\":\"ok\"}");
        response.addHeader("x-amz-meta-version", cacheElement.version);
        String shareableString = cacheElement.shareable ? "yes":"no";
        response.addHeader("pragma", "shareable:" + shareableString);
        response.addHeader("shareable", shareableString);

        return response;
    }

    /* Creates and returns a server response containing a local file*/
    public NanoHTTPD.Response serveLocalFile(String id, String filePath, int statusCode) throws Exception {
        // The record lookup runs before the file is opened, so a missing record throws with no
        // stream left open.
        CacheElement cacheElement = getLocalFile(id);
        // The content type comes from the persisted record and is not derived from the file
        // itself; the length sent is File.length of the path given.
        String contentType = cacheElement.contentType;

        File downloadedFile = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(downloadedFile);
        long fileLength = downloadedFile.length();

        NanoHTTPD.Response response = MyServer.newFixedLengthResponse(
                NanoHTTPD.Response.Status.lookup(statusCode),
                contentType,
                fileInputStream, fileLength);
        response.addHeader("x-amz-meta-version", cacheElement.version);
        String shareableString = cacheElement.shareable ? "yes":"no";
        response.addHeader("pragma", "shareable:" + shareableString);
        response.addHeader("shareable", shareableString);

        return response;
    }

    /* Creates and returns a server response containing an online file*/
    public NanoHTTPD.Response serveOnlineFile(HttpURLConnection urlConnection, int statusCode) throws Exception {
        InputStream inputStream = urlConnection.getInputStream();
        long fileLength = urlConnection.getContentLength();
        String contentType = urlConnection.getContentType();
        NanoHTTPD.Response response = MyServer.newFixedLengthResponse(
                NanoHTTPD.Response.Status.lookup(statusCode),
                contentType,
                inputStream, fileLength);

        return response;
    }

    /* Gets the version of a resource if it stored locally */
    private String getLocalFileVersion(String id) {
        CacheElement element = persistenceController.getElement(id);
        if(element!=null)
            return element.version;
        return null;
    }

    /* Gets a resource if it stored locally */
    public CacheElement getLocalFile(String id) {
        return persistenceController.getElement(id);
    }

    /* Sets a resource version if it stored locally */
    public void setLocalFileVersion(String id, String version, String contentType, String platformId, String size, String downloadDate, boolean shareable) {
        persistenceController.setValue(id, version, contentType, platformId, size, downloadDate, shareable);
    }

}
