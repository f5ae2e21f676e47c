/*
 * Binds the views of the main activity layout to typed fields, including nested bindings for
 * included sub-layouts. bind checks the required children in a fixed order. For each included
 * layout, it first finds the container view by ID and then hands it to that sub-layout's binding
 * class to bind its contents. The first missing ID stops the search and is reported by name in a
 * NullPointerException. Otherwise every view goes into a binding with final fields, whose root is
 * also exposed as rootLayout.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("UnnecessaryInitCause")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each included layout is held as its own binding object wrapping the include's container, not
   * as a plain view.
   */
  @NonNull
  public final IncludeAnimationSplashBinding animationSplash;

  @NonNull
  public final IncludeWebviewAlternativeBinding appBrowser;

  @NonNull
  public final FragmentContainerView cameraFragment;

  @NonNull
  public final AdswizzContainerBinding includeAdswizzLayout;

  @NonNull
  public final IncludeSyncScreenBinding includeSync;

  @NonNull
  public final KonsoleCustomDialogBinding konsoleDialog;

  @NonNull
  public final DebugWebBridgeBinding layoutDebug;

  @NonNull
  public final WebView localWebview;

  @NonNull
  public final IncludeOnboardingBinding onboarding;

  /**
   * The same ConstraintLayout as rootView, exposed under a public name.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout userCentricsView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeAnimationSplashBinding animationSplash,
      @NonNull IncludeWebviewAlternativeBinding appBrowser,
      @NonNull FragmentContainerView cameraFragment,
      @NonNull AdswizzContainerBinding includeAdswizzLayout,
      @NonNull IncludeSyncScreenBinding includeSync,
      @NonNull KonsoleCustomDialogBinding konsoleDialog,
      @NonNull DebugWebBridgeBinding layoutDebug, @NonNull WebView localWebview,
      @NonNull IncludeOnboardingBinding onboarding, @NonNull ConstraintLayout rootLayout,
      @NonNull FrameLayout userCentricsView) {
    this.rootView = rootView;
    this.animationSplash = animationSplash;
    this.appBrowser = appBrowser;
    this.cameraFragment = cameraFragment;
    this.includeAdswizzLayout = includeAdswizzLayout;
    this.includeSync = includeSync;
    this.konsoleDialog = konsoleDialog;
    this.layoutDebug = layoutDebug;
    this.localWebview = localWebview;
    this.onboarding = onboarding;
    this.rootLayout = rootLayout;
    this.userCentricsView = userCentricsView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and the view is added by hand; attachToParent as true
    // therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so breaking out of this block reports exactly the ID that
    // was not found.
    missingId: {
      id = R.id.animation_splash;
      View animationSplash = ViewBindings.findChildViewById(rootView, id);
      if (animationSplash == null) {
        break missingId;
      }
      // Runs only after the null check, so the nested bind always receives an existing container
      // view.
      IncludeAnimationSplashBinding binding_animationSplash = IncludeAnimationSplashBinding.bind(animationSplash);

      id = R.id.app_browser;
      View appBrowser = ViewBindings.findChildViewById(rootView, id);
      if (appBrowser == null) {
        break missingId;
      }
      IncludeWebviewAlternativeBinding binding_appBrowser = IncludeWebviewAlternativeBinding.bind(appBrowser);

      id = R.id.camera_fragment;
      FragmentContainerView cameraFragment = ViewBindings.findChildViewById(rootView, id);
      if (cameraFragment == null) {
        break missingId;
      }

      id = R.id.include_adswizz_layout;
      View includeAdswizzLayout = ViewBindings.findChildViewById(rootView, id);
      if (includeAdswizzLayout == null) {
        break missingId;
      }
      AdswizzContainerBinding binding_includeAdswizzLayout = AdswizzContainerBinding.bind(includeAdswizzLayout);

      id = R.id.include_sync;
      View includeSync = ViewBindings.findChildViewById(rootView, id);
      if (includeSync == null) {
        break missingId;
      }
      IncludeSyncScreenBinding binding_includeSync = IncludeSyncScreenBinding.bind(includeSync);

      id = R.id.konsole_dialog;
      View konsoleDialog = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialog == null) {
        break missingId;
      }
      KonsoleCustomDialogBinding binding_konsoleDialog = KonsoleCustomDialogBinding.bind(konsoleDialog);

      id = R.id.layout_debug;
      View layoutDebug = ViewBindings.findChildViewById(rootView, id);
      if (layoutDebug == null) {
        break missingId;
      }
      DebugWebBridgeBinding binding_layoutDebug = DebugWebBridgeBinding.bind(layoutDebug);

      // Plain views such as this WebView are stored directly, with no nested binding.
      id = R.id.local_webview;
      WebView localWebview = ViewBindings.findChildViewById(rootView, id);
      if (localWebview == null) {
        break missingId;
      }

      id = R.id.onboarding;
      View onboarding = ViewBindings.findChildViewById(rootView, id);
      if (onboarding == null) {
        break missingId;
      }
      IncludeOnboardingBinding binding_onboarding = IncludeOnboardingBinding.bind(onboarding);

      // The root doubles as rootLayout; the cast requires the inflated root to be a
      // ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.user_centrics_view;
      FrameLayout userCentricsView = ViewBindings.findChildViewById(rootView, id);
      if (userCentricsView == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so every argument is non-null.
      return new ActivityMainBinding((ConstraintLayout) rootView, binding_animationSplash,
          binding_appBrowser, cameraFragment, binding_includeAdswizzLayout, binding_includeSync,
          binding_konsoleDialog, binding_layoutDebug, localWebview, binding_onboarding, rootLayout,
          userCentricsView);
    }
    // getResourceName converts the numeric ID of the missing view into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
