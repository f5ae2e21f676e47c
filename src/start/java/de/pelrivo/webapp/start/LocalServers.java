package de.pelrivo.webapp.start;

import android.content.Context;
import android.net.Uri;

import de.pelrivo.webapp.library.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the servers the app reaches on this machine, on the ports its resource strings name:
 * the sync server (pouchdb-server, seeded with the web app) and the push console stand-in.
 * Each is started once per JVM and stopped when the JVM ends.
 */
public final class LocalServers {

    private static final List<Process> processes = new ArrayList<>();

    private LocalServers() {
    }

    public static synchronized void start(Context context) throws IOException, InterruptedException {
        int syncPort = Uri.parse(context.getString(R.string.data_sync_url)).getPort();
        if (!listening(syncPort)) {
            Process sync = launch("bash", "stubs/sync-server/start.sh", String.valueOf(syncPort));
            BufferedReader out = new BufferedReader(new InputStreamReader(sync.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("sync server ready")) {
                // npm and seed output before the server is ready
            }
            if (line == null) {
                throw new IOException("sync server did not start");
            }
            drain(out);
        }
        int consolePort = Uri.parse(context.getString(R.string.push_console_url)).getPort();
        if (!listening(consolePort)) {
            Process console = launch("node", "stubs/push-console/push-console.js", String.valueOf(consolePort));
            drain(new BufferedReader(new InputStreamReader(console.getInputStream())));
            for (int i = 0; i < 100 && !listening(consolePort); i++) {
                Thread.sleep(100);
            }
        }
    }

    /** Reads a server's request log, so that a full pipe does not block the server. */
    private static void drain(BufferedReader out) {
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // request log output after the server is ready
                }
            } catch (IOException ignored) {
                // the server has ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    private static Process launch(String... command) throws IOException {
        Process process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (processes.isEmpty()) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(p -> {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            })));
        }
        processes.add(process);
        return process;
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
