package de.pelrivo.webapp.library.web.webview;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * WebViewClient of the main WebView. Every request is handed to MainActivity.interceptRequest,
 * which serves the file store and answers AppBridge calls.
 *
 * A WebView does not give a client the body of a POST, but the bridge reads its parameters from
 * it. So a script is put into every HTML page served here, before the page's own scripts: it wraps
 * XMLHttpRequest and fetch, gives each AppBridge request an id in the query parameter
 * {@link #BODY_ID_PARAM} and, when the request has a text body, hands the body to the JavaScript
 * interface under that id before the request goes out. shouldInterceptRequest takes the body out
 * by the id and passes the request on as a {@link CustomWebResourceRequest} without the parameter.
 */
public class AjaxWebViewClient extends WebViewClient {

    public static final String JS_INTERFACE_NAME = "AjaxInterceptor";
    public static final String BODY_ID_PARAM = "ajaxBodyId";

    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOCTYPE_TAG = Pattern.compile("^\\s*<!doctype[^>]*>", Pattern.CASE_INSENSITIVE);

    // Runs once per page. Only AppBridge URLs get an id, so other requests go out unchanged. The
    // id starts with a random page token, so ids of an earlier page never match.
    private static final String INTERCEPT_SCRIPT = "<script>(function(){"
            + "var b=window." + JS_INTERFACE_NAME + ";if(!b||window.__ajaxInterceptor)return;window.__ajaxInterceptor=true;"
            + "var page=Math.random().toString(36).substring(2),n=0;"
            + "var tag=function(u){if(!/(^|\\/)appbridge\\//i.test(u))return null;var id=page+'-'+(++n);"
            + "var i=u.indexOf('#'),h=i<0?'':u.substring(i);if(i>=0)u=u.substring(0,i);"
            + "return {id:id,url:u+(u.indexOf('?')<0?'?':'&')+'" + BODY_ID_PARAM + "='+id+h};};"
            + "var open=XMLHttpRequest.prototype.open,send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open=function(m,u){var a=Array.prototype.slice.call(arguments);"
            + "var t=tag(String(u));this.__bodyId=t?t.id:null;if(t)a[1]=t.url;return open.apply(this,a);};"
            + "XMLHttpRequest.prototype.send=function(d){"
            + "if(this.__bodyId&&typeof d==='string')b.storeBody(this.__bodyId,d);return send.apply(this,arguments);};"
            + "if(window.fetch){var f=window.fetch;window.fetch=function(r,o){"
            + "var t=typeof r==='string'?tag(r):null;"
            + "if(t){r=t.url;if(o&&typeof o.body==='string')b.storeBody(t.id,o.body);}"
            + "return f.call(this,r,o);};}"
            + "})();</script>";

    private final Map<String, String> requestBodies = new ConcurrentHashMap<>();
    private final MainActivity activity;

    public AjaxWebViewClient(WebView webView) {
        activity = findActivity(webView.getContext());
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    /**
     * Called by the page script just before it sends a bridge request with a body.
     */
    @JavascriptInterface
    public void storeBody(String id, String body) {
        requestBodies.put(id, body);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (activity == null) {
            return null;
        }

        CustomWebResourceRequest ajaxRequest = takeBody(request);
        String url = ajaxRequest.getUrl().toString();

        WebResourceResponse response = activity.interceptRequest(url, ajaxRequest.getRequestBody());

        if (response != null && StringUtils.equalsIgnoreCase(response.getMimeType(), "text/html")) {
            response = addInterceptScript(response);
        }
        return response;
    }

    /**
     * Wraps the request with the body stored under its id (null when it has none) and its URL
     * without the id parameter.
     */
    private CustomWebResourceRequest takeBody(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String id = uri.isHierarchical() ? uri.getQueryParameter(BODY_ID_PARAM) : null;
        if (id == null) {
            return new CustomWebResourceRequest(request, null, null);
        }

        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals(BODY_ID_PARAM)) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return new CustomWebResourceRequest(request, requestBodies.remove(id), builder.build());
    }

    /**
     * Puts the script right after the head (or html) tag, or after the doctype, so it runs before
     * the page's own scripts.
     */
    private WebResourceResponse addInterceptScript(WebResourceResponse response) {
        String encoding = response.getEncoding() != null ? response.getEncoding() : "utf-8";
        String html;
        try {
            html = new String(Utils.consumeInputStream(response.getData()), Charset.forName(encoding));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        int insertAt = 0;
        Matcher matcher = HEAD_TAG.matcher(html);
        if (matcher.find()) {
            insertAt = matcher.end();
        } else if ((matcher = HTML_TAG.matcher(html)).find()) {
            insertAt = matcher.end();
        } else if ((matcher = DOCTYPE_TAG.matcher(html)).find()) {
            insertAt = matcher.end();
        }
        html = html.substring(0, insertAt) + INTERCEPT_SCRIPT + html.substring(insertAt);

        response.setData(new ByteArrayInputStream(html.getBytes(Charset.forName(encoding))));
        return response;
    }

    private static MainActivity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof MainActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof MainActivity ? (MainActivity) context : null;
    }
}
