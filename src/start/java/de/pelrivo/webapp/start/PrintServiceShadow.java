/*
 * Stands in for the system's print service under Robolectric. print lays the job out on A4 at 300
 * dpi with no margins. When the adapter reports that the layout is finished, a posted step opens a
 * numbered file in the app's cache and asks the adapter to write all pages into it. When the write
 * succeeds or fails, another posted step closes the file, finishes the adapter and adds a result
 * line to a shared static list, which takePrinted drains.
 */
package de.pelrivo.webapp.start;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system print service's part, which Robolectric leaves out, with a printer that saves PDF
 * files: a job handed to PrintManager is laid out on A4 and written by the app's adapter to
 * print-&lt;n&gt;.pdf in the app's cache, then the adapter is finished. Each printed job leaves a
 * line "prints: &lt;job&gt; "&lt;document&gt;" → &lt;file&gt;, &lt;size&gt; bytes" (see {@link #takePrinted}).
 */
@Implements(PrintManager.class)
public class PrintServiceShadow {

    /**
     * Shared by every print call and read and emptied only while holding its own monitor, in done
     * and takePrinted.
     */
    private static final List<String> printed = new ArrayList<>();
    /**
     * Numbers the output files: after a reset the first job writes print-1.pdf, the next
     * print-2.pdf, and so on.
     */
    private static int jobs = 0;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-" + (++jobs) + ".pdf");
        Handler main = new Handler(Looper.getMainLooper());
        PrintAttributes printer = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        adapter.onStart();
        // Layout is asked with null old attributes, as for a job's first layout; the write is
        // posted, so it runs after the callback returns.
        adapter.onLayout(null, printer, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                main.post(() -> write(printJobName + " \"" + info.getName() + "\"", adapter, file, main));
            }
        }, new Bundle());
        // No PrintJob object is built; a job's outcome shows only in the printed lines.
        return null;
    }

    private static void write(String job, PrintDocumentAdapter adapter, File file, Handler main) {
        ParcelFileDescriptor destination;
        try {
            // MODE_TRUNCATE empties a file whose number is reused after a reset, so file.length()
            // later counts only this job's bytes.
            destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The size is read in a posted step after the adapter reports the write as
                        // done.
                        main.post(() -> done("prints: " + job + " → " + file + ", " + file.length() + " bytes", adapter, destination));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        main.post(() -> done("prints: " + job + " failed: " + error, adapter, destination));
                    }
                });
    }

    /**
     * The line is added only after the descriptor is closed and the adapter finished, so a line
     * seen by takePrinted means the job has ended.
     */
    private static void done(String line, PrintDocumentAdapter adapter, ParcelFileDescriptor destination) {
        try {
            destination.close();
        } catch (IOException ignored) {
            // the adapter may have closed it already
        }
        adapter.onFinish();
        synchronized (printed) {
            printed.add(line);
        }
    }

    @Resetter
    public static void reset() {
        // Takes and discards the lines left by the previous test before the numbering starts again
        // at 1.
        takePrinted();
        jobs = 0;
    }

    /** The lines of the jobs printed since last taken. */
    public static List<String> takePrinted() {
        synchronized (printed) {
            List<String> lines = new ArrayList<>(printed);
            printed.clear();
            return lines;
        }
    }
}
