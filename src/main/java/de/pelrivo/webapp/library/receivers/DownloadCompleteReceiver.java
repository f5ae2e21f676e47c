/*
 * Opens finished downloads, but only those whose ids were registered through addDownloadId. When a
 * completion broadcast carries a registered id, the id is dropped, the download service supplies
 * the file's content URI and MIME type, and a view intent is started. The Listener then hears
 * success or failure.
 */
package de.pelrivo.webapp.library.receivers;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private final Listener listener;
    private final Set downloadIds = new HashSet();

    public DownloadCompleteReceiver(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void addDownloadId(long downloadId) {
        // Non-positive ids are never stored. A broadcast that lacks the id extra yields -1, so it
        // never matches.
        if (downloadId > 0) {
            downloadIds.add(downloadId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadIds.contains(id)) {

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id is removed before the open attempt, so a repeated broadcast does nothing and
            // the id is spent even if opening fails.
            downloadIds.remove(id);

            if (downloadManager != null) {
                Uri mUri = downloadManager.getUriForDownloadedFile(id);
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(id);

                if (mUri != null && StringUtils.isNotEmpty(mUri.toString()) && StringUtils.isNotEmpty(mimeType)) {
                    try {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType(mUri, mimeType);
                        // NEW_TASK is required because a receiver's context is not an activity;
                        // the read flag lets the viewer open the content URI.
                        intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                        listener.onFileOpenSuccess();

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        listener.onFileOpenFailed();
                    }
                } else {
                    listener.onFileOpenFailed();
                }
            }
        }
    }

    public void removeAllDownloadIds() {
        downloadIds.clear();
    }

    public interface Listener {
        void onFileOpenSuccess();

        void onFileOpenFailed();
    }
}
