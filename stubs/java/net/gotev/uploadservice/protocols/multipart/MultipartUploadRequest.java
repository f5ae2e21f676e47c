// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: a multipart/form-data POST of parameters and files, sent with OkHttp on a
// background thread; progress, success, error and cancel reach the observer on the main thread,
// and a notification shows the state when a notification config is set.
package net.gotev.uploadservice.protocols.multipart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function2;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.exceptions.UserCancelledUploadException;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * The real library runs uploads inside its own Android Service. This stub runs them on a thread
 * pool in the calling process, so an upload here does not outlive that process.
 */
public class MultipartUploadRequest {

    private static final long RETRY_DELAY_MS = 1000;
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final String serverUrl;
    private String uploadId = UUID.randomUUID().toString();
    private int maxRetries = 0;
    private Function2<Context, String, UploadNotificationConfig> notificationConfig;
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setNotificationConfig(Function2<Context, String, UploadNotificationConfig> notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    /**
     * How often a failed transfer is tried again. An error status from the server is an answer and
     * is not retried.
     */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.add(new String[]{filePath, parameterName});
        return this;
    }

    /**
     * Starts the upload. The observer hears it while lifecycleOwner is not destroyed; if the upload
     * ends after that, only onCompletedWhileNotObserving is called.
     */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        // The real library's subscribe returns a RequestObserver for the upload. This stub returns
        // nothing, and it starts the upload as soon as subscribe is called.
        UploadNotificationConfig config = notificationConfig != null ? notificationConfig.invoke(this.context, uploadId) : null;
        UploadService.start(uploadId, new Upload(context, lifecycleOwner, delegate, config));
    }

    private Request buildRequest(Upload upload) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : parameters) {
            body.addFormDataPart(parameter[0], parameter[1]);
        }
        for (String[] file : files) {
            File f = new File(file[0]);
            String contentType = URLConnection.guessContentTypeFromName(f.getName());
            body.addFormDataPart(file[1], f.getName(),
                    RequestBody.create(f, MediaType.parse(contentType != null ? contentType : "application/octet-stream")));
        }

        Request.Builder request = new Request.Builder().url(serverUrl).post(new CountingBody(body.build(), upload));
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }
        return request.build();
    }

    private class Upload implements UploadService.Task {
        private final Context observerContext;
        private final LifecycleOwner lifecycleOwner;
        private final RequestObserverDelegate delegate;
        private final UploadNotificationConfig config;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;
        private volatile Call call;
        private long uploadedBytes;
        private long totalBytes;
        private int lastPercent = -1;

        Upload(Context observerContext, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate, UploadNotificationConfig config) {
            this.observerContext = observerContext;
            this.lifecycleOwner = lifecycleOwner;
            this.delegate = delegate;
            this.config = config;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }

        @Override
        public void run() {
            int attempt = 0;
            while (true) {
                try {
                    if (cancelled) {
                        throw new UserCancelledUploadException();
                    }
                    Request request = buildRequest(this);
                    totalBytes = request.body().contentLength();
                    uploadedBytes = 0;
                    lastPercent = -1;
                    call = client.newCall(request);
                    if (cancelled) {
                        throw new UserCancelledUploadException();
                    }
                    try (Response response = call.execute()) {
                        ServerResponse serverResponse = new ServerResponse(response.code(), response.body().bytes());
                        if (serverResponse.isSuccessful()) {
                            uploadedBytes = totalBytes;
                            finish(serverResponse, null);
                        } else {
                            finish(null, new UploadError(serverResponse));
                        }
                    }
                    return;
                } catch (IOException e) {
                    if (cancelled) {
                        finish(null, new UserCancelledUploadException());
                        return;
                    }
                    if (attempt >= maxRetries) {
                        finish(null, e);
                        return;
                    }
                    attempt++;
                    try {
                        // Each retry here waits a fixed RETRY_DELAY_MS, and maxRetries starts at 0
                        // unless it is set. The library instead takes its retry count and waits
                        // from its retry policy.
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                } catch (Exception e) {
                    finish(null, e);
                    return;
                }
            }
        }

        void onBytesWritten(long byteCount) {
            uploadedBytes += byteCount;
            UploadInfo info = info();
            int percent = info.getProgressPercent();
            if (percent == lastPercent) {
                return;
            }
            lastPercent = percent;
            showNotification(config != null ? config.progress : null, percent, true);
            mainHandler.post(() -> {
                if (isObserving()) {
                    delegate.onProgress(observerContext, info);
                }
            });
        }

        private void finish(ServerResponse response, Throwable error) {
            UploadInfo info = info();
            UploadNotificationStatusConfig status = null;
            if (config != null) {
                status = error == null ? config.success : error instanceof UserCancelledUploadException ? config.cancelled : config.error;
            }
            showNotification(status, info.getProgressPercent(), false);
            mainHandler.post(() -> {
                if (!isObserving()) {
                    delegate.onCompletedWhileNotObserving();
                    return;
                }
                if (error == null) {
                    delegate.onSuccess(observerContext, info, response);
                } else {
                    delegate.onError(observerContext, info, error);
                }
                delegate.onCompleted(observerContext, info);
            });
        }

        private UploadInfo info() {
            return new UploadInfo(uploadId, uploadedBytes, totalBytes);
        }

        private boolean isObserving() {
            return lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
        }

        private void showNotification(UploadNotificationStatusConfig status, int percent, boolean ongoing) {
            if (status == null) {
                return;
            }
            String channel = config.notificationChannelId != null ? config.notificationChannelId : UploadServiceConfig.getDefaultNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setContentTitle(withProgress(status.title, percent))
                    .setContentText(withProgress(status.message, percent))
                    .setOnlyAlertOnce(ongoing)
                    .setOngoing(ongoing)
                    .setAutoCancel(!ongoing);
            if (ongoing) {
                builder.setSmallIcon(android.R.drawable.stat_sys_upload).setProgress(100, percent, false);
            } else {
                builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                if (config.isRingToneEnabled) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(uploadId.hashCode(), builder.build());
        }

        private String withProgress(String text, int percent) {
            return text != null ? text.replace("[[PROGRESS]]", percent + "%") : null;
        }
    }

    /**
     * Hands the body through and counts the bytes written.
     */
    private static class CountingBody extends RequestBody {
        private final RequestBody body;
        private final Upload upload;

        CountingBody(RequestBody body, Upload upload) {
            this.body = body;
            this.upload = upload;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    upload.onBytesWritten(byteCount);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
