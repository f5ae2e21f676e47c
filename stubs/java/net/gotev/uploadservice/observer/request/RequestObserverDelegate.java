// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: hears one upload, on the main thread.
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

public interface RequestObserverDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    /**
     * exception is an UploadError when the server answered with an error status, a
     * UserCancelledUploadException when the upload was stopped, else what made the upload fail.
     */
    void onError(Context context, UploadInfo uploadInfo, Throwable exception);

    /**
     * Called last, after onSuccess or onError.
     */
    void onCompleted(Context context, UploadInfo uploadInfo);

    /**
     * Called instead of the others when the upload ends after the observing lifecycle is
     * destroyed.
     */
    void onCompletedWhileNotObserving();
}
