package de.pelrivo.webapp.start;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * DownloadShadow that also does the work of the system's download service, as the start needs
 * it: the request's URI is fetched into its destination on a thread of its own (its MIME type is
 * the server's Content-Type where the request names none), then the download
 * is successful with its size (or failed) and ACTION_DOWNLOAD_COMPLETE is broadcast with its id.
 */
@Implements(DownloadManager.class)
public class DownloadServiceShadow extends DownloadShadow {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            long size = -1;
            try {
                URLConnection connection = new URL(download.getUri().toString()).openConnection();
                if (download.getMimeType() == null && connection.getContentType() != null) {
                    request.setMimeType(connection.getContentType().replaceFirst(";.*", "").trim()); // the server's type
                }
                try (InputStream in = connection.getInputStream()) {
                    File file = new File(download.getDestination().getPath());
                    file.getParentFile().mkdirs();
                    size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                System.err.println("download " + id + " failed: " + e);
            }
            long written = size;
            main.post(() -> {
                if (getRequest(id) == null) {
                    return; // removed (cancelled) meanwhile
                }
                download.setStatus(written < 0 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
                download.setTotalSize(written);
                download.setBytesSoFar(Math.max(0, written));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            });
        }, "download " + id).start();
        return id;
    }
}
