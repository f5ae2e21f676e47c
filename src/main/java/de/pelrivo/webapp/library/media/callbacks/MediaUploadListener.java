/*
 * Forwards upload lifecycle events (progress, completion, error and cancellation) to the web layer
 * under the callback id given at construction. Each handler checks that a dispatcher exists and
 * that the id is non-empty, and otherwise drops the event without any notice.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

import org.apache.commons.lang3.StringUtils;

public class MediaUploadListener implements UploadRequest.UploadListener {

    String callbackId;

    public MediaUploadListener(String callbackId) {
        this.callbackId = callbackId;
    }


    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        // StringUtils.isNotEmpty is false for both null and "", so a listener built without an id
        // never dispatches anything.
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
			JavaScriptDispatcher.getInstance().dispatchMediaUploadCanceled(this.callbackId, uploadInfo);
		}
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCompleted(this.callbackId, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Throwable exception) {
        // Only the upload info and server response are forwarded; the Throwable is not passed on.
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadError(this.callbackId, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadOnProgress(this.callbackId, uploadInfo);
        }
    }
}
