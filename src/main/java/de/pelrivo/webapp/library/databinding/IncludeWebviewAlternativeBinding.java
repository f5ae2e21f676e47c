/*
 * Gives typed access to the ten views of the in-app browser layout: back, close, forward, header
 * text, launch, nav background, progress bar, refresh, share and the WebView. inflate builds
 * R.layout.include_webview_alternative, adds it to the given parent if asked, then calls bind;
 * bind also accepts a root inflated elsewhere. bind checks the ten ids one by one in the order
 * above and returns an instance only if each is found, so every public field is non-null. On the
 * first missing id it throws a NullPointerException naming that id's resource. The root must be a
 * LinearLayout, which getRoot returns.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.include_webview_alternative, the in-app browser with its bar.
 */
public final class IncludeWebviewAlternativeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView webAltBack;

  @NonNull
  public final ImageView webAltClose;

  @NonNull
  public final ImageView webAltForward;

  @NonNull
  public final TextView webAltHeaderText;

  @NonNull
  public final ImageView webAltLaunch;

  @NonNull
  public final LinearLayout webAltNavBg;

  @NonNull
  public final ProgressBar webAltProgress;

  @NonNull
  public final ImageView webAltRefresh;

  @NonNull
  public final ImageView webAltShare;

  @NonNull
  public final WebView webAltWebview;

  private IncludeWebviewAlternativeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView webAltBack,
      @NonNull ImageView webAltClose,
      @NonNull ImageView webAltForward,
      @NonNull TextView webAltHeaderText,
      @NonNull ImageView webAltLaunch,
      @NonNull LinearLayout webAltNavBg,
      @NonNull ProgressBar webAltProgress,
      @NonNull ImageView webAltRefresh,
      @NonNull ImageView webAltShare,
      @NonNull WebView webAltWebview) {
    this.rootView = rootView;
    this.webAltBack = webAltBack;
    this.webAltClose = webAltClose;
    this.webAltForward = webAltForward;
    this.webAltHeaderText = webAltHeaderText;
    this.webAltLaunch = webAltLaunch;
    this.webAltNavBg = webAltNavBg;
    this.webAltProgress = webAltProgress;
    this.webAltRefresh = webAltRefresh;
    this.webAltShare = webAltShare;
    this.webAltWebview = webAltWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: with no parent, the root gets no layout params from a container and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params; the add happens afterwards, and only on request.
    View root = inflater.inflate(R.layout.include_webview_alternative, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes its id first, so after a break id names exactly the view that was
    // absent, and views later in the order are never searched.
    missingId: {
      id = R.id.web_alt_back;
      ImageView webAltBack = ViewBindings.findChildViewById(rootView, id);
      if (webAltBack == null) {
        break missingId;
      }

      id = R.id.web_alt_close;
      ImageView webAltClose = ViewBindings.findChildViewById(rootView, id);
      if (webAltClose == null) {
        break missingId;
      }

      id = R.id.web_alt_forward;
      ImageView webAltForward = ViewBindings.findChildViewById(rootView, id);
      if (webAltForward == null) {
        break missingId;
      }

      id = R.id.web_alt_header_text;
      TextView webAltHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (webAltHeaderText == null) {
        break missingId;
      }

      id = R.id.web_alt_launch;
      ImageView webAltLaunch = ViewBindings.findChildViewById(rootView, id);
      if (webAltLaunch == null) {
        break missingId;
      }

      id = R.id.web_alt_nav_bg;
      LinearLayout webAltNavBg = ViewBindings.findChildViewById(rootView, id);
      if (webAltNavBg == null) {
        break missingId;
      }

      id = R.id.web_alt_progress;
      ProgressBar webAltProgress = ViewBindings.findChildViewById(rootView, id);
      if (webAltProgress == null) {
        break missingId;
      }

      id = R.id.web_alt_refresh;
      ImageView webAltRefresh = ViewBindings.findChildViewById(rootView, id);
      if (webAltRefresh == null) {
        break missingId;
      }

      id = R.id.web_alt_share;
      ImageView webAltShare = ViewBindings.findChildViewById(rootView, id);
      if (webAltShare == null) {
        break missingId;
      }

      id = R.id.web_alt_webview;
      // The generic lookup casts to the declared type, so a view with the right id but another
      // class throws ClassCastException here instead of breaking to the missing-id message.
      WebView webAltWebview = ViewBindings.findChildViewById(rootView, id);
      if (webAltWebview == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the LinearLayout cast throws
      // ClassCastException for any other root type.
      return new IncludeWebviewAlternativeBinding((LinearLayout) rootView, webAltBack, webAltClose,
          webAltForward, webAltHeaderText, webAltLaunch, webAltNavBg, webAltProgress, webAltRefresh,
          webAltShare, webAltWebview);
    }
    // Example: if only web_alt_share is absent, nine lookups pass, id holds R.id.web_alt_share,
    // and the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
