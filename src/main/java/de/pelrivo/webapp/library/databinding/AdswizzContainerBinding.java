/*
 * Binds a small layout: a ConstraintLayout root with one required FrameLayout child. inflate
 * builds the layout and passes the root to bind. bind looks up the child by ID and throws a
 * NullPointerException naming that ID when the child is absent.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("UnnecessaryInitCause")
public final class AdswizzContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adswizzCompanionView;

  private AdswizzContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout adswizzCompanionView) {
    this.rootView = rootView;
    this.adswizzCompanionView = adswizzCompanionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdswizzContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdswizzContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; it is added by hand, which requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.adswizz_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdswizzContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only required child, so id can only ever report this ID.
      id = R.id.adswizzCompanionView;
      FrameLayout adswizzCompanionView = ViewBindings.findChildViewById(rootView, id);
      if (adswizzCompanionView == null) {
        break missingId;
      }

      // The cast requires the root of this layout to be a ConstraintLayout.
      return new AdswizzContainerBinding((ConstraintLayout) rootView, adswizzCompanionView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
