/*
 * Wraps an existing WebResourceRequest so a caller can override its URL and attach a request body,
 * while main-frame, gesture, method and header queries still go to the wrapped request. The URL is
 * fixed at construction, and callers check hasRequestBody before reading the body.
 */
package de.pelrivo.webapp.library.web.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * Implementation of WebResourceRequest, used to set custom resource
 * details - e.g. resource url and request body
 */
public class CustomWebResourceRequest implements WebResourceRequest {

    private final WebResourceRequest request;
    private final String requestBody;
    private final Uri url;

    public CustomWebResourceRequest(WebResourceRequest request, String requestBody, Uri url) {
        this.request = request;
        this.requestBody = requestBody;
        // A null url falls back to the wrapped request's own URL, so getUrl always returns a URL
        // without the caller having to supply one.
        if (url != null) {
            this.url = url;
        } else {
            this.url = request.getUrl();
        }
    }

    @Override
    public Uri getUrl() {
        return this.url;
    }

    @Override
    public boolean isForMainFrame() {
        return this.request.isForMainFrame();
    }

    /**
     * Calling this throws UnsupportedOperationException instead of delegating to the wrapped
     * request.
     */
    @Override
    public boolean isRedirect() {
        throw new UnsupportedOperationException("Redirection not possible");
    }

    @Override
    public boolean hasGesture() {
        return this.request.hasGesture();
    }

    @Override
    public String getMethod() {
        return this.request.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }

    public boolean hasRequestBody() {
        return this.requestBody != null;
    }

    public String getRequestBody() {
        return requestBody;
    }
}
