package de.pelrivo.webapp.library.views.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public class InAppWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private String appBrowserTitle;
    private TextView header;
    private boolean openLinksExtern;
    private String urlChangedCallback = null;

    public InAppWebViewClient() {
        // Starts from the shared default; setOpenLinksExtern can override it for this client.
        openLinksExtern = SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Once about:blank finishes loading, the back/forward list is wiped, so earlier pages
        // cannot be reached by going back.
        if(StringUtils.equalsIgnoreCase("about:blank", url)) {
            view.clearHistory();
        }
        // The title is swapped in only while the loading indicator is still showing, so later page
        // finishes leave the header alone once the bar is GONE.
        if(progressBar.getVisibility() == view.VISIBLE) {
            header.setText(appBrowserTitle);
            progressBar.setVisibility(view.GONE);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    public void setAppBrowserTitle(String appBrowserTitle) {
        this.appBrowserTitle = appBrowserTitle;
    }

    public void setHeader(TextView header) {
        this.header = header;
    }

    /**
     * The Boolean is unboxed, so passing null throws a NullPointerException.
     */
    public void setOpenLinksExtern(Boolean openLinksExtern) {
        this.openLinksExtern = openLinksExtern;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setUrlChangedCallback(String urlChangedCallback) {
        this.urlChangedCallback = urlChangedCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        // The callback name and the new URL go to the dispatcher before any routing, so the
        // callback fires even for links that end up in another app.
        if(!StringUtils.isEmpty(this.urlChangedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserUrlChanged(urlChangedCallback, request.getUrl().toString());
        }

        // In this mode every navigation, http included, goes to the system via ACTION_VIEW, and
        // returning true stops the WebView from loading it. If no app can handle the link, the
        // click is dropped without notice.
        if(openLinksExtern) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(request.getUrl());
            try {
                view.getContext().startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // No activity found.
            }
            return true;
        }

        if(StringUtils.startsWithIgnoreCase(request.getUrl().toString(), "intent://")) {
            try {
                // URI_INTENT_SCHEME rebuilds the Intent encoded in the link, including extras such
                // as browser_fallback_url.
                Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector removes any explicit target the link named.
                    // Together with the BROWSABLE category, resolution then goes only through
                    // activities whose filters match the intent's action and data.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // check if intent is available
                    final PackageManager packageManager = view.getContext().getPackageManager();
                    final ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if(info != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        final String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                            try {
                                view.getContext().startActivity(fallbackIntent);
                            } catch (ActivityNotFoundException e) {
                                // No activity found.
                            }
                        }
                    }
                    return true;
                }
            } catch (URISyntaxException e) {
            }
            // A malformed intent URI ends up here, and returning false leaves the URL to the
            // WebView.
            return false;
        }

        if(StringUtils.startsWithIgnoreCase(request.getUrl().toString(), "tel:")
            || StringUtils.startsWithIgnoreCase(request.getUrl().toString(), "mailto:")) {
            try {
                Uri telUri = request.getUrl();
                Intent launchDialer = new Intent(Intent.ACTION_VIEW);
                launchDialer.setData(telUri);
                // The intent is launched only when some activity resolves the ACTION_VIEW. tel:
                // and mailto: links are consumed with true even when nothing can open them; only
                // an exception from the outer block returns false.
                if (launchDialer.resolveActivity(view.getContext().getPackageManager()) != null) {
                    try {
                        view.getContext().startActivity(launchDialer);
                    } catch (ActivityNotFoundException e) {
                        // No activity found.
                        if(null != e.getMessage()) {
                            String exception = e.getMessage();
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        // Any remaining non-web scheme, such as a custom app scheme, is handed to the system. A
        // launch failure is only logged, and the URL is still consumed.
        if(!StringUtils.equalsIgnoreCase(request.getUrl().getScheme(), "http")
            && !StringUtils.equalsIgnoreCase(request.getUrl().getScheme(), "https")) {
            try {
                Intent launchDialer = new Intent(Intent.ACTION_VIEW);
                launchDialer.setData(request.getUrl());
                view.getContext().startActivity(launchDialer);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // http and https fall through to the default, which lets the WebView load the page itself.
        return super.shouldOverrideUrlLoading(view, request);
    }
}
