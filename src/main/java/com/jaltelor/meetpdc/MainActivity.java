/*
 * Hosts a web app inside a WebView and serves its files from a local HTTP server (MyServer) rooted
 * at the app's files directory under /webapp/, loading index.html from localhost once the files
 * are present. On a fresh start WebAppUpdater decides whether the web app must first be deployed
 * or downloaded; a progress bar shows until webappDownloadCompleted starts the server. A recreated
 * activity skips that and restores the WebView state instead. The WebChromeClient shows fullscreen
 * video in a separate container and turns page file inputs into a dialog offering a content picker
 * or the camera, whose results come back through onActivityResult.
 */
package com.jaltelor.meetpdc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.helpers.ConnectivityChangeReceiver;
import com.jaltelor.meetpdc.helpers.Timer;
import com.jaltelor.meetpdc.helpers.WebViewChecker;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.localserver.MyServer;
import com.jaltelor.meetpdc.share.ShareController;
import com.jaltelor.meetpdc.webapp.WebAppUpdater;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private WebChromeClient mWebChromeClient;
    private FrameLayout customViewContainer;
    private ProgressBar progressbar;
    private WebView wv;
    /**
     * True while no usable web app is on disk. It starts true, so webappDownloadCompleted also
     * starts the server on a restored instance, where onCreate never computes it.
     */
    private boolean noWebappAvailable = true;
    private WebAppUpdater webAppUpdater;
    private MyServer server;
    private DataResponseManager dataManager;
    /**
     * Set only on recreation from saved state, so startServer keeps the restored page instead of
     * reloading index.html.
     */
    private boolean restoring = false;
    /**
     * Non-null while a fullscreen view from the page is shown in customViewContainer in place of
     * the WebView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Request code for the share flow; setPendingShareLog keeps the log until a result with this
     * code comes back.
     */
    public final int SHARE_REQ_CODE = 3254;
    private JSONObject pendingShareLog;
    private String pendingShareLogPlatformId;
    private ConnectivityChangeReceiver connectivityChanges;

    public String WEBAPP_PATH;
    public String WEBAPP_ZIP_PATH;
    public String WEBAPP_VERSION_PATH;
    public String STACK_TEMP_PATH;
    public String STACK_PATH;

    /**
     * The three request codes (567, 2 and 4000) must differ, since onActivityResult picks its
     * branch by code alone.
     */
    private final int FILECHOOSER_RESULTCODE = 567;
    /**
     * Callback of the chooser that takes one Uri; each chooser callback is cleared once it has
     * been answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;

    /**
     * Absolute path of the photo file the camera is asked to write; it survives recreation through
     * onSaveInstanceState.
     */
    private String mCurrentPhotoPath;
    private static final int REQUEST_GET_THE_THUMBNAIL = 4000;

    /**
     * The click handlers pick an action by position, so index 0 must stay the content picker and
     * index 1 the camera.
     */
    private String[] items = {
            "Get Content",
            "Take Picture"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The measurement named "all" ends in startServer, after index.html is requested.
        Timer.start("all");

        // WEBAPP_PATH is the document root given to the local server below; version.json and
        // stack.json inside it sit beside the served files.
        WEBAPP_PATH = this.getFilesDir().getAbsolutePath() + "/webapp/";
        WEBAPP_ZIP_PATH = this.getFilesDir().getAbsolutePath() + "/webapp.zip";
        WEBAPP_VERSION_PATH = this.getFilesDir().getAbsolutePath() + "/webapp/version.json";
        STACK_TEMP_PATH = this.getFilesDir().getAbsolutePath() + "/stack.json";
        STACK_PATH = this.getFilesDir().getAbsolutePath() + "/webapp/stack.json";

        setContentView(R.layout.activity_main);
        setTheme(R.style.AppTheme);

        // Hiding the action bar can fail when the theme provides none; the exception is swallowed
        // so startup continues.
        try{
            this.getSupportActionBar().hide();
        }
        catch (Exception ignored) { }

        customViewContainer = findViewById(R.id.customViewContainer);
        wv = findViewById(R.id.main_webview);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // # performance # cache
        settings.setAppCacheEnabled(false);
        // With no cache, each request goes to the local server, so files replaced on disk are read
        // fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // # performance # autoplay videos
        settings.setMediaPlaybackRequiresUserGesture(false);
        // # performance # hardware acceleration
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is shown at a time; a second request is refused at once
                // by telling its callback it is hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                mCustomView = view;
                wv.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                if (mCustomView == null)
                    return;

                wv.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);

                customViewContainer.removeView(mCustomView);
                // The WebView is told the fullscreen view is gone before the reference is cleared,
                // so a later show is accepted.
                customViewCallback.onCustomViewHidden();

                mCustomView = null;
			}

            // Legacy file chooser entry points
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // The three legacy signatures are looked up by name by older WebViews; all of them
                // go to the same single-Uri handler and ignore the accept type and capture hints.
                openFileChooserImpl(uploadMsg);
            }
            public void openFileChooser(ValueCallback<Uri>  uploadMsg) {
                openFileChooserImpl(uploadMsg);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooserImpl(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                openFileChooserImplForAndroid5(filePathCallback);
                // Returning true promises the WebView that the callback will be answered, here by
                // onActivityResult or by a dialog cancel.
                return true;
            }

        };

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(mWebChromeClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content follows the build flag, which is false in this
            // release build; the API exists from KitKat on.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        WebViewChecker.checkWebviewVersion(this, wv);

        // Ask for permissions:
        PermissionsChecker checker = new PermissionsChecker(this);
		checker.checkAllPermissions();

        // Init data manager: 
        dataManager = new DataResponseManager(this);
        // The server is created here but only started by startServer, once web app files exist
        // under WEBAPP_PATH.
        server = new MyServer("localhost", Config.LOCALHOST_PORT, new File(WEBAPP_PATH), false, null, dataManager);
        connectivityChanges = new ConnectivityChangeReceiver(dataManager);
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(connectivityChanges, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        progressbar = findViewById(R.id.webappdowload_progressbar);

        if (savedInstanceState == null) {
            // Clear temp
            emptyTempFolder();

            webAppUpdater = new WebAppUpdater(this, dataManager);
            // The web app is usable only if its files exist and no update is waiting. For example,
            // existing files with a pending update give true, so the progress bar is shown and the
            // update is deployed.
            noWebappAvailable = !(webAppUpdater.webAppExists() && !webAppUpdater.hasPendingUpdate());

            if(noWebappAvailable) {
                progressbar.setVisibility(View.VISIBLE);
                wv.setVisibility(View.GONE);

                // Deploy update first time
                if(webAppUpdater.hasPendingUpdate())
                    webAppUpdater.deployPendingUpdate();
            } else {
                progressbar.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
            }

            // Then check if it is outdated
            webAppUpdater.checkWebAppVersion(noWebappAvailable);

            // With usable files the server starts now; otherwise webappDownloadCompleted starts it
            // later.
            if(!noWebappAvailable) startServer();
		} else {
		    // Re-open if already exists
            restoring = true;
            // Shows the WebView and starts the freshly built server for this new instance.
            webappDownloadCompleted();
            wv.restoreState(savedInstanceState);
            // Restored so that a camera result arriving after recreation still finds its file.
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
    }

    private void emptyTempFolder() {
        // Only the entries directly inside temp are deleted; the directory itself stays.
        File filetemp = new File(this.getFilesDir().getAbsolutePath() + "/temp/");
        if (filetemp.exists() && filetemp.isDirectory()) {
            String[] filesindir = filetemp.list();
            for (int i = 0; i < filesindir.length; i++) {
                new File(filetemp, filesindir[i]).delete();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history and page go into the bundle that onCreate later passes to
        // restoreState.
        wv.saveState(outState);
        // The camera may still be writing the photo when the activity is recreated
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    public void webappDownloadCompleted() {
        // Called when files are ready, and from onCreate on restoration; the server starts only on
        // the first call, while noWebappAvailable is still true.
        progressbar.setVisibility(View.GONE);
        wv.setVisibility(View.VISIBLE);
        if(noWebappAvailable) startServer();
        noWebappAvailable = false;
    }

    private void startServer() {
        try {
            // A running server is not started again, but the page is still loaded unless the
            // activity is restoring.
            if (server.isAlive()) Log.d("SwA", "Server already alive");
            else {
                server.start();
                Log.d("SwA", "Start server");
            }
            if(!restoring) wv.loadUrl("http://localhost:" + Config.LOCALHOST_PORT + "/index.html");
            Timer.end("all");
        } catch (IOException e) {
            Log.d("SwA", "Error starting server " +e.getMessage());
        }
    }

    private Date lastProgressUpdate;
    /**
     * Passes steps as a raw JavaScript argument to document.onSynchronizerUpdate. Calls are
     * throttled to one per 100 ms, except that "undefined" always goes through.
     */
    public void updateSynchronizerProgress(String steps) {
        long tms = 0;
        if(lastProgressUpdate != null) tms = lastProgressUpdate.getTime();

        Date now = new Date();
        // On the first call tms is 0, so diff is the current epoch time and the update is sent; a
        // call 40 ms after the last send is dropped.
        long diff = now.getTime() - tms;

        if(steps.equals("undefined") || diff > 100) {
            lastProgressUpdate = new Date();
            wv.loadUrl("javascript:document.onSynchronizerUpdate(" + steps + ")");
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (wv.canGoBack())
            wv.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if(server != null) {
            // The server and receiver created in onCreate are released here, and the data
            // manager's database is closed last.
            if(server.isAlive()) server.stop();
            else Log.d("SwA", "Server already alive");
        }

        unregisterReceiver(connectivityChanges);
        dataManager.closeDB();
        super.onDestroy();
    }

    public void setPendingShareLog(JSONObject log, String platformID) {
        pendingShareLog = log;
        pendingShareLogPlatformId = platformID;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("SwA", " # onActivityResult # requestCode=" + requestCode +" # resultCode="+resultCode);
        // After the share activity returns, whatever its result code, the user is asked whether to
        // record the share.
        if(requestCode == SHARE_REQ_CODE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.share_dialog_title);
            builder.setMessage(R.string.share_dialog_message);
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // Do logs
                    try {
                        // The pending log is sent with the current token at most once and then
                        // cleared; failures are only logged.
                        if(pendingShareLog != null && pendingShareLogPlatformId != null) {
                            ShareController.sendShareLog(MainActivity.this, pendingShareLog, pendingShareLogPlatformId, dataManager.getToken());
                            pendingShareLog = null;
                            pendingShareLogPlatformId = null;
                        }
                    } catch (Exception e) {
                        Log.e("SwA", "Error logging share after send");
                    }
                }
            });
            builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                   //Do nothing
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if(requestCode==FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;

            }
            // A cancel or a missing intent yields null, which the single-Uri callback reads as no
            // file.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }else if(requestCode==FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5)
                return;
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            // The array callback gets an empty array rather than null on cancel, so the page can
            // choose again.
            if(result != null) {
                Log.v("SwA", " # result.getPath()=" + result.getPath());
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                // Cancel uri
                mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
            }
            mUploadMessageForAndroid5 = null;
        }
        else if(requestCode == REQUEST_GET_THE_THUMBNAIL) {
			// A written photo is announced to the media scanner, then handed as a file Uri to
			// whichever chooser is waiting.
			if (resultCode == RESULT_OK) {
				File file = new File(mCurrentPhotoPath);
				Uri uri = Uri.fromFile(file);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				this.sendBroadcast(mediaScanIntent);

                Uri galleryUri = Uri.fromFile(file);
                answerFileChooser(galleryUri);
			} else {
                // On cancel, any file the camera left behind is removed.
                File file = new File(mCurrentPhotoPath);
                Log.v("SwA", " # file=" + file.exists());
                if(file.exists()) {
					file.delete();
				}
                // Release the pending chooser so the page can open it again
                answerFileChooser(null);
            }
		}
    }

    /**
     * Answers the chooser that started the camera, either path, or none after a recreation; a
     * null uri is "no file".
     */
    private void answerFileChooser(Uri uri) {
        // The array-based chooser is checked first; only a callback that was set is answered and
        // cleared.
        if (mUploadMessageForAndroid5 != null) {
            mUploadMessageForAndroid5.onReceiveValue(uri == null ? new Uri[] {} : new Uri[]{uri});
            mUploadMessageForAndroid5 = null;
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        }
    }
	
	/**
	 * Legacy path with a single-Uri callback; cancelling answers it with null, its "no file".
	 */
	private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        // Stored before the dialog opens, so the matching onActivityResult branch or the cancel
        // listener can answer it.
        mUploadMessage = uploadMsg;
        new AlertDialog.Builder(this)
            .setItems
                (items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Compares the entry text: the first entry opens an image-only content
                    	// picker, the second the camera.
                    	if (items[which].equals(items[0])) {
                            Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            pickFileIntent.setType("image/*");
                            MainActivity.this.startActivityForResult(Intent.createChooser(pickFileIntent, "File Chooser"), FILECHOOSER_RESULTCODE);
						} else if (items[which].equals(items[1])) {
               				dispatchTakePictureIntent();
						}
                        dialog.dismiss();
                    }
                }
                )
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v("SwA", " # onCancel");
                        // Dismissing the dialog without a choice answers null, letting the page
                        // open another chooser.
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                        dialog.dismiss();
                    }
                }
            )
            .show();
    }
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        new AlertDialog.Builder(this)
            .setItems
                (items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (items[which].equals(items[0])) {
                            Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            // This path accepts any type, wrapped in an explicit chooser, and
                            // returns under its own request code.
                            pickFileIntent.setType("*/*");
                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, pickFileIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            MainActivity.this.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                       } else if (items[which].equals(items[1])) {
                       		dispatchTakePictureIntent();
						}
                       dialog.dismiss();
                    }
                }
                )
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v("SwA", " # onCancel");
                        // A cancel answers an empty array, which the array callback reads as no
                        // file.
                        mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
                        mUploadMessageForAndroid5 = null;
                        dialog.dismiss();
                    }
                }
            )
            .show();
    }

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageURI = null;
		// A photo file is created only when some app can handle the capture intent.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {         
			try {
				// FileProvider gives the camera app a content Uri to the private file; the
				// authority must match the provider declared for this app.
				imageURI = FileProvider.getUriForFile(this, "com.jaltelor.meetpdc.meetpdc.fileprovider", createImageFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Without a Uri, the chooser is answered at once so it is not left waiting.
		if (imageURI != null) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI); 
			startActivityForResult(takePictureIntent, REQUEST_GET_THE_THUMBNAIL);
		} else {
			// No camera app or no photo file: answer with no file so the page can open a chooser again
			answerFileChooser(null);
		}
	}

	private File createImageFile() throws IOException {
		// Names follow JPEG_yyyyMMdd_HHmmss_ plus digits added by createTempFile, so two photos
		// taken in the same second still get different names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		// This is the same temp folder that emptyTempFolder clears on a fresh start.
		File tempDir= new File(this.getFilesDir().getAbsolutePath() + "/temp/");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		File image = File.createTempFile(imageFileName, ".jpg", tempDir);

		// Recorded before returning so onActivityResult can find or delete the file.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
}
