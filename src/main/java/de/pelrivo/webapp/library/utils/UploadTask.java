/*
 * Uploads one file and a set of form fields to a URL as a multipart/form-data POST, using
 * AsyncTask. onPreExecute posts an ongoing notification. doInBackground streams the body with a
 * fixed length and calls progressUpdate directly, so progress listeners and notification updates
 * during the upload run on the worker thread. onPostExecute or onCancelled then calls completed,
 * which removes the notification, and informs the result listeners. The notification fields are
 * set by createNotification and read by progressUpdate and completed, so that call has to come
 * first.
 */
package de.pelrivo.webapp.library.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UploadTask extends AsyncTask<UploadTask.UploadData, Integer, UploadTask.UploadResult> {

    private static final String TAG = "UploadTask";
    private Context context;
    private String uploadId;
    private List<IUploadProgress> progressListeners = null;
    private List<IUploadResult> resultListeners = null;
    private boolean inProgress = false;
    private int notificationId = 0;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    private PendingIntent pendingIntent = null;
    private Map formParams;
    private String url;
    private CharSequence notificationTitle = null;

    public UploadTask(Context context, String uploadId, Map<String, String> formParams, String url) {

        this.context = context;
        this.uploadId = uploadId;
        this.formParams = formParams;
        this.url = url;
        // The current time in milliseconds, truncated to int, gives each task its own notification
        // id.
        notificationId = (int) new Date().getTime();
        progressListeners = new ArrayList<>();
        resultListeners = new ArrayList<>();
    }

    static String getTag() {

        return TAG;
    }

    /**
     * Needs createNotification to have run, because notificationManager is only assigned there.
     */
    public void completed() {

        inProgress = false;
        notificationManager.cancel(notificationId);
    }

    public void createNotification() {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationTitle = context.getString(R.string.app_name);
        notificationBuilder = new NotificationCompat.Builder(context, Application.SYNC_NOTIF_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(notificationTitle)
                .setContentText("0% complete");
        Intent notificationIntent = new Intent();
        int flags;
        // FLAG_IMMUTABLE is only passed from API 23 onward. Older releases get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT;

        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
        notificationBuilder.setContentIntent(pendingIntent);
        // An ongoing notification cannot be swiped away by the user, so it stays until completed
        // cancels it by id.
        notificationBuilder.setOngoing(true);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public boolean isInProgress() {

        return inProgress;
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();
        completed();
        // Cancellation reaches listeners as onUploadCanceled, never as a failure, because
        // AsyncTask skips onPostExecute for a cancelled task.
        for (IUploadResult rl : resultListeners)
            rl.onUploadCanceled(uploadId);
    }

    @Override
    protected void onPreExecute() {

        createNotification();
        inProgress = true;
    }

    @Override
    protected UploadResult doInBackground(UploadData... params) {

        // A random UUID as the boundary keeps it from appearing in the field values or the file
        // bytes.
        String boundary = "0x" + UUID.randomUUID();

        // Only the first UploadData is used. Null params, or a file that File.length reports as 0
        // bytes, send the form fields alone.
        double bytesToRead = params == null ? 0 : params[0].getBytesToRead();
        int content_length = (int) bytesToRead;
        HttpURLConnection conn = null;
        InputStream fileInputStream = null;
        String result = null;
        boolean successful = false;
        try {
            URL url_obj = new URL(url);
            conn = (HttpURLConnection) url_obj.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Connection", "Keep-Alive");

            StringBuffer formattedParamBuff = new StringBuffer();
            // Each field becomes one part: the boundary line, a Content-Disposition line naming
            // the field, a blank line, then the value. Lines end with '\n'.
            for (Map.Entry<String, String> entry : ((Map<String, String>) formParams).entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                formattedParamBuff.append("--").append(boundary).append('\n');
                formattedParamBuff.append("Content-Disposition: form-data; name=\"" + key + "\"")
                        .append('\n');
                formattedParamBuff.append('\n').append(value).append('\n');
            }

            DataOutputStream wr;
            if (bytesToRead != 0) {
                formattedParamBuff.append("--").append(boundary).append('\n');
                formattedParamBuff.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + params[0].getFileName() + "\"").append('\n');
                formattedParamBuff.append("Content-Type: application/octet-stream").append('\n');
                formattedParamBuff.append('\n');

                String endParam = "\n--" + boundary + "--\n";

                // The body length is the file size plus the header text plus the closing
                // delimiter. The delimiter is "\n--" plus the 38-character boundary plus "--\n",
                // which is 44 characters. So a 1000-byte file with 200 characters of headers gives
                // 1244.
                int actualLength =
                        content_length + (formattedParamBuff.length() + endParam.length());

                // In fixed-length streaming mode the body is not buffered in memory, and the bytes
                // written must add up to exactly this length.
                conn.setFixedLengthStreamingMode(actualLength);
                wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(formattedParamBuff.toString());

                int maxBufferSize = 1024 * 10;

                long bytesRead = 0;

                // one byte more than the file keeps the progress below 100% while writing
                double fileTotalSize = bytesToRead + 1;

                fileInputStream = UploadData.openStream(params[0]);
                // Each chunk is the smaller of the bytes available() reports and 10 KiB. The loop
                // stops on cancellation or when a read yields no bytes.
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int offset = 0;
                int bytes = fileInputStream.read(buffer, 0, bufferSize);
                while (!isCancelled() && bytes > 0) {
                    wr.write(buffer, offset, bytes);
                    bytesRead += bytes;
                    // For a 999-byte file the divisor is 1000. After 500 bytes p is 50, and after
                    // all 999 bytes p is 99, until the response reports 100.
                    int p = (int) ((bytesRead / fileTotalSize) * 100);
                    progressUpdate(p);

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytes = fileInputStream.read(buffer, offset, bufferSize);
                }

                // A cancelled upload never writes the closing delimiter.
                if (!isCancelled()) {
                    wr.writeBytes(endParam);
                }
            } else {
                // Without a file, the body is just the field parts and the closing delimiter.
                formattedParamBuff.append("--" + boundary + "--\n");
                conn.setFixedLengthStreamingMode(formattedParamBuff.length());
                wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(formattedParamBuff.toString());
            }

            wr.flush();
            wr.close();

            if (!isCancelled()) {
                // Reading the input stream sends the request and waits for the response. An HTTP
                // error status makes it throw an IOException, which becomes an error result below.
                conn.getInputStream();

                int responseCode = conn.getResponseCode();
                progressUpdate(100);
                // Only 200 and 204 count as success. Any other status that gets this far yields a
                // null result.
                successful = responseCode == 200 || responseCode == 204;
            }

        } catch (MalformedURLException e) {
            // Every exception returns its cause as the error text, which onPostExecute reports as a failure.
            return new UploadResult(e.toString(), null);
        } catch (IOException e) {
            return new UploadResult(e.toString(), null);
        } catch (Exception e) {
            return new UploadResult(e.toString(), null);
        } finally {

            // The file stream and the connection are released on every path, including the early
            // error returns.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // result is never assigned above, so a success carries a null result string.
        return successful ? new UploadResult(null, result) : null;
    }

    @Override
    protected void onPostExecute(UploadResult result) {

        completed();
        // A null result means the response did not count as success. The listeners then receive
        // the fixed text "neq 200" instead of an exception message.
        if (result == null || result.hasError()) {
            for (IUploadResult rl : resultListeners)
                rl.onUploadFailure(uploadId, result == null ? "neq 200" : result.getErrorMsg());
        } else {
            for (IUploadResult rl : resultListeners)
                rl.onUploadSuccess(uploadId, result.getResult());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        progressUpdate(progress[0]);
    }

    /**
     * Must run after createNotification, because it rebuilds the notification from
     * notificationBuilder.
     */
    public void progressUpdate(int percentComplete) {

        for (IUploadProgress rl : progressListeners)
            rl.onUploadProgress(percentComplete);
        String status = percentComplete + "% complete";
        notificationBuilder.setContentText(status);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void registerProgressListener(IUploadProgress listener) {

        // Duplicates are judged by equals, so one listener is called at most once per event.
        if (!progressListeners.contains(listener))
            progressListeners.add(listener);
    }

    public void registerResultListener(IUploadResult listener) {

        if (!resultListeners.contains(listener))
            resultListeners.add(listener);
    }

    public void unregisterProgressListener(IUploadProgress listener) {

        if (progressListeners.contains(listener))
            progressListeners.remove(listener);
    }

    public void unregisterResultListener(IUploadResult listener) {

        if (resultListeners.contains(listener))
            resultListeners.remove(listener);
    }

    public interface IUploadProgress {

        void onUploadProgress(int percentComplete);
    }

    public interface IUploadResult {

        void onUploadSuccess(String uploadId, String result);

        void onUploadFailure(String uploadId, String errorText);

        void onUploadCanceled(String uploadId);
    }

    public static class UploadData {

        private String filePath;
        /**
         * Built from the path in the constructor. For a missing file, File.length returns 0, which
         * leads doInBackground to skip the file part.
         */
        private File file;

        public UploadData(String filePath) {

            this.filePath = filePath;
            file = new File(filePath);
        }

        static InputStream openStream(UploadData data) throws FileNotFoundException {

            return data.openFileInputStream();
        }

        private InputStream openFileInputStream() throws FileNotFoundException {

            return new FileInputStream(file);
        }

        public double getBytesToRead() {

            return file.length();
        }

        public String getFileName() {

            return file == null ? "camera.jpg" : file.getName();
        }

        public String getFilePath() {

            return filePath;
        }

        /**
         * Returns 0 for a file that does not exist, rather than throwing.
         */
        public long getFileSize() {

            if (file.exists()) {
                return file.length();
            }
            getTag();
            return 0;
        }
    }

    /**
     * An inner (non-static) class, so each instance belongs to an UploadTask. Only a non-blank
     * error message counts as an error.
     */
    public class UploadResult {

        private String errorMsg;
        private String result;

        public UploadResult(String errorMsg, String result) {

            this.errorMsg = errorMsg;
            this.result = result;
        }

        public String getErrorMsg() {

            return errorMsg;
        }

        public String getResult() {

            return result;
        }

        public boolean hasError() {

            return StringUtils.isNotBlank(errorMsg);
        }
    }
}
