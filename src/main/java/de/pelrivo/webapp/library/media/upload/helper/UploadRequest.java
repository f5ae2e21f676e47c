/*
 * Starts an upload either as a multipart file upload through the gotev upload service or, when no
 * file path is given, as a plain form POST through SendMessageTask. sendRequest stores the
 * progress bar and UploadListener, then picks the branch. The multipart branch builds the request,
 * tags it with a fresh upload id and subscribes the observer field, whose callbacks clear that id
 * and forward to the UploadListener. The form branch reports only through the IUploadResult
 * registered beforehand, so registerResultListener must come before sendRequest.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.media.upload.task.SendMessageTask;
import de.pelrivo.webapp.library.utils.UploadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.exceptions.UserCancelledUploadException;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.apache.commons.lang3.StringUtils;

public class UploadRequest implements UploadTask.IUploadProgress {
	/**
	 * Id of the running multipart upload. It is null before the first upload and again after
	 * success, error or a failed start, so cancelUpload then does nothing.
	 */
	private String uploadId = null;
	/**
	 * Handed to SendMessageTask at the moment sendRequest takes the form branch, so changes made
	 * afterwards do not reach a task already started.
	 */
	private UploadTask.IUploadResult resultListener;
	private ProgressBar progressBar;

	/**
	 * Receives the multipart callbacks without a null check, so sendRequest needs a non-null
	 * listener whenever a file path is set.
	 */
	private UploadListener listener;

	public interface UploadListener {

		void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

		void onError(Context context, UploadInfo info, ServerResponse response, Throwable throwable);

		void onProgress(Context context, UploadInfo uploadInfo);

		void onCancelled(Context context, UploadInfo info);
	}

	public void cancelUpload() {
		if (uploadId != null) {
			UploadService.stopUpload(uploadId);
		}
	}

	@Override
	public void onUploadProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void registerProgressListener(UploadTask.IUploadProgress progressListener) {
	}

	public void registerResultListener(UploadTask.IUploadResult resultListener) {
		this.resultListener = resultListener;
	}

	public void sendRequest(Context context, HashMap<String, String> params, HashMap<String, String> headers,
	                        String path, UploadListener listener, ProgressBar progressBar, String url) {

		this.progressBar = progressBar;
		this.listener = listener;

		if (StringUtils.isNotEmpty(path)) {
			startMultipartUpload(context,
			                     url,
			                     path.replace("file://", ""),
			                     params,
			                     headers, observer, buildNotificationConfig(context.getString(R.string.app_name),
			                                                                context.getString(R.string.upload_progress),
			                                                                context.getString(R.string.upload_failed_title) + ". " + context.getString(R.string.upload_retry_message),
			                                                                context.getString(R.string.upload_successful_message)));
		} else {
			// With no file, params are posted as an url-encoded form, and the result goes to
			// resultListener, not to the UploadListener.
			SendMessageTask messageTask = new SendMessageTask(url);
			messageTask.setListener(this.resultListener);
			messageTask.execute(params);
		}
	}

	public void unregisterProgressListener(UploadTask.IUploadProgress progressListener) {
	}

	public void unregisterResultListener(UploadTask.IUploadResult listener) {
		this.resultListener = null;
	}

	private UploadNotificationConfig buildNotificationConfig(final String title, final String baseMessage, final String errorMessage, final String successMessage) {
		// The success notification shows successMessage, and the two status configs after it both
		// use the error text.
		UploadNotificationConfig config = new UploadNotificationConfig(Application.UPLOAD_NOTIF_CHANNEL_ID,
		                                                               false,
		                                                               new UploadNotificationStatusConfig(title, baseMessage),
		                                                               new UploadNotificationStatusConfig(title, successMessage),
		                                                               new UploadNotificationStatusConfig(title, errorMessage),
		                                                               new UploadNotificationStatusConfig(title, errorMessage));

		return config;
	}

	private void startMultipartUpload(Context context, String url, String filePath, HashMap params, HashMap headers, RequestObserverDelegate observer, UploadNotificationConfig config) {
		try {
			// Set before the request is built, so cancelUpload can already find it while the
			// upload runs.
			uploadId = UUID.randomUUID().toString();

			// setMaxRetries(2) lets the service retry a failed upload twice. The notification
			// lambda returns the same config for every upload id.
			MultipartUploadRequest request = new MultipartUploadRequest(context, url).setNotificationConfig((notificationContext, id) -> resolveNotificationConfig(config, notificationContext, id)).setMaxRetries(2).setUploadID(uploadId);

			// The raw maps are cast on the assumption that all keys and values are Strings.
			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) params.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}

			// The file is sent in the multipart field named file.
			request.addFileToUpload(filePath, "file");

			// The context must be a MainActivity, because any other context makes the cast throw,
			// which the catch below reports through onError.
			request.subscribe(context, (MainActivity) context, observer);
		} catch (Exception e) {
			// the upload could not be prepared or started; it is reported as an error without info
			uploadId = null;
			listener.onError(context, null, null, e);
		}
	}

	private static UploadNotificationConfig resolveNotificationConfig(UploadNotificationConfig config, Context context, String _uploadID) {
		return config;
	}

	RequestObserverDelegate observer = new RequestObserverDelegate() {

		@Override
		public void onCompleted(@NonNull Context context, @NonNull final UploadInfo uploadInfo) {
		}

		/**
		 * When an error has occurred.
		 *
		 * @param context redirection context
		 * @param info    the state when the upload has occurred
		 * @param throwable error
		 */
		@Override
		public void onError(@NonNull Context context,
		                    @NonNull final UploadInfo info,
		                    @NonNull final Throwable throwable) {
			// Cleared so a later cancelUpload does nothing for the ended upload.
			uploadId = null;

			// Only an UploadError carries a server response. A user cancellation goes to
			// onCancelled, any other failure (e.g. no connection) to onError without a response.
			if (throwable instanceof UploadError) {
				listener.onError(context, info, ((UploadError) throwable).getServerResponse(), throwable);
			} else if (throwable instanceof UserCancelledUploadException) {
				listener.onCancelled(context, info);
			} else {
				listener.onError(context, info, null, throwable);
			}
		}

		@Override
		public void onCompletedWhileNotObserving() {
		}

		/**
		 * When you should show upload progress.
		 *
		 * @param context redirection context
		 * @param info    the state when the upload has process
		 */
		@Override
		public void onProgress(@NonNull Context context, @NonNull UploadInfo info) {
			// The percent from UploadInfo also drives the bar, so the UploadListener and the bar
			// see the same progress.
			listener.onProgress(context, info);

			if (progressBar != null) {
				progressBar.setProgress(info.getProgressPercent());
			}
		}

		/**
		 * When will upload successfully completed.
		 *
		 * @param context  redirection context
		 * @param info     the state when the upload has occurred
		 * @param response your server response object (eg. JSON)
		 */
		@Override
		public void onSuccess(@NonNull Context context,
		                      @NonNull UploadInfo info,
		                      @NonNull ServerResponse response) {
			// Success clears the id just as onError does, then hands the server response on.
			uploadId = null;
			listener.onCompleted(context, info, response);
		}
	};
	private static final String TAG = UploadRequest.class.getSimpleName();
}
