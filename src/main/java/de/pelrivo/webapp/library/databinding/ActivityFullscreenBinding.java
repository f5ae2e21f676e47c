/*
 * Binds the views of the fullscreen player layout to typed fields. inflate builds the view tree
 * and passes its root to bind. bind looks up each required child by ID and either returns a
 * binding holding all of them or throws, naming the first ID it could not find. The root must be a
 * FrameLayout, and it serves as both the root and the main container.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("UnnecessaryInitCause")
public final class ActivityFullscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView cameraFragment;

  @NonNull
  public final FrameLayout fullscreenMainContainer;

  @NonNull
  public final PlayerView fullscreenPlayerView;

  @NonNull
  public final SubtitleView fullscreenSubtitles;

  @NonNull
  public final Toolbar fullscreenToolbar;

  private ActivityFullscreenBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView cameraFragment,
      @NonNull FrameLayout fullscreenMainContainer, @NonNull PlayerView fullscreenPlayerView,
      @NonNull SubtitleView fullscreenSubtitles, @NonNull Toolbar fullscreenToolbar) {
    this.rootView = rootView;
    this.cameraFragment = cameraFragment;
    this.fullscreenMainContainer = fullscreenMainContainer;
    this.fullscreenPlayerView = fullscreenPlayerView;
    this.fullscreenSubtitles = fullscreenSubtitles;
    this.fullscreenToolbar = fullscreenToolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and the view is added by hand instead; passing
    // attachToParent as true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before the null check, so breaking out of this block leaves
    // id on the view that was missing.
    missingId: {
      id = R.id.camera_fragment;
      FragmentContainerView cameraFragment = ViewBindings.findChildViewById(rootView, id);
      if (cameraFragment == null) {
        break missingId;
      }

      // The main container is the root view itself, not a child, so it needs no ID lookup or null
      // check.
      FrameLayout fullscreenMainContainer = (FrameLayout) rootView;

      id = R.id.fullscreen_player_view;
      PlayerView fullscreenPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenPlayerView == null) {
        break missingId;
      }

      id = R.id.fullscreen_subtitles;
      SubtitleView fullscreenSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenSubtitles == null) {
        break missingId;
      }

      id = R.id.fullscreen_toolbar;
      Toolbar fullscreenToolbar = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenToolbar == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so every argument matches its @NonNull field.
      return new ActivityFullscreenBinding((FrameLayout) rootView, cameraFragment,
          fullscreenMainContainer, fullscreenPlayerView, fullscreenSubtitles, fullscreenToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric ID into its resource name for the exception message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
