/*
 * Looks up and holds typed references to the views of the onboarding page layout. inflate builds
 * the layout and hands its root to bind. bind searches the root for the background image and then
 * for every button slot in a fixed order; only when all 31 views are found does it call the
 * private constructor, which stores them in final fields. If any lookup fails, bind throws and no
 * binding is created, so a layout that lacks even one slot cannot be bound.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.fragment_onboarding_page: the background and the 30 button slots
 * (onboardingButton<column><percent>).
 */
public final class FragmentOnboardingPageBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot. bind casts the root it is given to
   * ConstraintLayout, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Background slot, and the first view bind looks for, so a layout without it fails before any
   * button is checked.
   */
  @NonNull
  public final ImageView onboardingBackgroundImage;

  /**
   * Column 1 at 5 percent, following the column-and-percent naming. Each column has ten slots: 05,
   * then 10 through 90 in steps of ten.
   */
  @NonNull
  public final ImageView onboardingButton105;

  /**
   * Column 1 at 10 percent; the rest of the column follows at 20 through 90.
   */
  @NonNull
  public final ImageView onboardingButton110;

  @NonNull
  public final ImageView onboardingButton120;

  @NonNull
  public final ImageView onboardingButton130;

  @NonNull
  public final ImageView onboardingButton140;

  @NonNull
  public final ImageView onboardingButton150;

  @NonNull
  public final ImageView onboardingButton160;

  @NonNull
  public final ImageView onboardingButton170;

  @NonNull
  public final ImageView onboardingButton180;

  @NonNull
  public final ImageView onboardingButton190;

  /**
   * First slot of column 2, again at 5 percent.
   */
  @NonNull
  public final ImageView onboardingButton205;

  @NonNull
  public final ImageView onboardingButton210;

  @NonNull
  public final ImageView onboardingButton220;

  @NonNull
  public final ImageView onboardingButton230;

  @NonNull
  public final ImageView onboardingButton240;

  @NonNull
  public final ImageView onboardingButton250;

  @NonNull
  public final ImageView onboardingButton260;

  @NonNull
  public final ImageView onboardingButton270;

  @NonNull
  public final ImageView onboardingButton280;

  @NonNull
  public final ImageView onboardingButton290;

  /**
   * First slot of column 3; the column-3 fields end with the 90 percent slot below.
   */
  @NonNull
  public final ImageView onboardingButton305;

  @NonNull
  public final ImageView onboardingButton310;

  @NonNull
  public final ImageView onboardingButton320;

  @NonNull
  public final ImageView onboardingButton330;

  @NonNull
  public final ImageView onboardingButton340;

  @NonNull
  public final ImageView onboardingButton350;

  @NonNull
  public final ImageView onboardingButton360;

  @NonNull
  public final ImageView onboardingButton370;

  @NonNull
  public final ImageView onboardingButton380;

  /**
   * Last of the 30 button fields, and the last view bind checks.
   */
  @NonNull
  public final ImageView onboardingButton390;

  /**
   * Private, so instances come only from bind, which passes each argument only after finding it
   * non-null.
   */
  private FragmentOnboardingPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView onboardingBackgroundImage,
      @NonNull ImageView onboardingButton105,
      @NonNull ImageView onboardingButton110,
      @NonNull ImageView onboardingButton120,
      @NonNull ImageView onboardingButton130,
      @NonNull ImageView onboardingButton140,
      @NonNull ImageView onboardingButton150,
      @NonNull ImageView onboardingButton160,
      @NonNull ImageView onboardingButton170,
      @NonNull ImageView onboardingButton180,
      @NonNull ImageView onboardingButton190,
      @NonNull ImageView onboardingButton205,
      @NonNull ImageView onboardingButton210,
      @NonNull ImageView onboardingButton220,
      @NonNull ImageView onboardingButton230,
      @NonNull ImageView onboardingButton240,
      @NonNull ImageView onboardingButton250,
      @NonNull ImageView onboardingButton260,
      @NonNull ImageView onboardingButton270,
      @NonNull ImageView onboardingButton280,
      @NonNull ImageView onboardingButton290,
      @NonNull ImageView onboardingButton305,
      @NonNull ImageView onboardingButton310,
      @NonNull ImageView onboardingButton320,
      @NonNull ImageView onboardingButton330,
      @NonNull ImageView onboardingButton340,
      @NonNull ImageView onboardingButton350,
      @NonNull ImageView onboardingButton360,
      @NonNull ImageView onboardingButton370,
      @NonNull ImageView onboardingButton380,
      @NonNull ImageView onboardingButton390) {
    // Every field is final and assigned exactly once here, so a binding's views never change after
    // it is created.
    this.rootView = rootView;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingButton105 = onboardingButton105;
    this.onboardingButton110 = onboardingButton110;
    this.onboardingButton120 = onboardingButton120;
    this.onboardingButton130 = onboardingButton130;
    this.onboardingButton140 = onboardingButton140;
    this.onboardingButton150 = onboardingButton150;
    this.onboardingButton160 = onboardingButton160;
    this.onboardingButton170 = onboardingButton170;
    this.onboardingButton180 = onboardingButton180;
    this.onboardingButton190 = onboardingButton190;
    this.onboardingButton205 = onboardingButton205;
    this.onboardingButton210 = onboardingButton210;
    this.onboardingButton220 = onboardingButton220;
    this.onboardingButton230 = onboardingButton230;
    this.onboardingButton240 = onboardingButton240;
    this.onboardingButton250 = onboardingButton250;
    this.onboardingButton260 = onboardingButton260;
    this.onboardingButton270 = onboardingButton270;
    this.onboardingButton280 = onboardingButton280;
    this.onboardingButton290 = onboardingButton290;
    this.onboardingButton305 = onboardingButton305;
    this.onboardingButton310 = onboardingButton310;
    this.onboardingButton320 = onboardingButton320;
    this.onboardingButton330 = onboardingButton330;
    this.onboardingButton340 = onboardingButton340;
    this.onboardingButton350 = onboardingButton350;
    this.onboardingButton360 = onboardingButton360;
    this.onboardingButton370 = onboardingButton370;
    this.onboardingButton380 = onboardingButton380;
    this.onboardingButton390 = onboardingButton390;
  }

  /**
   * Returns the root stored at construction; beyond the 31 child views, the binding keeps no other
   * reference into the layout tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching; the caller must add getRoot to a view
   * tree itself.
   */
  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With a non-null parent, the inflater still uses it to
    // build the root's layout params, and attaching is left to the next step.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    // Attaching requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate variants end in bind, so the same missing-view check applies however the layout
    // was created.
    return bind(root);
  }

  /**
   * Can also be called on a view inflated elsewhere, as long as it is a ConstraintLayout that
   * holds all 31 ids.
   */
  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up; after a break, it still names the view that was not
    // found.
    int id;
    // Labeled block: each failed lookup breaks out of it and goes straight to the error path,
    // without nested ifs.
    missingId: {
      id = R.id.onboarding_background_image;
      // findChildViewById searches the descendants of rootView for the id and returns null if none
      // matches.
      ImageView onboardingBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      // A missing background ends the search at once, and id still holds
      // onboarding_background_image for the error message.
      if (onboardingBackgroundImage == null) {
        break missingId;
      }

      // Button lookups follow field order, column 1 first. A layout missing only 110 and 250 fails
      // at 110, the earlier one.
      id = R.id.onboarding_button_105;
      ImageView onboardingButton105 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton105 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_110;
      ImageView onboardingButton110 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton110 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_120;
      ImageView onboardingButton120 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton120 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_130;
      ImageView onboardingButton130 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton130 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_140;
      ImageView onboardingButton140 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton140 == null) {
        break missingId;
      }

      // Mid-column slot at 50 percent; bind treats it exactly like the other slots.
      id = R.id.onboarding_button_150;
      ImageView onboardingButton150 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton150 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_160;
      ImageView onboardingButton160 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton160 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_170;
      ImageView onboardingButton170 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton170 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_180;
      ImageView onboardingButton180 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton180 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_190;
      ImageView onboardingButton190 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton190 == null) {
        break missingId;
      }

      // Column 2 starts here with its 5 percent slot.
      id = R.id.onboarding_button_205;
      ImageView onboardingButton205 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton205 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_210;
      ImageView onboardingButton210 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton210 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_220;
      ImageView onboardingButton220 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton220 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_230;
      ImageView onboardingButton230 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton230 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_240;
      ImageView onboardingButton240 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton240 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_250;
      ImageView onboardingButton250 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton250 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_260;
      ImageView onboardingButton260 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton260 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_270;
      ImageView onboardingButton270 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton270 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_280;
      ImageView onboardingButton280 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton280 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_290;
      ImageView onboardingButton290 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton290 == null) {
        break missingId;
      }

      // Column 3 starts here; its ten lookups complete the 30 buttons.
      id = R.id.onboarding_button_305;
      ImageView onboardingButton305 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton305 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_310;
      ImageView onboardingButton310 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton310 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_320;
      ImageView onboardingButton320 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton320 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_330;
      ImageView onboardingButton330 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton330 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_340;
      ImageView onboardingButton340 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton340 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_350;
      ImageView onboardingButton350 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton350 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_360;
      ImageView onboardingButton360 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton360 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_370;
      ImageView onboardingButton370 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton370 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_380;
      ImageView onboardingButton380 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton380 == null) {
        break missingId;
      }

      // Last lookup; once it passes, all 31 views exist.
      id = R.id.onboarding_button_390;
      ImageView onboardingButton390 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton390 == null) {
        break missingId;
      }

      // Arguments are passed in the same order as the constructor parameters; swapping two would
      // bind the wrong ImageView to a field without any error.
      return new FragmentOnboardingPageBinding((ConstraintLayout) rootView,
          onboardingBackgroundImage, onboardingButton105, onboardingButton110, onboardingButton120,
          onboardingButton130, onboardingButton140, onboardingButton150, onboardingButton160,
          onboardingButton170, onboardingButton180, onboardingButton190, onboardingButton205,
          onboardingButton210, onboardingButton220, onboardingButton230, onboardingButton240,
          onboardingButton250, onboardingButton260, onboardingButton270, onboardingButton280,
          onboardingButton290, onboardingButton305, onboardingButton310, onboardingButton320,
          onboardingButton330, onboardingButton340, onboardingButton350, onboardingButton360,
          onboardingButton370, onboardingButton380, onboardingButton390);
    }
    // Reached only through a break. getResourceName turns the stored id into its resource name, so
    // a missing onboarding_button_110 gives a name ending in id/onboarding_button_110.
    String missingId = rootView.getResources().getResourceName(id);
    // The layout does not contain the expected set of views, so binding fails with a
    // NullPointerException instead of returning a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
