/*
 * Gives typed access to the sync screen's views: the no-internet icon, the progress bar and the
 * screen image. inflate creates R.layout.include_sync_screen and passes its root to bind, which is
 * also the entry point for a view inflated elsewhere. bind finds the three views by id in that
 * order and returns an instance only when all of them exist. The first missing one ends the search
 * and is named in a NullPointerException.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.include_sync_screen, shown until the first sync is done.
 */
public final class IncludeSyncScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView noInternetIcon;

  @NonNull
  public final ProgressBar syncProgress;

  @NonNull
  public final ImageView syncScreen;

  private IncludeSyncScreenBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView noInternetIcon,
      @NonNull ProgressBar syncProgress,
      @NonNull ImageView syncScreen) {
    this.rootView = rootView;
    this.noInternetIcon = noInternetIcon;
    this.syncProgress = syncProgress;
    this.syncScreen = syncScreen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a root with no parent; the caller adds getRoot() to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_sync_screen, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so a null parent here throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSyncScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.no_internet_icon;
      ImageView noInternetIcon = ViewBindings.findChildViewById(rootView, id);
      if (noInternetIcon == null) {
        break missingId;
      }

      id = R.id.sync_progress;
      // Example: with no_internet_icon present and sync_progress absent, the break leaves id at
      // R.id.sync_progress and sync_screen is never searched.
      ProgressBar syncProgress = ViewBindings.findChildViewById(rootView, id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.sync_screen;
      ImageView syncScreen = ViewBindings.findChildViewById(rootView, id);
      if (syncScreen == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast, matching the type that getRoot returns.
      return new IncludeSyncScreenBinding((FrameLayout) rootView, noInternetIcon, syncProgress,
          syncScreen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
