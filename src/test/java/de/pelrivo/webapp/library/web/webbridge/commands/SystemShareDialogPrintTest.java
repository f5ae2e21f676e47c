/*
 * Checks the system.* commands for sharing, dialogs, opening the browser and printing. A local JDK
 * HttpServer serves fixed bodies for each test on a free port. Results are read from the
 * activities the app starts, from content read back through the content resolver, from the screen
 * and taps that Device gives, and from the jobs that PrintServiceShadow reports as printed. Each
 * test starts its session, reports the DOM ready, and clears earlier JavaScript calls before
 * sending its commands.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.Device;
import de.pelrivo.webapp.start.PageShadow;
import de.pelrivo.webapp.start.PdfDocumentShadow;
import de.pelrivo.webapp.start.PrintServiceShadow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PrintServiceShadow.class, PdfDocumentShadow.class})
public class SystemShareDialogPrintTest {

    private static final String OK = "{\"status\":\"ok\"}";
    private AppSession session;
    private HttpServer server;
    private String base;
    // The print test compares the written print file with these exact bytes.
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Before
    public void start() throws Exception {
        session = AppSession.start();
        session.call("system.domIsReady", "{}");
        // Clears the calls made during start, so a test's takeJavaScriptCalls sees only its own.
        session.takeJavaScriptCalls();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black 40 by 30 JPEG made in memory for the image share and print.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Port 0 lets the system choose a free port. base is built from the actual port once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/doc.pdf", PDF);
        serve("/pic.jpg", jpeg.toByteArray());
        serve("/song.mp3", new byte[1500]);
        serve("/live.mp3", new byte[1500]);
        serve("/cut.mp3", new byte[1500]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the body; a live path sends it without a length (chunked), as a stream does, and a cut
     * path breaks off after half of it.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // With HttpServer a length of 0 means a chunked body. The cut path still declares the
            // full length but writes only 750 of the 1500 bytes.
            exchange.sendResponseHeaders(200, path.startsWith("/live") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, path.startsWith("/cut") ? body.length / 2 : body.length);
            }
        });
    }

    @After
    public void stop() {
        // Each test has its own server, stopped at once without delay.
        server.stop(0);
    }

    private Intent nextStarted() {
        // Returns null when no further activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private byte[] read(Uri uri) throws IOException {
        // Reads the shared content through the content resolver, the way the receiving app would.
        try (InputStream in = session.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareSheetSharesText() throws Exception {
        assertEquals(OK, session.call("system.shareSheet", "{\"url\":\"" + base + "/article\",\"title\":\"Title\",\"text\":\"Look\"}"));
        session.idle();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Title and text are joined by a blank line for the chooser title, and the shared text
        // adds the URL after a further blank line.
        assertEquals("Title\n\nLook", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title\n\nLook\n\n" + base + "/article", send.getStringExtra(Intent.EXTRA_TEXT));

        String missing = "{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}";
        assertEquals(missing, session.call("system.shareSheet", "{}"));
        // A url that is no URL is a type error (404) here, whereas an absent one is a missing
        // parameter (400).
        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}", session.call("system.shareSheet", "{\"url\":\"no url\"}"));
    }

    @Test
    public void shareSheetSharesImageAndAudioThroughTheMediaStore() throws Exception {
        // The write permission is granted first, since image and audio go through the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(OK, session.call("system.shareSheet", "{\"image\":\"" + base + "/pic.jpg\",\"text\":\"Look\"}"));
        session.idle();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        byte[] image = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // FF D8 is the JPEG start-of-image marker, so real image bytes were shared.
        assertTrue(image.length > 0 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8);

        assertEquals(OK, session.call("system.shareSheet", "{\"audio\":\"" + base + "/song.mp3\"}"));
        session.idle();
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertEquals(1500, read(send.getParcelableExtra(Intent.EXTRA_STREAM)).length);

        assertEquals(OK, session.call("system.shareSheet", "{\"audio\":\"" + base + "/live.mp3\"}"));
        session.idle();
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chunked download is stored whole, all 1500 bytes.
        assertEquals(1500, read(send.getParcelableExtra(Intent.EXTRA_STREAM)).length);

        assertEquals(OK, session.call("system.shareSheet", "{\"audio\":\"" + base + "/cut.mp3\"}"));
        session.idle();
        // The truncated download leads to no chooser at all.
        assertNull(nextStarted());
    }

    @Test
    public void showDialogAndAlertReportTheButton() throws Exception {
        // Device reads what is shown on screen and taps buttons by their label.
        Device device = new Device(session);
        assertEquals(OK, session.call("system.showDialog", "{\"title\":\"Q\",\"text\":\"Sure?\",\"btn\":[\"Yes\",\"No\"],\"callback\":\"onBtn\"}"));
        session.idle();
        // The screen lists the buttons as [No, Yes], but tapping "No" reports btn 1, its index in
        // the page's btn array.
        assertEquals("dialog Q / Sure? [No, Yes] over " + session.screen(), device.screen());
        assertNull(device.tap("No"));
        session.idle();
        assertTrue(session.takeJavaScriptCalls().contains("onBtn({\"btn\":1})"));
        assertEquals(session.screen(), device.screen());

        // alert takes a single button label instead of an array, and tapping it reports index 0.
        assertEquals(OK, session.call("system.alert", "{\"text\":\"Done\",\"btn\":\"Fine\",\"callback\":\"onBtn\"}"));
        session.idle();
        assertEquals("dialog Done [Fine] over " + session.screen(), device.screen());
        assertNull(device.tap("Fine"));
        session.idle();
        assertTrue(session.takeJavaScriptCalls().contains("onBtn({\"btn\":0})"));
        // alert without text is a missing parameter.
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("system.alert", "{}"));
    }

    @Test
    public void openBrowserStartsTheViewer() throws Exception {
        assertEquals(OK, session.call("system.openBrowser", "{\"url\":\"" + base + "/page\"}"));
        session.idle();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(base + "/page"), view.getData());
    }

    /** Waits for the print service to print the next job; returns its line. */
    private String awaitPrinted() throws InterruptedException {
        List<String> printed = new ArrayList<>();
        // Polls the printed jobs until one appears or the await's limit of 10000 passes. "nothing
        // printed" makes the failing assertion say so.
        session.await(() -> printed.addAll(PrintServiceShadow.takePrinted()), 10000);
        return printed.isEmpty() ? "nothing printed" : printed.get(0);
    }

    @Test
    public void sendPrintJobPrintsPdfAndImage() throws Exception {
        File cache = session.activity.getCacheDir();
        assertEquals("{}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\",\"type\":\"pdf\",\"title\":\"Plan\"}"));
        // the print service lays the document out and has it written
        assertEquals("prints: Web App Document \"Plan\" → " + new File(cache, "print-1.pdf") + ", " + PDF.length + " bytes", awaitPrinted());
        assertArrayEquals(PDF, Files.readAllBytes(new File(cache, "print-1.pdf").toPath()));

        assertEquals("{}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/pic.jpg\",\"type\":\"image\"}"));
        String image = awaitPrinted();
        // An image job without a title uses "Web App Image" as its title and is still written as a
        // PDF.
        assertTrue(image, image.startsWith("prints: Web App Image \"Web App Image\" → " + new File(cache, "print-2.pdf")));

        // A number as type is a type error, a url that is no URL is a missing parameter here, and
        // no type at all answers 404 with the message "error".
        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\",\"type\":1}"));
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("system.sendPrintJob", "{\"url\":\"no url\",\"type\":\"pdf\"}"));
        assertEquals("{\"msg\":\"error\",\"error\":\"404\"}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\"}"));
    }
}
