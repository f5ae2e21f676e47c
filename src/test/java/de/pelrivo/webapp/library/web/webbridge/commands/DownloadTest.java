/*
 * Drives the download.* bridge commands against the system DownloadManager, which DownloadShadow
 * lets the tests inspect and steer. A download command enqueues a request and keeps a
 * local_downloads record, listed by listDownloads and found by its downloadID. The tests play the
 * system's part: they write the file, set a request's status, and broadcast
 * ACTION_DOWNLOAD_COMPLETE. They then check the record, the getStatus answers and the JavaScript
 * callbacks the page receives. Each test gets a fresh session that has already reported its DOM
 * ready.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.DownloadShadow;
import de.pelrivo.webapp.start.PageShadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * DownloadShadow gives access to each enqueued request so a test can read its URI, title and
 * destination, and set its status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, DownloadShadow.class})
public class DownloadTest {

    // Only the text of these URLs matters here. The tests check that it reaches the request, and
    // the extension decides the storage folder.
    private static final String BASE = "http://127.0.0.1:8/files/";
    private AppSession session;
    private DownloadManager manager;

    @Before
    public void start() throws Exception {
        session = AppSession.start();
        session.call("system.domIsReady", "{}");
        // The manager is fetched from the session's activity, so queries and statuses refer to the
        // downloads the commands enqueued.
        manager = (DownloadManager) session.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /** The ids the system's DownloadManager holds, in order. */
    private List<Long> ids() {
        // Sorted ascending so that tests can address downloads by position whatever order the
        // cursor returns them in.
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        ids.sort(null);
        return ids;
    }

    /** What the system does when a download ends. */
    private void finish(long id, int status) {
        // The status is set before the broadcast, so whatever handles the broadcast reads the
        // final status when it queries.
        DownloadShadow.request(manager, id).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    // Returns the listDownloads entry whose key k equals the downloadID, or null when no record
    // has it. Deleted and cancelled downloads are expected to return null.
    private JSONObject record(String downloadID) throws Exception {
        JSONArray data = new JSONObject(session.call("download.listDownloads", "{}")).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (downloadID.equals(data.getJSONObject(i).optString("k"))) {
                return data.getJSONObject(i);
            }
        }
        return null;
    }

    private String status(String downloadID) throws Exception {
        // The downloadID is pasted into the JSON unescaped, so it must not contain quotes.
        return session.call("download.getStatus", "{\"downloadID\":\"" + downloadID + "\"}");
    }

    @Test
    public void downloadFileIsRecordedReportedCompletedAndDeleted() throws Exception {
        // The answer is {} at once. The request appears in the manager only after session.idle()
        // lets queued work run.
        assertEquals("{}", session.call("download.downloadFile",
                "{\"url\":\"" + BASE + "talk.mp3\",\"downloadID\":\"d1\",\"title\":\"Talk\",\"callback\":\"onDl\"}"));
        session.idle();
        // The only download, so position 0.
        long id = ids().get(0);
        assertEquals(BASE + "talk.mp3", DownloadShadow.request(manager, id).getUri().toString());
        assertEquals("Talk", DownloadShadow.request(manager, id).getTitle().toString());

        JSONObject record = record("d1");
        assertEquals("local_downloads", record.getString("typ"));
        assertEquals("manual", record.getString("mode"));
        assertEquals(id, record.getLong("downloadManagerId"));
        // downloadStatus mirrors the DownloadManager status, while status stays 0 until the
        // download has finished.
        assertEquals(DownloadManager.STATUS_PENDING, record.getInt("downloadStatus"));
        assertEquals(0, record.getInt("status"));
        File file = new File(record.getString("filePath"));
        // An .mp3 file goes into an "audio" folder under the app's external Downloads directory.
        assertEquals(new File(session.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "audio"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals("{\"status\":\"PROGRESS\"}", status("d1"));
        // isDownloaded reports 404 while the file does not exist yet.
        assertEquals("{\"msg\":\"FILE NOT FOUND\",\"error\":\"404\"}", session.call("download.isDownloaded", "{\"downloadID\":\"d1\"}"));
        // The first callback reports PROGRESS with p "0".
        assertEquals("onDl({\"downloadID\":\"d1\",\"state\":\"PROGRESS\",\"p\":\"0\"})", session.awaitJavaScriptCall("onDl("));

        // the system wrote the file and ends the download
        file.getParentFile().mkdirs();
        // Writes the bytes the system would have written, so isDownloaded and deleteFile find a
        // real file afterwards.
        Files.write(file.toPath(), new byte[100]);
        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        // After the completion broadcast, the record turns to status 1 and the callback reports
        // READY.
        assertEquals("onDl({\"downloadID\":\"d1\",\"state\":\"READY\"})", session.awaitJavaScriptCall("onDl("));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, record("d1").getInt("downloadStatus"));
        assertEquals(1, record("d1").getInt("status"));
        assertEquals("{\"status\":\"READY\"}", status("d1"));
        assertEquals("{}", session.call("download.isDownloaded", "{\"downloadID\":\"d1\"}"));

        // deleteFile removes the file, the record and the manager's entry. Repeating it answers
        // 404 because the record is gone.
        assertEquals("{}", session.call("download.deleteFile", "{\"downloadID\":\"d1\"}"));
        assertFalse(file.exists());
        assertEquals(null, record("d1"));
        assertTrue(ids().isEmpty());
        assertEquals("{\"msg\":\"FILE NOT FOUND\",\"error\":\"404\"}", session.call("download.deleteFile", "{\"downloadID\":\"d1\"}"));
    }

    @Test
    public void downloadAndOpenFileOpensTheFinishedFile() throws Exception {
        // downloadAndOpenFile needs neither a downloadID nor a callback.
        assertEquals("{}", session.call("download.downloadAndOpenFile", "{\"url\":\"" + BASE + "plan.pdf\",\"mime\":\"application/pdf\"}"));
        session.idle();
        long id = ids().get(0);
        // The request is hidden from the system Downloads UI and aims at a path containing
        // "/Download/".
        assertFalse(DownloadShadow.request(manager, id).getVisibleInDownloadsUi());
        assertTrue(DownloadShadow.request(manager, id).getDestination().getPath().contains("/Download/"));

        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        // Opening happens after the broadcast is handled, so the queued work runs before the
        // started activity is checked.
        session.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The viewer receives the manager's content URI with the mime type the page gave.
        assertEquals(manager.getUriForDownloadedFile(id), open.getData());
    }

    @Test
    public void downloadFileListStartsEachFileAndCancelRemovesOne() throws Exception {
        // The third entry is not an object and is skipped, so exactly two downloads are enqueued.
        assertEquals("{}", session.call("download.downloadFileList", "{\"fileList\":["
                + "{\"url\":\"" + BASE + "a.mp3\",\"downloadID\":\"a\",\"callback\":\"onA\"},"
                + "{\"url\":\"" + BASE + "b.pdf\",\"downloadID\":\"b\",\"callback\":\"onB\"},\"not a file\"]}"));
        session.idle();
        List<Long> ids = ids();
        assertEquals(2, ids.size());
        assertTrue(record("a").getString("filePath").contains("/audio/"));
        // The folder follows the extension: .mp3 goes to "audio" and .pdf to "others".
        assertTrue(record("b").getString("filePath").contains("/others/"));

        // without an id or a url nothing is cancelled
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("download.cancelDownload", "{}"));
        // Cancelling removes both the record and the manager's entry, and calls back CANCELLED.
        assertEquals("{}", session.call("download.cancelDownload", "{\"downloadID\":\"a\"}"));
        session.idle();
        // The awaited prefix includes the CANCELLED state so that earlier PROGRESS calls to onA
        // are passed over.
        assertEquals("onA({\"downloadID\":\"a\",\"state\":\"CANCELLED\"})", session.awaitJavaScriptCall("onA({\"downloadID\":\"a\",\"state\":\"CANCELLED\""));
        assertEquals(null, record("a"));
        assertEquals(1, ids().size());
        // A second cancel finds no record and answers with a message but no error code.
        assertEquals("{\"msg\":\"RECORD NOT FOUND\"}", session.call("download.cancelDownload", "{\"downloadID\":\"a\"}"));

        // ids was read before the cancel, so position 1 is still b. Once b has finished,
        // cancelling it by URL is refused with its own message.
        finish(ids.get(1), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("{\"msg\":\"DOWNLOAD ALREADY FINISHED\"}", session.call("download.cancelDownload", "{\"url\":\"" + BASE + "b.pdf\"}"));
    }

    @Test
    public void statusesAreRefreshedOnResume() throws Exception {
        session.call("download.downloadFile", "{\"url\":\"" + BASE + "a.mp3\",\"downloadID\":\"a\",\"callback\":\"onA\"}");
        session.call("download.downloadFile", "{\"url\":\"" + BASE + "b.mp3\",\"downloadID\":\"b\",\"callback\":\"onB\"}");
        session.idle();
        List<Long> ids = ids();
        // Statuses change while paused and no broadcast is sent, so only the refresh on resume can
        // notice them.
        session.controller.pause();
        // while the app is in the background one download ends and one fails
        DownloadShadow.request(manager, ids.get(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadShadow.request(manager, ids.get(1)).setStatus(DownloadManager.STATUS_FAILED);
        session.controller.resume();
        session.idle();

        // at once, not by the progress polls (they wait seconds)
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, record("a").getInt("downloadStatus"));
        assertEquals(1, record("a").getInt("status"));
        assertEquals(DownloadManager.STATUS_FAILED, record("b").getInt("downloadStatus"));
        // Takes every JavaScript call so far, in which both outcomes must be present.
        List<String> calls = session.takeJavaScriptCalls();
        assertTrue(calls.toString(), calls.contains("onA({\"downloadID\":\"a\",\"state\":\"READY\"})"));
        assertTrue(calls.toString(), calls.contains("onB({\"downloadID\":\"b\",\"state\":\"ERROR\"})"));
        // A failed download reports ERROR through getStatus.
        assertEquals("{\"status\":\"ERROR\"}", status("b"));
    }

    @Test
    public void downloadRulesAndRefusals() throws Exception {
        String missing = "{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}";
        // A missing downloadID and a url that is no URL both count as missing parameters.
        assertEquals(missing, session.call("download.downloadFile", "{\"url\":\"" + BASE + "a.mp3\"}"));
        assertEquals(missing, session.call("download.downloadFile", "{\"url\":\"no url\",\"downloadID\":\"a\"}"));
        // A number as downloadID is a type error, answered with 404.
        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}", session.call("download.downloadFile", "{\"url\":\"" + BASE + "a.mp3\",\"downloadID\":7}"));
        assertEquals(missing, session.call("download.downloadAndOpenFile", "{}"));
        assertEquals(missing, session.call("download.deleteFile", "{}"));
        assertEquals("{\"msg\":\"FILE NOT FOUND\",\"error\":\"404\"}", session.call("download.deleteFile", "{\"downloadID\":\"none\"}"));
        // An unknown downloadID reports UNKNOWN instead of an error. None of the refused calls
        // above enqueued anything.
        assertEquals("{\"status\":\"UNKNOWN\"}", status("none"));
        assertTrue(ids().isEmpty());

        // A fresh app lacks the write permission. requestPermission answers ok and asks for it
        // with request code 20003, and once the permission is granted hasPermission reports
        // granted.
        assertEquals("{\"result\":\"denied\"}", session.call("download.hasPermission", "{}"));
        assertEquals("{\"status\":\"ok\"}", session.call("download.requestPermission", "{}"));
        assertEquals(20003, shadowOf(session.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("{\"result\":\"granted\"}", session.call("download.hasPermission", "{}"));

        // a name that is no URL escape is taken as it is
        session.call("download.downloadFile", "{\"url\":\"" + BASE + "a.mp3\",\"downloadID\":\"p\",\"name\":\"50% off\"}");
        session.idle();
        assertEquals("50__off", new File(record("p").getString("filePath")).getName());

        // a full device
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 0, 0);
        String full = "{\"msg\":\"NOT ENOUGH MEMORY\",\"error\":\"403\"}";
        assertEquals(full, session.call("download.downloadFile", "{\"url\":\"" + BASE + "a.mp3\",\"downloadID\":\"a\"}"));
        assertEquals(full, session.call("download.downloadFileList", "{\"fileList\":[]}"));
    }
}
