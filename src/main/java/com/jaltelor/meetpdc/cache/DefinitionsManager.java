/*
 * Downloads two definition files for a project in sequence, first the file definitions and then
 * the content definitions, each into a "-tmp" file beside its final path, and then rewrites both
 * into their final form. The manager is its own ResourceDownloader callback: currentUri records
 * which download just finished, so downloadDefinitions must run before any downloadComplete.
 * Content definitions grouped by language are flattened into one map keyed by id, and file
 * definitions are kept only when bound to one of those ids. The delegate is notified once the
 * second download has been processed.
 */
package com.jaltelor.meetpdc.cache;

import android.util.Log;

import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.networking.ResourceDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefinitionsManager implements ResourceDownloader.ResourceDownloaderResponse {

    private DefinitionsResponse delegate; //parent object

    private String token;

    private String fileDefinitionsPath;
    private String fileDefinitionsEndpoint;
    private String contentDefinitionsPath;
    private String contentDefinitionsEndpoint;

    /**
     * Holds the endpoint of the download in progress; downloadComplete compares it with
     * fileDefinitionsEndpoint to choose the next step.
     */
    private String currentUri;

    public DefinitionsManager(DefinitionsResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * The token and both path/endpoint pairs are kept in fields because the second download and
     * the post-processing happen later, in downloadComplete. Each endpoint is the service base URL
     * plus "/" plus projectId.
     */
    public void downloadDefinitions(String pathForDownloadedFileDefinitions, String pathForDownloadedContentDefinitions, String projectId, String authToken) {
        Log.d("SwA","Start download definitions");

        this.token = authToken;

        fileDefinitionsPath = pathForDownloadedFileDefinitions;
        fileDefinitionsEndpoint = Config.FILE_SERVICE_URL + "/" + projectId;

        contentDefinitionsPath = pathForDownloadedContentDefinitions;
        contentDefinitionsEndpoint = Config.CONTENT_SERVICE_URL + "/" + projectId;

        currentUri = fileDefinitionsEndpoint;
        // Downloading to the temporary path leaves the previous final file in place until
        // processing replaces it.
        ResourceDownloader downloader = new ResourceDownloader(this, fileDefinitionsPath+"-tmp", token);
        downloader.execute(currentUri);
    }

    @Override
    public void downloadComplete(String errorMsg) {
        Log.d("SwA","downloadComplete " + errorMsg);
        if(errorMsg==null) {
            if(currentUri.equals(fileDefinitionsEndpoint)) {
                ResourceDownloader downloader = new ResourceDownloader(this, contentDefinitionsPath+"-tmp", token);
                // currentUri moves to the content endpoint, so the next callback takes the
                // processing branch.
                currentUri = contentDefinitionsEndpoint;
                downloader.execute(currentUri);
            }
            else {
                try {
                    String jsonStr = Utils.getStringFromFile(contentDefinitionsPath+"-tmp");
                    JSONObject parsedObject = new JSONObject(jsonStr);
                    JSONObject structureForContentDefinitions = new JSONObject();

                    // The input is shaped {lang: {id: object}} and the output {id: object}. An id
                    // present in several languages keeps the object from the last language
                    // iterated, because put replaces the earlier entry. A non-object value under
                    // an id is logged and skipped.
                    Iterator<String> iterLang = parsedObject.keys();
                    while(iterLang.hasNext()) {
                        String lang = iterLang.next();
                        JSONObject langObj = parsedObject.getJSONObject(lang);
                        Iterator<String> iterIds = langObj.keys();
                        while(iterIds.hasNext()) {
                            String id = iterIds.next();
                            try {
                                JSONObject idObj = langObj.getJSONObject(id);
                                structureForContentDefinitions.put(id, idObj);
                            } catch (Exception e) {
                                Log.d("SwA", "Error reading ID " + id + " exception: " + e.toString());
                            }
                        }
                    }

                    /* Content definitions */
                    File file = new File(contentDefinitionsPath);
                    // Creating parent directories lets the write succeed when the target directory
                    // does not exist yet.
                    file.getParentFile().mkdirs();
                    FileOutputStream f = new FileOutputStream(contentDefinitionsPath);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f);
                    try {
                        outputStreamWriter.append(structureForContentDefinitions.toString());
                    } finally {
                        outputStreamWriter.close();
                    }
                    f.flush();
                    f.close();

                    // Only the content temp file is removed here; the file definitions temp file
                    // is still read below.
                    File tmpFile = new File(contentDefinitionsPath+"-tmp");
                    tmpFile.delete();


                    /* Filtrado para guardar solo aquellos que apliquen a los contenidos locales descargados */
                    try {
                        // A file entry is kept when any id in its boundTo array is a key of the
                        // flattened content map, and the loop stops at the first match; entries
                        // without boundTo are dropped. For example, boundTo ["x","y"] with only
                        // "y" in the content map keeps the file.
                        JSONObject structureForFileDefinitions = new JSONObject();
                        String filejsonStr = Utils.getStringFromFile(fileDefinitionsPath+"-tmp");
                        JSONObject parsedFileObject = new JSONObject(filejsonStr);
                        Iterator<String> iterFiles = parsedFileObject.keys();
                        while(iterFiles.hasNext()) {
                            String fileId = iterFiles.next();
                            JSONObject fileObj = parsedFileObject.getJSONObject(fileId);
                            if(fileObj.has("boundTo")) {
                                JSONArray boundTo = fileObj.getJSONArray("boundTo");
                                boolean exists = false;
                                for(int i=0;i<boundTo.length() && !exists;i++) {
                                    String boundId = boundTo.getString(i);
                                    if(structureForContentDefinitions.has(boundId)) {
                                        structureForFileDefinitions.put(fileId,fileObj);
                                        exists = true;
                                    }
                                }
                            }
                        }

                        new File(fileDefinitionsPath).getParentFile().mkdirs();
                        FileOutputStream f2 = new FileOutputStream(fileDefinitionsPath);
                        OutputStreamWriter outputStreamWriter2 = new OutputStreamWriter(f2);
                        try {
                            outputStreamWriter2.append(structureForFileDefinitions.toString());
                        } finally {
                            outputStreamWriter2.close();
                        }
                        f2.flush();
                        f2.close();

                        File tmpFile2 = new File(fileDefinitionsPath+"-tmp");
                        tmpFile2.delete();

                    }
                    catch(Exception e) {
                        // If this step fails, the content definitions are already rewritten, but
                        // the file definitions may not be, and their temp file is not deleted.
                        Log.d("SwA","Error removing files not bound to self contents");
                    }

                }
                catch(Exception e) {
                    Log.d("SwA","Error parsing content definitions"+e.toString());
                    e.printStackTrace();
                }
                delegate.definitionsDownloaded();
            }
        }
    }

    /**
     * Implemented by the owner to learn when processing of both downloads has finished.
     */
    public interface DefinitionsResponse{
        void definitionsDownloaded();
    }
}
