/*
 * Checks the local server's data routes against Backend: resources are fetched once and then
 * served from the cache until their definition version rises, offline serving works, and links and
 * files are shared through the chooser with the follow-up "Did you send it?" dialog.
 * startWithDefinitions installs the web app and writes definitions as a synchronisation leaves
 * them, with f1 and f2 in files.json and c1 in contents.json. f3 exists in Backend's data but not
 * in the definitions, and f9 exists nowhere. Connectivity changes are simulated by broadcasting
 * CONNECTIVITY_ACTION.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class DataTest extends AppTestBase {

    /**
     * f1's entry is kept as one exact string so that raiseF1 can find it and replace its version;
     * any other spacing would leave the files unchanged.
     */
    private static final String F1 = "\"f1\": {\"version\": 1, \"name\": \"guide.txt\", \"shareable\": true, \"boundTo\": [\"c1\"]}";

    /** The web app installed and the definitions saved as a synchronisation leaves them, f1, f2 and c1 in them. */
    private void startWithDefinitions() throws Exception {
        copy(new File(data, "webapp"), new File(filesDir, "webapp"));
        new File(filesDir, "definitions").mkdirs();
        Files.write(new File(filesDir, "definitions/files.json").toPath(),
                ("{" + F1 + ", \"f2\": {\"version\": 1, \"name\": \"agenda.html\", \"boundTo\": [\"c2\"]}}").getBytes());
        Files.write(new File(filesDir, "definitions/contents.json").toPath(), "{\"c1\": {\"version\": 1}}".getBytes());
        start(null);
    }

    /** f1 at version 2 in the stand-in and in the saved definitions, as its next definitions download brings it. */
    private void raiseF1() throws Exception {
        // Both Backend's copy and the saved definitions get version 2, so the cache check and the
        // backend agree.
        for (File file : new File[]{new File(data, "demo/files.json"), new File(filesDir, "definitions/files.json")}) {
            Files.write(file.toPath(), read(file).replace(F1, F1.replace("\"version\": 1", "\"version\": 2")).getBytes());
        }
    }

    private CacheElement element(String id) {
        // A new controller opens the same "cache-db", so it reads what the app recorded.
        return new PersistenceController(RuntimeEnvironment.getApplication()).getElement(id);
    }

    private void broadcastConnectivity(boolean noConnectivity) {
        // EXTRA_NO_CONNECTIVITY true means offline; idling delivers the broadcast to the
        // activity's receiver before the next request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resourcesAreFetchedOnceThenServedFromTheCache() throws Exception {
        startWithDefinitions();
        String f1 = read(new File(data, "demo/get/f1"));

        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("1", response.getHeaderField("x-amz-meta-version"));
        assertEquals(f1, read(new File(filesDir, "get/demo/f1")));
        assertEquals("1 text/plain true", element("/get/demo/f1").version + " " + element("/get/demo/f1").contentType + " " + element("/get/demo/f1").shareable);
        assertEquals("200 " + read(new File(data, "demo/get-content/c1")), local("GET", "/get-content/demo/c1?language=en", "token-1"));
        assertTrue(new File(filesDir, "get-content/demo/c1").isFile());

        Backend.requests.clear();
        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("200 ", local("HEAD", "/get/demo/f1", "token-1"));
        assertEquals("1 text/plain yes", response.getHeaderField("x-amz-meta-version") + " " + response.getContentType() + " " + response.getHeaderField("shareable"));
        assertTrue(Backend.requests.isEmpty());

        raiseF1();
        local("GET", "/get/demo/f1", "token-1");
        assertEquals("[GET delivery.api-host.example/get/demo/f1]", Backend.requests.toString());
        assertEquals("2", element("/get/demo/f1").version);

        assertEquals("200 " + read(new File(data, "demo/get/f3")), local("GET", "/get/demo/f3", "token-1"));
        assertFalse(new File(filesDir, "get/demo/f3").exists());
        assertNull(element("/get/demo/f3"));
        assertTrue(local("GET", "/get/demo/f9", "token-1").startsWith("404 "));
    }

    @Test
    public void offlineOnlyRecordedCopiesAreServedUntilBackOnline() throws Exception {
        startWithDefinitions();
        String f1 = read(new File(data, "demo/get/f1"));
        local("GET", "/get/demo/f1", "token-1");
        raiseF1();

        broadcastConnectivity(true);
        Backend.requests.clear();
        assertEquals("200 " + f1, local("GET", "/get/demo/f1", "token-1"));
        assertEquals("1", response.getHeaderField("x-amz-meta-version"));
        assertTrue(local("GET", "/get/demo/f2", "token-1").startsWith("503 "));
        assertTrue(Backend.requests.isEmpty());

        broadcastConnectivity(false);
        assertEquals("200 " + read(new File(data, "demo/get/f2")), local("GET", "/get/demo/f2", "token-1"));
        assertEquals("text/html", element("/get/demo/f2").contentType);
    }

    /**
     * Set by share to the ACTION_CHOOSER intent started under SHARE_REQ_CODE.
     */
    private Intent chooser;

    /** Posts a share as the page does and returns the answer; the chooser's intent is in chooser. */
    private String share(String shareData) throws Exception {
        String answer = local("POST", "/share", "token-1", "{\"platformId\": \"demo\", \"shareData\": " + shareData + ", \"log\": {\"shared\": 1}}");
        ShadowActivity activity = shadowOf(controller.get());
        if (answer.startsWith("200 ")) {
            ShadowActivity.IntentForResult started;
            do { // the permissions request comes first
                waitFor(() -> activity.peekNextStartedActivityForResult() != null);
                started = activity.getNextStartedActivityForResult();
            } while (started.requestCode != controller.get().SHARE_REQ_CODE);
            chooser = started.intent;
        }
        return answer;
    }

    private void answerShareDialog(int button) throws Exception {
        // Delivers the chooser's result, which makes the activity ask whether the share was sent;
        // the sleep gives any log request time to reach Backend.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shared Did you send it?", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        assertEquals("Yes No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(button).performClick();
        Thread.sleep(300);
        waitFor(() -> true);
    }

    @Test
    public void aLinksShareOpensTheChooserAndYesSendsTheLogOnce() throws Exception {
        startWithDefinitions();
        assertEquals("200 {\"response\":\"ok\"}", share("{\"body\": \"See this\", \"attachments\": ["
                + "{\"identifier\": \"link~1\", \"url\": \"https://a.example/1\"}, {\"identifier\": \"link~2\", \"url\": \"https://a.example/2\"}]}"));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/plain", chooser.getAction() + " " + send.getAction() + " " + send.getType());
        assertEquals("See this\nhttps://a.example/1\nhttps://a.example/2\n", send.getStringExtra(Intent.EXTRA_TEXT));

        answerShareDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(data, "activity-log.jsonl").exists());
        answerShareDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new File(data, "activity-log.jsonl").exists());
        answerShareDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"platformId\":\"demo\",\"authorization\":\"token-1\",\"log\":{\"shared\":1}}\n", read(new File(data, "activity-log.jsonl")));
    }

    @Test
    public void aFileShareSendsCopiesInTheTempFolder() throws Exception {
        startWithDefinitions();
        local("GET", "/get/demo/f1", "token-1");
        local("GET", "/get/demo/f2", "token-1");
        new File(filesDir, "get/demo/f2").delete();

        share("{\"onlyLinks\": false, \"attachments\": [{\"identifier\": \"file~f1\", \"name\": \"a.txt\"}, {\"identifier\": \"file~f2\", \"name\": \"b.html\"}, "
                + "{\"identifier\": \"file~f3\", \"name\": \"c.txt\"}]}"); // f3 never fetched: no cache record
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        String provider = "content://com.jaltelor.meetpdc.meetpdc.fileprovider/files/temp/";
        assertEquals(Arrays.asList(Uri.parse(provider + "guide.txt"), Uri.parse(provider + "b.html"), Uri.parse(provider + "c.txt")),
                send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        for (String file : new String[]{"f1 guide.txt", "f2 b.html", "f3 c.txt"}) { // read as the receiving app reads it
            InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(provider + file.split(" ")[1]));
            assertEquals(read(new File(data, "demo/get/" + file.split(" ")[0])), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            in.close();
        }

        assertTrue(share("{\"onlyLinks\": false, \"attachments\": [{\"name\": \"a.txt\"}]}").startsWith("500 "));
    }
}
