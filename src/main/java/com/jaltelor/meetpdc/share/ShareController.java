/*
 * Turns a share request given as JSON into an Android share Intent, and separately reports share
 * activity to a remote log. shareExternal reads onlyLinks, body and attachments. When files are
 * wanted, prepareFileUriForShare gives a content URI for each attachment, taken from a cached copy
 * on disk or downloaded into the temp folder. Otherwise shareExternal builds plain text from the
 * body and each attachment's url. Any exception while building the Intent is logged and makes
 * shareExternal return null.
 */
package com.jaltelor.meetpdc.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaltelor.meetpdc.cache.CacheController;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.VolleyQueueProvider;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareController {

    public static Intent shareExternal(DataResponseManager dataResponseManager, JSONObject shareData, String accessKey,
                                       CacheController cacheController, String contentDirectory, Context context, String accessToken) {
        Intent shareIntent = null;
        try {
            // onlyLinks defaults to true. Files are attached only when the JSON sets onlyLinks to
            // false and hasFiles finds a file identifier; otherwise links are sent even when file
            // attachments exist.
            boolean onlyLinks = true;
            String body = "";
            if (shareData.has("onlyLinks")) onlyLinks = shareData.getBoolean("onlyLinks");
            if (shareData.has("body")) body = shareData.getString("body");
            JSONArray attachments = new JSONArray();
            if (shareData.has("attachments")) attachments = shareData.getJSONArray("attachments");
            boolean hasFiles = hasFiles(attachments);
            if (!onlyLinks && hasFiles) {
                ArrayList<Uri> imageUris = new ArrayList<>();
                Uri imageUri;
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);
                    imageUri = prepareFileUriForShare(attachment, dataResponseManager, accessKey, cacheController, contentDirectory, context, accessToken);
                    // Attachments that yield no URI are skipped, so the Intent may carry fewer
                    // streams than there are attachments, or none at all.
                    if (imageUri != null) imageUris.add(imageUri);
                }
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("*/*");
            } else {
                // The text is the body and a newline, then each url followed by a newline: body Hi
                // with links a and b gives Hi\na\nb\n. An attachment without url throws, and the
                // method then returns null.
                StringBuilder shareText = new StringBuilder(body);
                shareText.append("\n");
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject links = attachments.getJSONObject(i);
                    shareText.append(links.getString("url"));
                    shareText.append("\n");
                }
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                shareIntent.setType("text/plain");
            }
        } catch (Exception e) {
            Log.d("SwA", "Error sharing file " + e.getMessage());
            e.printStackTrace();
        }
        return shareIntent;
    }

    /**
     * Returns true at the first identifier containing file~ anywhere in it; an attachment reached
     * without an identifier throws JSONException.
     */
    private static boolean hasFiles(JSONArray attachments) throws JSONException {
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            String identifier = attachment.getString("identifier");
            if (identifier.contains("file~")) return true;
        }
        return false;
    }

    /**
     * Identifiers have the form prefix~path, and only the prefix file is handled; any other prefix
     * returns null. An identifier without ~ throws when its path is read, and the exception
     * reaches the catch in shareExternal.
     */
    private static Uri prepareFileUriForShare(JSONObject attachment, DataResponseManager dataResponseManager, String accessKey,
                                              CacheController cacheController, String contentDirectory, Context context, String accessToken) throws Exception {
        String identifier = attachment.getString("identifier");
        String name = attachment.getString("name");
        String[] identifierParts = identifier.split("~");
        String identifierPrefix = identifierParts[0];
        String accessPath = identifierParts[1];
        if (identifierPrefix.equals("file")) {
            // The cache key and the file on disk share one relative path: accessKey k and path a/b
            // give /get/k/a/b under contentDirectory.
            String relativePath = "/get/" + accessKey + "/" + accessPath;
            CacheElement cacheElement = cacheController.getLocalFile(relativePath);
            String fullPath = contentDirectory + relativePath;
            File targetFile = new File(fullPath);
            // The local file is used only when it has a cache row, exists on disk and is listed by
            // the DataResponseManager. Otherwise it is downloaded when online, or null is
            // returned.
            if (cacheElement != null && targetFile.exists() && dataResponseManager.isInDefinitions(accessPath)) {
                String mime = cacheElement.contentType;
                try {
                    String fileName = dataResponseManager.getFileName(accessPath);
                    // The fallback name is file, a random number from 0 to 99998, and the
                    // extension for the cached content type, such as file4821.pdf for
                    // application/pdf.
                    if (fileName == null || fileName.equals(""))
                        fileName = "file" + new Random().nextInt(99999) + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    // A temp copy under the chosen name is shared, not the cached file itself. If
                    // copying or creating the URI fails, the error is logged and the method
                    // returns null.
                    File tempCopy = Utils.copyToTemp(targetFile, fileName, contentDirectory);
                    Uri contentUri = FileProvider.getUriForFile(context,
                            "com.jaltelor.meetpdc.meetpdc.fileprovider",
                            tempCopy);
                    return contentUri;

                } catch (Exception e) {
                    Log.d("SwA", "Error while preparing attachment for share");
                }

            } else if (dataResponseManager.isOnline()) {
                HttpURLConnection downloadConnection = fetchUtils.fetchOnline(relativePath, accessToken, "false", null, null);
                int responseCode = downloadConnection.getResponseCode();
                String responseMsg = downloadConnection.getResponseMessage();
                // Codes 200 to 399 count as success, so a 304 is saved as the file, while a 404 or
                // 500 is logged and yields null.
                if (responseCode < 200 || responseCode >= 400) {
                    Log.d("SwA", "ERROR downloading attachment " + responseCode + " " + responseMsg + " " + relativePath);
                    downloadConnection.disconnect();
                } else { //OK
                    File tempFolder = new File(contentDirectory + "/temp");
                    File tempTarget = new File(tempFolder, name);
                    // The name comes from the share JSON, so a name such as ../x that resolves
                    // outside the temp folder is refused before anything is written.
                    if (!isInsideFolder(tempFolder, tempTarget)) {
                        Log.d("SwA", "Invalid attachment name " + name);
                        downloadConnection.disconnect();
                        return null;
                    }
                    InputStream fileInputStream = downloadConnection.getInputStream();
                    String tempFile = contentDirectory + "/temp/" + name;
                    Utils.saveResourceToStorage(fileInputStream, tempFile);
                    downloadConnection.disconnect();
                    Uri contentUri = FileProvider.getUriForFile(context,
                            "com.jaltelor.meetpdc.meetpdc.fileprovider",
                            tempTarget);
                    return contentUri;
                }
            } else {
                Log.d("SwA", "No online in share time");
            }
        }
        return null;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Appending the separator stops a sibling such as temp2 from passing as inside temp.
        // Canonical paths resolve .. segments before the comparison.
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Sends the share data as a PUT with the access token as the Authorization header; the result
     * is only logged.
     */
    public static void sendShareLog(Context context, JSONObject data, String platformId, String accessToken) {
        String url = "https://activity-log.example/" + platformId;
        Log.d("SwA", url + " -- " + data.toString());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SwA", "onResponse " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SwA", "Response error" + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        VolleyQueueProvider.getInstance(context).getQueue().add(jsObjRequest);
    }
}
