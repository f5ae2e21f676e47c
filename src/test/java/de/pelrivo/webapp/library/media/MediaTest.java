/*
 * Drives the page's media commands through AppSession.call under Robolectric, with the page and
 * the microphone shadowed, and checks both the JSON answers and the callbacks the page gets later.
 * Picker, camera-crop and video-capture results are fed back with receiveResult, using the intent
 * of the activity the app started for a result. Audio is recorded through the shadowed microphone.
 * Several tests read the pref_last_used_media setting, which names the file an upload sends, and a
 * local HttpServer records what an upload transmits. freshProcess clears two static fields before
 * each test so that every test starts as a new process would.
 */
package de.pelrivo.webapp.library.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.yalantis.ucrop.UCrop;

import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.MicrophoneShadow;
import de.pelrivo.webapp.start.PageShadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, MicrophoneShadow.class})
public class MediaTest {

    // The plain success answer that most media commands return.
    private static final String OK = "{\"status\":\"ok\"}";
    // Created anew for each test by freshProcess.
    private AppSession session;

    @Before
    public void freshProcess() throws Exception {
        // a new process has no MediaManager and no recording file name yet (statics outlive a test here)
        for (Field field : new Field[]{MediaManager.class.getDeclaredField("instance"),
                AudioRecordHelper.class.getDeclaredField("fileName")}) {
            // Both fields are private statics, so they are reached by reflection and set with a
            // null target object.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The session starts only after the reset, so the app builds its MediaManager from
        // scratch.
        session = AppSession.start();
        session.call("system.domIsReady", "{}");
    }

    private void grant(String... permissions) {
        // Grants on the application's shadow, so the activity's permission checks pass for those
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }


    private static File image(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // Writes a real 40×30 JPEG, so that file length and the picker's copy have actual bytes to
        // compare.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static String json(File file) {
        // Escapes slashes as the page's JSON does, e.g. /data/x.jpg becomes \/data\/x.jpg, so
        // expected callback strings match.
        return file.getAbsolutePath().replace("/", "\\/");
    }

    private String lastMedia() {
        // The path or URI of the last picked or captured media, as the app stored it in settings.
        return SettingsHelper.getString(session.activity, "pref_last_used_media", "");
    }

    private Intent nextStarted() {
        // Takes the next activity started for a result; its intent is what receiveResult needs in
        // order to deliver the result to the right request.
        return shadowOf(session.activity).getNextStartedActivityForResult().intent;
    }

    /** Records for half a second. */
    private File record() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        // The grant comes first; without it startAudioRec answers error 403, as
        // mediaRulesAndRefusals checks.
        assertEquals(OK, session.call("media.startAudioRec", "{}"));
        // This 500 ms settle is why the stop answer's length is expected to be at least 500.
        session.settle(500);
        // The recording's file is the one MediaManager names for this activity.
        return new File(MediaManager.getInstance().getAudioRecordingTestFileName(session.activity));
    }

    @Test
    public void selectMediaHandsThePickedPictureToThePage() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(OK, session.call("media.selectMedia", "{\"allowedMedia\":[\"Picture\"],\"callback\":\"onPicked\"}"));
        // Idling lets the app start the picker, so nextStarted finds it.
        session.idle();

        File photo = image(session.activity.getCacheDir(), "gallery.jpg");
        shadowOf(session.activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals("onPicked({\"state\":\"OK\",\"typ\":\"picture\",\"picurl\":\"file:\\/\\/" + json(photo)
                + "\",\"filesize\":" + photo.length() + "})", session.awaitJavaScriptCall("onPicked("));
        // the picker's copy of the file is what an upload sends
        File copy = new File(lastMedia());
        // Compared by length only, because the copy lives at a different path than the picked
        // file.
        assertEquals(photo.length(), copy.length());
    }

