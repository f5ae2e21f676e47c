/*
 * Gives typed access to the splash screen's views, either by inflating
 * R.layout.include_animation_splash and binding the result, or by binding a view that is already
 * inflated. Both paths end in bind, which looks up the progress bar and the Lottie view by id. It
 * builds an instance only when both are found; otherwise it throws, naming the first id it could
 * not find. The root is kept for getRoot, so callers can add it to a screen themselves.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.include_animation_splash: the Lottie splash and its sync progress bar.
 */
public final class IncludeAnimationSplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar animationSyncProgress;

  @NonNull
  public final LottieAnimationView animationView;

  private IncludeAnimationSplashBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar animationSyncProgress,
      @NonNull LottieAnimationView animationView) {
    this.rootView = rootView;
    this.animationSyncProgress = animationSyncProgress;
    this.animationView = animationView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can make layout params that fit it, while
    // attaching waits for the check below; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.include_animation_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAnimationSplashBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id at the view that was
    // missing.
    missingId: {
      id = R.id.animation_sync_progress;
      ProgressBar animationSyncProgress = ViewBindings.findChildViewById(rootView, id);
      if (animationSyncProgress == null) {
        break missingId;
      }

      id = R.id.animation_view;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
      return new IncludeAnimationSplashBinding((FrameLayout) rootView, animationSyncProgress,
          animationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
