/*
 * Checks MainActivity's bridges between the page and Android: the file chooser with its content
 * picker and camera options, fullscreen video, back navigation, and what survives a recreation and
 * what destroy releases. Each test copies the web app into filesDir before starting the activity.
 * The tests call the WebChromeClient that the activity set on the WebView directly and answer
 * started activities through ShadowActivity. Every chooser answer is collected in answers, so its
 * size counts how many times the page was answered.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class BridgesTest extends AppTestBase {

    /**
     * Each element is one answer to the page's callback; an empty array means no file was chosen.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private MainActivity startInstalled() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        return start(null);
    }

    private WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    /** Opens the page's file chooser and picks an item of its dialog, or cancels it with -1. */
    private void choose(int item) {
        // The callback is answers::add; true means the activity has taken over answering it.
        assertTrue(chrome().onShowFileChooser(webView(), answers::add, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists "Get Content" first and "Take Picture" second, so item 0 opens the
        // picker and item 1 the camera.
        assertEquals("Get Content", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Take Picture", dialog.getListView().getAdapter().getItem(1));
        if (item < 0) dialog.cancel();
        else shadowOf(dialog).clickOnItem(item);
        // Idling runs the work queued by the click or the cancel before the test inspects the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Discards started activities with other request codes and returns null when none matches.
     */
    private ShadowActivity.IntentForResult started(int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(controller.get()).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started;
    }

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE; without it, choosing Take Picture answers an
     * empty array at once, as the first step of the camera test shows.
     */
    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private File photo(ShadowActivity.IntentForResult capture) {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the provider URI back to a file: a path such as /files/temp/JPEG_….jpg loses its
        // "/files/" prefix and is resolved under filesDir.
        return new File(filesDir, output.getPath().substring("/files/".length()));
    }

    @Test
    public void theFileChooserAnswersThePickedUriOrNone() throws Exception {
        startInstalled();
        choose(0);
        ShadowActivity.IntentForResult picker = started(MainActivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT, picker.intent.getAction() + " " + getContent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        choose(0);
        shadowOf(controller.get()).receiveResult(started(MainActivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5).intent, Activity.RESULT_CANCELED, null);
        choose(-1);
        assertEquals(0, answers.get(1).length + answers.get(2).length);
        assertEquals(3, answers.size());
    }

    @Test
    public void theCameraWritesIntoTheTempFolderAndACancelDeletesIt() throws Exception {
        startInstalled();
        choose(1);
        assertArrayEquals(new Uri[0], answers.get(0));

        installCamera();
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            choose(1);
            ShadowActivity.IntentForResult capture = started(4000);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertTrue(output.toString().matches("content://com\\.jaltelor\\.meetpdc\\.meetpdc\\.fileprovider/files/temp/JPEG_\\d{8}_\\d{6}_\\d+\\.jpg"));
            File photo = photo(capture);
            assertTrue(photo.isFile());
            // Writes through the provider URI, so the bytes must land in the temp file that
            // photo() resolves.
            OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output); // as the camera app writes
            out.write(new byte[]{1, 2, 3});
            out.close();
            shadowOf(controller.get()).receiveResult(capture.intent, result, null);
            assertEquals(result == Activity.RESULT_OK, photo.exists());
            if (photo.exists()) assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[]{Uri.fromFile(photo)} : new Uri[0], answers.get(answers.size() - 1));
        }
        assertEquals(3, answers.size());
    }

    @Test
    public void theCameraAnswersTheLegacyChooserAndARecreatedActivity() throws Exception {
        startInstalled();
        installCamera();
        List<Uri> legacy = new ArrayList<>();
        Method open = chrome().getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(chrome(), (ValueCallback<Uri>) legacy::add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult capture = started(4000);
        shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Uri.fromFile(photo(capture))), legacy);

        choose(1);
        File photo = photo(started(4000));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        start(state).onActivityResult(4000, Activity.RESULT_CANCELED, null); // the camera returns to the new activity
        assertFalse(photo.exists());
    }

    @Test
    public void fullscreenVideoIsShownOnceThenHidden() throws Exception {
        startInstalled();
        FrameLayout container = controller.get().findViewById(R.id.customViewContainer);
        View video = new View(controller.get());
        List<String> hidden = new ArrayList<>();
        chrome().onShowCustomView(video, () -> hidden.add("first"));
        chrome().onShowCustomView(new View(controller.get()), () -> hidden.add("second"));
        assertEquals("[second]", hidden.toString());
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));

        chrome().onHideCustomView();
        chrome().onHideCustomView();
        assertEquals("[second, first]", hidden.toString());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void backGoesBackInTheHistoryElseLeaves() throws Exception {
        MainActivity activity = startInstalled();
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsThePageAndDestroyReleasesEverything() throws Exception {
        new File(filesDir, "temp").mkdirs();
        new File(filesDir, "temp/old.jpg").createNewFile();
        startInstalled();
        assertFalse(new File(filesDir, "temp/old.jpg").exists());

        new File(filesDir, "temp/kept.jpg").createNewFile();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Backend.requests.clear();
        start(state);
        assertTrue(new File(filesDir, "temp/kept.jpg").exists());
        assertNotEquals("http://localhost:7082/index.html", lastUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertTrue(local("GET", "/index.html", null).startsWith("200 "));
        assertTrue(Backend.requests.isEmpty());

        new File(filesDir, "definitions").mkdirs();
        Files.write(new File(filesDir, "definitions/files.json").toPath(), "{\"f1\": {\"version\": 1}}".getBytes());
        assertTrue(local("GET", "/get/demo/f1", null).startsWith("200 ")); // recorded in the database
        // getActiveDatabases is a hidden static method, so it is reached by reflection to list the
        // SQLite databases still open.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        assertNotEquals("[]", active.invoke(null).toString());
        destroyActivity();
        try {
            local("GET", "/index.html", null);
            throw new AssertionError("the local server still answers");
        } catch (ConnectException stopped) {
            // the server is stopped
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertEquals("[]", active.invoke(null).toString());
    }
}
