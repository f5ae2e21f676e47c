package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.sun.net.httpserver.HttpServer;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, SystemShareDialogPrintTest.PrintShadow.class})
public class SystemShareDialogPrintTest {

    /** Robolectric has no print service: this keeps the jobs handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            synchronized (jobs) {
                jobs.add(new Object[]{printJobName, documentAdapter});
            }
            return null;
        }
    }

    private static final String OK = "{\"status\":\"ok\"}";
    private AppSession session;
    private HttpServer server;
    private String base;
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Before
    public void start() throws Exception {
        PrintShadow.jobs.clear();
        session = AppSession.start();
        session.call("system.domIsReady", "{}");
        session.takeJavaScriptCalls();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/doc.pdf", PDF);
        serve("/pic.jpg", jpeg.toByteArray());
        serve("/song.mp3", new byte[1500]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private byte[] read(Uri uri) throws IOException {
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
        assertEquals("Title\n\nLook", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title\n\nLook\n\n" + base + "/article", send.getStringExtra(Intent.EXTRA_TEXT));

        String missing = "{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}";
        assertEquals(missing, session.call("system.shareSheet", "{}"));
        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}", session.call("system.shareSheet", "{\"url\":\"no url\"}"));
    }

    @Test
    public void shareSheetSharesImageAndAudioThroughTheMediaStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(OK, session.call("system.shareSheet", "{\"image\":\"" + base + "/pic.jpg\",\"text\":\"Look\"}"));
        session.idle();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        byte[] image = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.length > 0 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8);

        assertEquals(OK, session.call("system.shareSheet", "{\"audio\":\"" + base + "/song.mp3\"}"));
        session.idle();
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertEquals(1500, read(send.getParcelableExtra(Intent.EXTRA_STREAM)).length);
    }

    @Test
    public void showDialogAndAlertReportTheButton() throws Exception {
        assertEquals(OK, session.call("system.showDialog", "{\"title\":\"Q\",\"text\":\"Sure?\",\"btn\":[\"Yes\",\"No\"],\"callback\":\"onBtn\"}"));
        session.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Q", shadowOf(dialog).getTitle().toString());
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        session.idle();
        assertTrue(session.takeJavaScriptCalls().contains("onBtn({\"btn\":1})"));

        assertEquals(OK, session.call("system.alert", "{\"text\":\"Done\",\"btn\":\"Fine\",\"callback\":\"onBtn\"}"));
        session.idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Fine", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.idle();
        assertTrue(session.takeJavaScriptCalls().contains("onBtn({\"btn\":0})"));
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

    @Test
    public void sendPrintJobPrintsPdfAndImage() throws Exception {
        assertEquals("{}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\",\"type\":\"pdf\",\"title\":\"Plan\"}"));
        session.idle();
        assertEquals(1, PrintShadow.jobs.size());
        assertEquals("Web App Document", PrintShadow.jobs.get(0)[0]);
        // the print service lays the document out and has it written
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) PrintShadow.jobs.get(0)[1];
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
                info[0] = layout;
            }
        }, new Bundle());
        assertEquals("Plan", info[0].getName());
        File printed = new File(session.activity.getCacheDir(), "printed.pdf");
        boolean[] written = new boolean[1];
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = true;
                }
            });
            assertTrue(session.await(() -> written[0], 10000));
        }
        assertArrayEquals(PDF, Files.readAllBytes(printed.toPath()));

        assertEquals("{}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/pic.jpg\",\"type\":\"image\"}"));
        assertTrue(session.await(() -> PrintShadow.jobs.size() > 1, 10000));
        assertEquals("Web App Image", PrintShadow.jobs.get(1)[0]);
        assertTrue(PrintShadow.jobs.get(1)[1].getClass().getName().startsWith("androidx.print.PrintHelper"));

        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\",\"type\":1}"));
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}", session.call("system.sendPrintJob", "{\"url\":\"no url\",\"type\":\"pdf\"}"));
        assertEquals("{\"msg\":\"error\",\"error\":\"404\"}", session.call("system.sendPrintJob", "{\"url\":\"" + base + "/doc.pdf\"}"));
    }
}
