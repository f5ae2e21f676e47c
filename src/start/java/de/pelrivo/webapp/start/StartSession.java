package de.pelrivo.webapp.start;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's start (bin/start): runs the app under Robolectric, shows what it shows, then reads
 * AppBridge calls "<command>.<subcommand> <json>" from standard input and prints each answer and
 * each JavaScript call the app sends to the page. An empty line shows the screen and the calls
 * sent since; "exit" or the end of the input stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartSession {

    private static final Pattern LINKED = Pattern.compile("(?:src|href)=\"([^\":]+)\"");

    @Test
    public void run() throws Exception {
        AppSession session = AppSession.start();
        System.out.println("screen: " + session.screen());
        servePage(session);
        printJavaScriptCalls(session);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("type <command>.<subcommand> <json>, e.g. system.getInit {}");
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
            line = line.trim();
            if (!line.isEmpty()) {
                int space = line.indexOf(' ');
                String command = space < 0 ? line : line.substring(0, space);
                String json = space < 0 ? "{}" : line.substring(space + 1).trim();
                System.out.println("answer: " + session.call(command, json));
            }
            session.settle(500);
            System.out.println("screen: " + session.screen());
            printJavaScriptCalls(session);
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
