package de.pelrivo.webapp.start;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for Android's PDF renderer, which Robolectric lacks (its PdfDocument has no
 * native document and is closed from the start): the document written is a PDF with an empty page
 * of the given size for each page started; what is drawn on the pages is not rendered.
 */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {

    private static final Map<Long, List<String>> pages = new HashMap<>();
    private static long documents = 0;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (pages) {
            pages.put(++documents, new ArrayList<>());
            return documents;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        synchronized (pages) {
            pages.get(document).add(width + " " + height);
            return document; // the page's canvas
        }
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<String> sizes;
        synchronized (pages) {
            sizes = pages.get(document);
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[");
        for (int i = 0; i < sizes.size(); i++) {
            pdf.append(i + 3).append(" 0 R ");
        }
        pdf.append("]/Count ").append(sizes.size()).append(">> endobj\n");
        for (int i = 0; i < sizes.size(); i++) {
            pdf.append(i + 3).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 ").append(sizes.get(i)).append("]>> endobj\n");
        }
        out.write(pdf.append("trailer <</Root 1 0 R>>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (pages) {
            pages.remove(document);
        }
    }
}
