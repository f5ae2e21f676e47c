/*
 * Media3 factory that returns one new FlvExtractor per call, so only FLV input can be matched and
 * no extractor state is shared.
 */
package flv;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.flv.FlvExtractor;

import java.util.List;
import java.util.Map;

public final class FlvExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[]{new FlvExtractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        // The interface default ignores uri and headers and falls back to createExtractors().
        return ExtractorsFactory.super.createExtractors(uri, responseHeaders);
    }


}
