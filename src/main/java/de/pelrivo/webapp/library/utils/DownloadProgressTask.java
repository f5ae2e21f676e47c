/*
 * Polls Android's DownloadManager in the background for one download id and reports percent
 * progress, then success or failure, to the page through JavaScriptDispatcher callbacks tagged
 * with the caller's callback name and request id. Polling lasts only while the dispatcher exists
 * and allows JavaScript calls, so the task has to be started with execute(id) after the dispatcher
 * is set up. Progress flows from doInBackground through publishProgress to onProgressUpdate, and
 * the final boolean flows to onPostExecute.
 */
package de.pelrivo.webapp.library.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class DownloadProgressTask extends AsyncTask<Long, Integer, Boolean> {

    private final Context context;
    /**
     * requestId and callbackName are passed unchanged to every dispatcher call so the page can
     * match events to its request.
     */
    private final String requestId;
    private final String callbackName;

    public DownloadProgressTask(Context context, String requestId, String callbackName) {
        this.requestId = requestId;
        this.callbackName = callbackName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Long... downloadIds) {
        // Only the first id is watched; any further ids are ignored.
        if (downloadIds.length <= 0) {
            throw new UnsupportedOperationException("AsyncTask#execute must contain at least one download Id");
        }

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the download service no polling happens and onPostExecute reports failure.
        if (dm == null) {
            return false;
        }

        boolean isDownloadFinished = false;
        long downloadId = downloadIds[0];
        long sleepTime = 3000;
        // Ends as soon as the dispatcher is gone or disallows calls; leaving the loop this way
        // returns false, which onPostExecute reports as a failure.
        while(JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor cursor = dm.query(q);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (columnIndex < 0) {
                    cursor.close();
                    return false;
                }
                int status = cursor.getInt(columnIndex);

                // Terminal states end the task: successful gives true, failed gives false.
                if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                    cursor.close();
                    return status == DownloadManager.STATUS_SUCCESSFUL;
                }

                int columnIndexBytesSoFar = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int columnIndexTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int dlProgress = 0;

                if (columnIndexBytesSoFar >= 0 && columnIndexTotalSize >= 0) {
                    long downloadedBytes = cursor.getLong(columnIndexBytesSoFar);
                    long totalBytes = cursor.getLong(columnIndexTotalSize);

                    if (totalBytes > 0) {
                        // Multiplying before dividing keeps integer precision: 2,500,000 of
                        // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25. An unknown or zero
                        // total leaves the progress at 0.
                        dlProgress = (int) ((downloadedBytes * 100) / totalBytes);
                    }
                }

                cursor.close();

                publishProgress(dlProgress);

                // Pending downloads are polled every 5 s instead of 3 s; sleepTime is never reset,
                // so later polls stay at 5 s.
                if (status == DownloadManager.STATUS_PENDING) {
                    sleepTime = 5000;
                }

            } else if (cursor != null) {
                // A query with no matching row publishes nothing; the cursor is still closed and
                // polling continues.
                cursor.close();
            }


            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restoring the interrupt flag and returning false ends the task as a failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isDownloadFinished;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (JavaScriptDispatcher.getInstance() != null) {
            if (result) {
                JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callbackName, requestId);
            } else {
                JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callbackName, requestId);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is used and is sent to the page as a decimal string such as "25".
        int progress = values[0];
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchDownloadProgressFunction(callbackName, requestId, String.valueOf(progress));
        }
    }
}