    @Test
    public void takePictureShowsTheCameraAndHandsTheCroppedPictureToThePage() throws Exception {
        grant(Manifest.permission.CAMERA);
        assertEquals(OK, session.call("media.takePicture", "{\"callback\":\"onPhoto\",\"aspectRatio\":\"16:9\"}"));
        // the camera's view shows in place of the page
        assertTrue(session.await(() -> session.activity.getSupportFragmentManager().findFragmentByTag("Camera_Fragment") != null
                && session.activity.getSupportFragmentManager().findFragmentByTag("Camera_Fragment").getView().isShown(), 10000));
        // While the camera shows, the page view is GONE; it becomes VISIBLE again once the crop
        // result arrives.
        assertEquals(View.GONE, session.page().getVisibility());

        // CameraX saved the photo (device only): CameraFragment hands it to the crop as it does then
        File photo = image(session.activity.getExternalFilesDir("Pictures"), "1_copy.jpg");
        // Calls the crop step directly with the same ratio string, as the camera fragment does
        // after it has saved a photo.
        CropImageUtil.cropImageForCamera(Uri.fromFile(photo), session.activity, "16:9");
        Intent crop = nextStarted();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        // "16:9" splits into X 16 and Y 9; a delta of 0 demands exact floats.
        assertEquals(16f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(9f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File cropped = new File(output.getPath());
        // Putting the photo at the crop's output path gives the result a real file, whose length
        // the callback reports.
        Files.copy(photo.toPath(), cropped.toPath());
        shadowOf(session.activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        assertEquals("onPhoto({\"state\":\"OK\",\"picurl\":\"file:\\/\\/" + json(cropped)
                + "\",\"filesize\":" + cropped.length() + "})", session.awaitJavaScriptCall("onPhoto("));
        // Unlike the picker case, the stored media is the output URI's string, not a plain path.
        assertEquals(output.toString(), lastMedia());
        // Idling lets the camera fragment's removal take effect before it is checked.
        session.idle();
        assertFalse(session.activity.getSupportFragmentManager().findFragmentByTag("Camera_Fragment").isAdded());
        assertEquals(View.VISIBLE, session.page().getVisibility());
    }

    @Test
    public void takeVideoHandsTheRecordedVideoToThePage() throws Exception {
        grant(Manifest.permission.CAMERA);
        assertEquals(OK, session.call("media.takeVideo", "{\"callback\":\"onVideo\"}"));
        session.idle();

        Intent capture = nextStarted();
        // The video is captured by the system capture activity, started by action rather than
        // through the camera fragment.
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
        File video = new File(session.activity.getCacheDir(), "clip.mp4");
        // 2048 zero bytes, so the callback's filesize must be 2048.
        Files.write(video.toPath(), new byte[2048]);
        shadowOf(session.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        String event = session.awaitJavaScriptCall("onVideo(");
        // Only the start and end are fixed, since the exact form of the URL around the path is not
        // rebuilt here.
        assertTrue(event, event.startsWith("onVideo({\"state\":\"OK\",\"videourl\":\""));
        assertTrue(event, event.endsWith("clip.mp4\",\"filesize\":2048})"));
        assertTrue(lastMedia().endsWith("clip.mp4"));
    }

    @Test
    public void recordedAudioIsMeasuredPlayedAndStopped() throws Exception {
        File recording = record();
        String stop = session.call("media.stopAudioRec", "{}");
        // The length is in milliseconds: the pattern accepts 500–999 or any number of four or more
        // digits, i.e. at least 500, e.g. 512 or 1830; filesize must equal the file's size.
        assertTrue(stop, stop.matches("\\{\"length\":([5-9][0-9]{2}|[1-9][0-9]{3,}),\"filesize\":" + recording.length() + "}"));
        assertTrue(recording.length() > 0);
        assertEquals(recording.getAbsolutePath(), lastMedia());

        // stopped, and played to its end
        assertEquals(OK, session.call("media.playRecordedAudio", "{\"callback\":\"onAudioEnd\"}"));
        // Stopping playback early still calls onAudioEnd.
        assertEquals(OK, session.call("media.stopRecordedAudio", "{}"));
        assertEquals("onAudioEnd()", session.awaitJavaScriptCall("onAudioEnd("));
        // Played again without a stop, it runs to its end and calls back once more.
        assertEquals(OK, session.call("media.playRecordedAudio", "{\"callback\":\"onAudioEnd\"}"));
        assertEquals("onAudioEnd()", session.awaitJavaScriptCall("onAudioEnd("));
    }

    @Test
    public void uploadSendsTheLastMediaWithParamsAndHeaders() throws Exception {
        // A recording first, so the upload has media to send.
        File recording = record();
        session.call("media.stopAudioRec", "{}");
        List<String> received = new ArrayList<>();
        HttpServer server = server(received, 200, "stored");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            assertEquals(OK, session.call("media.upload", "{\"url\":\"" + url
                    + "\",\"params\":{\"n\":\"5\"},\"header\":{\"X-Token\":\"t1\"},\"callback\":\"onUp\"}"));
            // A single PROGRESS event at "100" is expected before READY.
            assertEquals("onUp({\"state\":\"PROGRESS\",\"p\":\"100\"})", session.awaitJavaScriptCall("onUp({\"state\":\"PROGRESS\""));
            assertEquals("onUp({\"state\":\"READY\",\"responseBody\":\"stored\"})", session.awaitJavaScriptCall("onUp({\"state\":\"READY\""));
            String request = received.get(0);
            // The server puts the X-Token header value and a newline before the body, so a leading
            // "t1" shows the header arrived.
            assertTrue(request, request.startsWith("t1\n"));
            // Each param is its own multipart part with a Content-Length; "5" is 1 byte.
            assertTrue(request, request.contains("name=\"n\"\r\nContent-Length: 1\r\n\r\n5\r\n"));
            // The file part is named file and keeps the recording's file name.
            assertTrue(request, request.contains("name=\"file\"; filename=\"audiorecordtest.3gp\""));
            // The file part's Content-Length equals the recording's size, so the whole file was
            // sent.
            assertTrue(request, request.contains("Content-Length: " + recording.length() + "\r\n"));
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer server(List<String> received, int status, String answer) throws IOException {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the binary audio in the body cannot break
            // the string.
            received.add(exchange.getRequestHeaders().getFirst("X-Token") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Sends the given status, e.g. 500 in the failure test, with the answer as body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void uploadFailuresReachThePage() throws Exception {
        // A URL that is not a URL, with no callback, is refused at once with error 400.
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("media.upload", "{\"url\":\"not a url\"}"));
        record();
        session.call("media.stopAudioRec", "{}");
        HttpServer server = server(new ArrayList<>(), 500, "disk full");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        try {
            session.call("media.upload", "{\"url\":\"" + url + "\",\"callback\":\"onUp\"}");
            // On an HTTP 500 the response body becomes the ERROR message.
            assertEquals("onUp({\"state\":\"ERROR\",\"message\":\"disk full\"})", session.awaitJavaScriptCall("onUp({\"state\":\"ERROR\""));
        } finally {
            server.stop(0);
        }
        // nothing listens there any more: the failure still reaches the page
        session.call("media.upload", "{\"url\":\"" + url + "\",\"callback\":\"onUp\"}");
        // A refused connection has no response body, so the ERROR event carries no message.
        assertEquals("onUp({\"state\":\"ERROR\"})", session.awaitJavaScriptCall("onUp({\"state\":\"ERROR\""));
    }

    @Test
    public void mediaRulesAndRefusals() throws Exception {
        // no camera on the device
        shadowOf(session.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // Both camera commands give this same 415 refusal when no camera feature is present.
        String noCamera = "{\"msg\":\"Hardware Camera not available on this device\",\"error\":\"415\"}";
        assertEquals(noCamera, session.call("media.takePicture", "{\"callback\":\"c\"}"));
        assertEquals(noCamera, session.call("media.takeVideo", "{\"callback\":\"c\"}"));
        // the callback is required; allowedMedia picks the picker
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("media.selectMedia", "{\"allowedMedia\":\"video\"}"));
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        session.call("media.selectMedia", "{\"allowedMedia\":\"VIDEO\",\"callback\":\"c\"}");
        session.idle();
        // A single string "VIDEO" picks the picker started with request code 5333.
        assertEquals(5333, shadowOf(session.activity).getNextStartedActivityForResult().requestCode);
        session.call("media.selectMedia", "{\"allowedMedia\":[\"picture\",\"video\"],\"callback\":\"c\"}");
        session.idle();
        // A list of picture and video picks the picker with request code 10888.
        assertEquals(10888, shadowOf(session.activity).getNextStartedActivityForResult().requestCode);

        // without the microphone permission nothing records, and the permission is asked
        assertEquals("{\"error\":\"403\"}", session.call("media.startAudioRec", "{}"));
        session.idle();
        // The app asks for RECORD_AUDIO after refusing; idling lets the request be made first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(session.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Stopping when nothing was recorded answers 500, given here as a number rather than a
        // string.
        assertEquals("{\"msg\":\"AUDIO COULD NOT BE CREATED\",\"error\":500}", session.call("media.stopAudioRec", "{}"));
        // play and stop before any recording in this process
        assertEquals(OK, session.call("media.playRecordedAudio", "{\"callback\":\"onAudioEnd\"}"));
        assertEquals(OK, session.call("media.stopRecordedAudio", "{}"));
        session.settle(100);
        // With nothing recorded, play and stop answer OK but no onAudioEnd callback follows.
        assertFalse(session.takeJavaScriptCalls().contains("onAudioEnd()"));
    }
}
