/*
 * Wraps the inflated camera_fragment layout in typed fields, so callers reach its capture, switch
 * and photo-view buttons and preview without repeated id lookups. Both inflate overloads end in
 * bind, and bind can also wrap a root that is already inflated. bind either returns a binding
 * whose every field is set or throws, naming the first required id it could not find.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

public final class CameraFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cameraCaptureButton;

  @NonNull
  public final AppCompatImageView cameraSwitchButton;

  @NonNull
  public final ConstraintLayout cameraUiContainer;

  @NonNull
  public final AppCompatImageView photoViewButton;

  @NonNull
  public final PreviewView viewFinder;

  private CameraFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cameraCaptureButton,
      @NonNull AppCompatImageView cameraSwitchButton,
      @NonNull ConstraintLayout cameraUiContainer,
      @NonNull AppCompatImageView photoViewButton, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraSwitchButton = cameraSwitchButton;
    this.cameraUiContainer = cameraUiContainer;
    this.photoViewButton = photoViewButton;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so the root still gets layout parameters from it, while
    // attaching is done by the addView below. A true attachToParent therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.camera_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraFragmentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in a fixed order, and a break skips the return and falls through to the throw
    // with id still set to the lookup that failed. For example, if camera_switch_button is absent,
    // the message names that id even though the capture button was found.
    missingId: {
      id = R.id.camera_capture_button;
      AppCompatImageView cameraCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraCaptureButton == null) {
        break missingId;
      }

      id = R.id.camera_switch_button;
      AppCompatImageView cameraSwitchButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

      // The container is the root itself, not a child view, so cameraUiContainer and getRoot
      // return the same object. A root that is not a ConstraintLayout fails this cast.
      ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;

      id = R.id.photo_view_button;
      AppCompatImageView photoViewButton = ViewBindings.findChildViewById(rootView, id);
      if (photoViewButton == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      return new CameraFragmentBinding((ConstraintLayout) rootView, cameraCaptureButton,
          cameraSwitchButton, cameraUiContainer, photoViewButton, viewFinder);
    }
    // Turns the numeric id into its resource name so the error is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
