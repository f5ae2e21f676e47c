/*
 * Gives typed access to the onboarding overlay's views. inflate builds
 * R.layout.include_onboarding, adds it to a parent if asked, and hands the root to bind; bind can
 * also be called on a view inflated elsewhere. bind checks four ids in a fixed order: close
 * button, close text, pager, tab layout. It throws a NullPointerException with the resource name
 * of the first one not found, so an instance always holds all four views. The fields are final and
 * are set once in the private constructor.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.include_onboarding: the page pager, its dots and the close controls.
 */
public final class IncludeOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView articleGalleryCloseButton;

  @NonNull
  public final TextView articleGalleryCloseText;

  @NonNull
  public final ViewPager onboardingPager;

  @NonNull
  public final TabLayout tabLayout;

  private IncludeOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView articleGalleryCloseButton,
      @NonNull TextView articleGalleryCloseText,
      @NonNull ViewPager onboardingPager,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.articleGalleryCloseButton = articleGalleryCloseButton;
    this.articleGalleryCloseText = articleGalleryCloseText;
    this.onboardingPager = onboardingPager;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root, with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from it, while the add is
    // left to the check below.
    View root = inflater.inflate(R.layout.include_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every missing view one exit: break skips the constructor call and
    // lands on the error path, with id still holding the failed lookup.
    missingId: {
      id = R.id.article_gallery_close_button;
      ImageView articleGalleryCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (articleGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.article_gallery_close_text;
      TextView articleGalleryCloseText = ViewBindings.findChildViewById(rootView, id);
      if (articleGalleryCloseText == null) {
        break missingId;
      }

      id = R.id.onboarding_pager;
      ViewPager onboardingPager = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      // If only tab_layout is absent, the three earlier lookups succeed and the message names
      // tab_layout alone.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      return new IncludeOnboardingBinding((FrameLayout) rootView, articleGalleryCloseButton,
          articleGalleryCloseText, onboardingPager, tabLayout);
    }
    // getResourceName turns the int id into its full name, of the form package:id/entry, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
