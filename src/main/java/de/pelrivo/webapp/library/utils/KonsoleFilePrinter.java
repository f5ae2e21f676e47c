/*
 * Print adapter that streams a file from a URL into the print framework's output descriptor.
 * onLayout declares the document with unknown content type and page count, then onWrite copies the
 * whole resource on a background thread, checking for cancellation between chunks and reporting
 * finished, cancelled or failed through the write callback.
 */
package de.pelrivo.webapp.library.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Objects;

public class KonsoleFilePrinter extends PrintDocumentAdapter {
    private final String url;
    private final String documentName;

    /**
     *
     * @param url The url of the file to be printed
     * @param documentName The name of the document shown in the print dialog
     */
    public KonsoleFilePrinter(String url, String documentName){
        this.url = url;
        this.documentName = documentName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        // A cancelled layout is reported and no document info is produced.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The flag passed to onLayoutFinished is true whenever the new attributes differ from the
        // old ones, marking the layout as changed so the framework asks for a new write.
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                .Builder(documentName);

        // We are unsure of the type and number of pages.
        builder.setContentType(
                PrintDocumentInfo.CONTENT_TYPE_UNKNOWN)
                .setPageCount(
                        PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();

        // Content layout reflow is complete.
        callback.onLayoutFinished(
                builder.build(), !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        // The requested page ranges are not used; the copy runs on AsyncTask's shared serial
        // executor so the network read stays off the thread that calls onWrite.
        AsyncTask.execute(()-> writeUrlToDescriptor(destination, cancellationSignal, callback));
    }

    private void writeUrlToDescriptor(ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;

        try {
            URL url = new URL(this.url);
            in = url.openStream();
            out = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;

            // Reads 1024 bytes at a time and stops at end of stream or as soon as the print job is
            // cancelled, so a cancel takes effect within one chunk.
            while ((bytesRead = in.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                out.write(buf, 0, bytesRead);
            }

            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // The whole source is reported as written, since the page count is unknown.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }

        } catch (Exception e) {
            // Any failure, including a malformed URL or a network error, is reported with the
            // exception message.
            callback.onWriteFailed(e.getMessage());
            Objects.requireNonNull(
                    "onWrite: " + e.getMessage());

        } finally {
            // Both streams are closed whether the copy succeeded, was cancelled or failed.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Objects.requireNonNull(
                        "onWrite: " + e.getMessage());
            }

        }
    }
}
