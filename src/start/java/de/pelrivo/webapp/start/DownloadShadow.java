package de.pelrivo.webapp.start;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager shadow as the system behaves: ids start at 1, an enqueued download
 * is pending and its size unknown (-1), and the MIME type of a finished download is the request's.
 * A test ends a download by setting its status (see {@link #request}) and sending
 * ACTION_DOWNLOAD_COMPLETE.
 */
@Implements(DownloadManager.class)
public class DownloadShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            // the system's download ids start at 1 (0 is never a download)
            super.remove(id);
            id = super.enqueue(request);
        }
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(DownloadManager.STATUS_PENDING);
        shadow.setTotalSize(-1);
        return id;
    }

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null) {
            return null;
        }
        CharSequence mimeType = ((ShadowRequest) Shadow.extract(request)).getMimeType();
        return mimeType == null ? null : mimeType.toString();
    }

    /** The request of a download, to set its state as the system would. */
    public static ShadowRequest request(DownloadManager manager, long id) {
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
    }
}
