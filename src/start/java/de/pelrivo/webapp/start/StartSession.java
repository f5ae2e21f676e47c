package de.pelrivo.webapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebResourceResponse;

import com.pelrivo.breakingpush.BreakingPush;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's start (bin/start): runs the app under Robolectric, shows what it shows, then reads
 * lines from standard input: AppBridge calls "<command>.<subcommand> <json>", and what the user and
 * the phone do ("tap <view id name | dialog button | notification | button title>", "back",
 * "allow [permission]", "deny", "pick [file]", "push <json>", "location <lat> <lng> [alt]"). After
 * each line it prints the answer, the screen, the other apps opened, the jobs printed, new
 * notifications and each JavaScript call the app sends to the page. An empty line shows the screen
 * and what came since; "exit" or the end of the input stops it. The app runs on while the start
 * waits for a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class, DownloadServiceShadow.class,
        PrintServiceShadow.class, PdfDocumentShadow.class, MicrophoneShadow.class})
public class StartSession {

    private static final Pattern LINKED = Pattern.compile("(?:src|href)=\"([^\":]+)\"");
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        AppSession session = AppSession.start();
        Device device = new Device(session);
        servePage(session);
        show(session, device);

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "standard input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("type <command>.<subcommand> <json>, e.g. system.getInit {}, or tap/back/allow/deny/pick/push/location");
        while (true) {
            while (!session.await(() -> !lines.isEmpty(), 1000)) {
                // the app runs on while the user thinks
            }
            String line = lines.take();
            if (line.equals(END) || line.trim().equals("exit")) {
                break;
            }
            line = line.trim();
            if (!line.isEmpty()) {
                String result = act(session, device, line);
                if (result != null) {
                    System.out.println("answer: " + result);
                }
            }
            show(session, device);
        }
    }

    /** Lets the app and Android act on the line, then prints what the user sees and the page gets. */
    private static void show(AppSession session, Device device) throws Exception {
        List<String> seen = device.step();
        session.settle(500);
        seen.addAll(device.step());
        for (String line : seen) {
            System.out.println(line);
        }
        System.out.println("screen: " + device.screen());
        printJavaScriptCalls(session);
    }

    /** Does what the line says; returns the answer to print, or null. */
    private static String act(AppSession session, Device device, String line) throws Exception {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (word) {
            case "tap":
                return device.tap(rest);
            case "back":
                device.back();
                return null;
            case "allow":
            case "deny":
                return device.answerPermission(word.equals("allow"), rest.isEmpty() ? new String[0] : rest.split("\\s+"));
            case "pick":
                return device.pick(rest.isEmpty() ? null : new File(rest).getAbsoluteFile());
            case "push":
                // the push service's message reaches the push library with its data fields
                JSONObject json = new JSONObject(rest);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                BreakingPush.getInstance().simulateNotification(session.activity, data);
                return null;
            case "location":
                // the phone is somewhere: its GPS has a fix there
                String[] at = rest.split("\\s+");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(at[0]));
                location.setLongitude(Double.parseDouble(at[1]));
                location.setAltitude(at.length > 2 ? Double.parseDouble(at[2]) : 0);
                location.setTime(System.currentTimeMillis());
                shadowOf(session.activity.getSystemService(LocationManager.class)).simulateLocation(location);
                return null;
            default:
                return session.call(word, rest.isEmpty() ? "{}" : rest);
        }
    }

    /** Requests the page and the files it links, as the WebView does. */
    private static void servePage(AppSession session) throws Exception {
        String pageUrl = session.mainUrl();
        WebResourceResponse page = session.fetch(pageUrl);
        if (page == null) {
            System.out.println("page " + pageUrl + ": not served");
            return;
        }
        String html = AppSession.read(page);
        System.out.println("page " + pageUrl + ": " + page.getMimeType() + ", " + html.length() + " chars");
        Matcher linked = LINKED.matcher(html);
        while (linked.find()) {
            String url = pageUrl.replaceFirst("[^/]*$", "") + linked.group(1);
            WebResourceResponse file = session.fetch(url);
            System.out.println("  " + url + ": " + (file == null ? "not served"
                    : file.getMimeType() + ", " + file.getData().available() + " bytes"));
        }
    }

    private static void printJavaScriptCalls(AppSession session) {
        for (String call : session.takeJavaScriptCalls()) {
            System.out.println("to page: " + call);
        }
    }
}
