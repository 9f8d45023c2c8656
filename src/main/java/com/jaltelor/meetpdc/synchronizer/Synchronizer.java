/*
 * Reads two JSON definition files that map resource ids to descriptors, queues each resource whose
 * local copy is missing or older than the descriptor's version, and downloads the queued ones on
 * four worker threads. start stores the paths and credentials, and prepareLists fills both queues
 * before prepareConsumers launches the threads, so the queues exist before any worker calls
 * takeFile. Workers pull entries through the synchronized takeFile, which drains the file queue
 * before the content queue and tags each entry with its URL segment. Each download is saved under
 * rootFilesDir at the same relative path as the request, and a cache record is written keyed by
 * that path, which the version check later reads back.
 */
package com.jaltelor.meetpdc.synchronizer;

import android.util.Log;

import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer {

    /**
     * Queues of definition entries still to fetch; workers remove from their heads inside
     * takeFile, under the object's lock.
     */
    private ArrayList<JSONObject> contentDownloads;
    private ArrayList<JSONObject> filesDownloads;
    private DataResponseManager dataResponseManager;
    private String rootFilesDir;
    private String fileDefinitionsPath;
    private String contentDefinitionsPath;
    private String platformId;
    private String token;
    /**
     * total is the entry count of both definitions; done counts entries a worker has finished,
     * whether or not they were downloaded.
     */
    private int total, done = 0;
    /**
     * Number of workers that have not yet found the queues empty; the last one to reach zero
     * reports the end of synchronisation.
     */
    private int workers  =0;
    private final int MAX_WORKERS = 4;
    private PersistenceController persistenceController;

    public Synchronizer(DataResponseManager dataManager, PersistenceController persistenceController) {
        this.dataResponseManager = dataManager;
        this.persistenceController = persistenceController;
    }

    /**
     * The fields must be set first, because prepareLists and the workers build every path from
     * rootFilesDir and platformId.
     */
    public void start(String rootFilesDir, String fileDef, String contentDef, String platformId, String token) {

        Log.d("SwA", "Start Synchronizer");
        this.rootFilesDir = rootFilesDir;
        this.fileDefinitionsPath = fileDef;
        this.contentDefinitionsPath = contentDef;
        this.platformId = platformId;
        this.token = token;

        prepareLists();
        prepareConsumers();

    }


    /**
     * Parses both definitions and keeps only entries that pass shouldDownloadResource; any failure
     * before or while parsing leaves both queues empty.
     */
    private void prepareLists() {
        try {

            File fileDefFile = new File(fileDefinitionsPath);
            File contentDefFile = new File(contentDefinitionsPath);

            String filesStr = Utils.convertStreamToString(new FileInputStream(fileDefFile));
            String contentStr =  Utils.convertStreamToString(new FileInputStream(contentDefFile));

            JSONObject filesJson = new JSONObject(filesStr);

            filesDownloads = new ArrayList<>();

            Iterator<String> keys = filesJson.keys();
            while(keys.hasNext()) {

                String id = keys.next();
                try {
                    // Entries whose value is not a JSON object throw here and are skipped without
                    // being queued.
                    JSONObject file = filesJson.getJSONObject(id);

                    // The queue holds only the descriptor, so the id is stored inside it for the
                    // worker to rebuild the request path.
                    file.put("resourceId", id);
                    // The path "/get/<platformId>/<id>" is the one a worker rebuilds from
                    // resourceType "get", so both checks look at the same file and cache key.
                    if (shouldDownloadResource("/get/" + platformId + "/" + id, id, file)) {
                        filesDownloads.add(file);
                    }

                } catch (JSONException e) {
                }
            }
            JSONObject contentJson = new JSONObject(contentStr);

            contentDownloads = new ArrayList<>();



            Iterator<String> contentKeys = contentJson.keys();
            while(contentKeys.hasNext()) {

                String id = contentKeys.next();
                try {
                    JSONObject content = contentJson.getJSONObject(id);

                    content.put("resourceId", id);

                    if (shouldDownloadResource("/get-content/" + platformId + "/" + id, id, content)) {
                        contentDownloads.add(content);
                    }

                } catch (JSONException e) {
                }
            }

            // Counts every entry, queued or not: with 10 entries of which 6 are queued, the last
            // progress reported is 5/10.
            total = filesJson.length() + contentJson.length();

        } catch (Exception e) {
            // total keeps its previous value here; with empty queues no worker reports progress,
            // so it is not used.
            Log.d("SwA", "ERROR --> parsing definitions Jsons");
            // Nothing to synchronise: the workers still end and report it
            filesDownloads = new ArrayList<>();
            contentDownloads = new ArrayList<>();
        }
    }


    /*
       Check if the resource is missing locally or has a newer version available
     */

   private boolean shouldDownloadResource(String resourcePath, String resourceId, JSONObject resource) {

       // Any exception, such as a cached version that is not an integer, falls through to return
       // true and the resource is downloaded.
       try {
           File resourceFile = new File(rootFilesDir + resourcePath);


           // A missing path or a directory skips the comparison and the resource is always
           // downloaded.
           if (resourceFile.exists() && !resourceFile.isDirectory()) {


               CacheElement localElement = persistenceController.getElement(resourcePath);
               String localVersion = localElement != null ? localElement.version : null;
               // No cache record, or a record without a version, counts as version -1.
               int localV = localVersion != null ? Integer.parseInt(localVersion) : -1;


               // A descriptor without a version stays at -1, so an existing file with no cached
               // version (-1 > -1 is false) is not downloaded again.
               int updaterVersion = -1;

               if (resource.has("version")) {
                   updaterVersion = resource.getInt("version");
               }

               if (updaterVersion > localV) {
                   Log.d("SwA", resourceId + " updaterVersion=" + updaterVersion + " localVersion=" + localV);
               }

               // For example, descriptor version 3 against cached "2" gives true; equal versions
               // give false.
               return updaterVersion > localV;


           }
       } catch (Exception e) {
           Log.d("SwA", "Error checking if id must be downloaded in sinchonizer");
          Log.d("SwA", e.getMessage());
           e.printStackTrace();
       }

       return true;

    }


    /*
        Initialize threads that will request resources
     */

    private void prepareConsumers() {


        // All workers are counted before the first one starts, so the count reaches zero only at the end
        workers = MAX_WORKERS;
        // Each thread loops until takeFile returns null and then stops, so each one decrements
        // workers exactly once.
        for (int i = 0; i < MAX_WORKERS; i++) {
            new Thread(new Runnable() {

                boolean finished = false;
                public void run() {

                    while(!finished) {
                        JSONObject resource = takeFile();

                        if (resource == null) {
                            finished = true;
                        } else {

                            // Read before this entry is counted: with done 3 and total 12 the
                            // manager receives "0.25".
                            float progress = (done * 1.0f) / (total * 1.0f);

                            dataResponseManager.updateSynchronizerProgress(""+progress);

                            try {
                                String resourceType = resource.getString("resourceType");
                                String resourceId = resource.getString("resourceId");

                                String resourcePath = "/" + resourceType + "/" + platformId + "/" + resourceId;

                                // Checked again just before fetching, with the path rebuilt from
                                // resourceType, which equals the one prepareLists used.
                                if (shouldDownloadResource(resourcePath, resourceId, resource)) {
                                    Log.d("SwA", "Download resource " + resourcePath);
                                    downloadFile(resourcePath);
                                }


                            } catch (JSONException e) {
                                Log.d("SwA", "ERROR --> preparing for download");
                            }
                            // Counted even when the check said no or the descriptor lacked a
                            // field; it locks the same monitor as takeFile.
                            synchronized (Synchronizer.this) { done++; }
                        }
                    }
                }
            }).start();
        }
    }


    /*
        Download a resource in background and save it
     */


    private void downloadFile(String resourcePath) {

        // Stays null when offline, so the finally block disconnects only a connection that was
        // opened.
        HttpURLConnection urlConnection = null;
        try {

            String savePath = rootFilesDir + resourcePath;

            // Ids come from the definition files, so the resolved save path is confined to the
            // root before anything is written.
            if (!isInsideRootFilesDir(savePath)) {
                Log.d("SwA", "ERROR invalid resource path --> " + resourcePath);
                return;
            }

            // Offline, the code stays 404 and the request takes the error branch, so nothing is
            // saved or recorded.
            boolean shouldFetch = dataResponseManager.isOnline();
            int responseCode = 404;

            if (shouldFetch) {
                urlConnection = fetchUtils.fetchOnline(resourcePath, this.token, null , null, "d");
                responseCode = urlConnection.getResponseCode();
            }


            // Any 2xx or 3xx code is treated as success.
            if (responseCode >= 200 && responseCode < 400) {

                // The body is written before the headers are read, so the file length fallback
                // below sees the saved file.
                Utils.saveResourceToStorage(urlConnection.getInputStream(), savePath);

                Map<String, List<String>>  headers = urlConnection.getHeaderFields();

                List<String> versionArray = headers.get("x-amz-meta-version");
                // A missing version header stores "-1", which the version check reads back as -1.
                String responseVersion = versionArray != null ? versionArray.get(0) : "-1";


                List<String> shareableArray = headers.get("x-amz-meta-shareable");
                List<String> shareableArray2 = headers.get("Shareable");
                List<String> shareableArray3 = headers.get("Pragma");
                String responseShareable = "no";

                if(shareableArray != null) {
                    responseShareable = shareableArray.get(0);
                } else if(shareableArray2 != null) {
                    responseShareable = shareableArray2.get(0);
                } else if (shareableArray3 != null) {
                    String[] pragma = shareableArray3.get(0).split(":");
                    if (pragma.length > 2) responseShareable = pragma[2];
                }
                // Only the exact value "yes" marks the resource shareable.
                boolean shareable = responseShareable.equals("yes");


                List<String> sizeArray = headers.get("Content-Length");
                String fileSize = sizeArray != null ? sizeArray.get(0) : "" + new File(savePath).length();
                long timeMillis = (new Date()).getTime();
                // A response without Content-Type throws here; the outer catch logs it, leaving
                // the saved file without a cache record.
                String fileType = headers.get("Content-Type").get(0);

                // Keyed by resourcePath, the same key shouldDownloadResource passes to getElement.
                persistenceController.setValue(resourcePath, responseVersion, fileType, platformId, fileSize, timeMillis+"", shareable);

            }  else {
                Log.d("SwA", "ERROR downloading file --> "+responseCode+" -- "+resourcePath);
            }
        } catch(Exception e) {
            Log.d("SwA", "Error processing request in sinchronizer "+resourcePath);
            Log.d("SwA", ""+e.getMessage());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

    }


    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator keeps a root of
     * "/data/root" from accepting "/data/root2/x".
     */
    private boolean isInsideRootFilesDir(String path) throws IOException {
        String basePath = new File(rootFilesDir + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(basePath);
    }


    /*
       Function to obtain resource from queues
     */

    private synchronized JSONObject takeFile() {
        // Null tells the calling worker that both queues are empty.
        JSONObject res = null;

        try {
            // File resources are handed out before any content resource.
            if (filesDownloads.size() > 0) {
                res = filesDownloads.remove(0);
                res.put("resourceType", "get");
            } else if (contentDownloads.size() > 0) {
                res = contentDownloads.remove(0);
                res.put("resourceType", "get-content");
            } else {
                // A worker stops after its first null, so with four workers the count falls 4, 3,
                // 2, 1, 0 and only the last reports "undefined".
                workers--;

                if (workers == 0) {
                    dataResponseManager.updateSynchronizerProgress("undefined");
                }
            }

        } catch (Exception e) {
            Log.d("SwA", "ERROR --> setting resourceType");
        }
        return res;
    }

}
