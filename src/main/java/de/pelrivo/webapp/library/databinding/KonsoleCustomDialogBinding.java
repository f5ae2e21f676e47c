/*
 * Gives typed access to the views of a custom dialog layout: a close icon, a link text, a main
 * button, a body text and a title. inflate creates R.layout.konsole_custom_dialog and forwards its
 * root to bind; callers that hold a view inflated another way call bind directly. bind looks up
 * the five ids in a fixed order and creates the binding only when all of them exist. Otherwise it
 * throws a NullPointerException naming the first id it could not find. getRoot returns the
 * LinearLayout root.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of R.layout.konsole_custom_dialog.
 */
public final class KonsoleCustomDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView konsoleDialogCloseBtn;

  @NonNull
  public final TextView konsoleDialogLink;

  @NonNull
  public final Button konsoleDialogMainBtn;

  @NonNull
  public final TextView konsoleDialogText;

  @NonNull
  public final TextView konsoleDialogTitle;

  private KonsoleCustomDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView konsoleDialogCloseBtn,
      @NonNull TextView konsoleDialogLink,
      @NonNull Button konsoleDialogMainBtn,
      @NonNull TextView konsoleDialogText,
      @NonNull TextView konsoleDialogTitle) {
    this.rootView = rootView;
    this.konsoleDialogCloseBtn = konsoleDialogCloseBtn;
    this.konsoleDialogLink = konsoleDialogLink;
    this.konsoleDialogMainBtn = konsoleDialogMainBtn;
    this.konsoleDialogText = konsoleDialogText;
    this.konsoleDialogTitle = konsoleDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.konsole_custom_dialog, parent, false);
    // The add runs after inflation, so the caller gets the same bound views whether or not the
    // root was attached; a true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KonsoleCustomDialogBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so whichever break fires, it holds the view that was
    // not found.
    missingId: {
      id = R.id.konsole_dialog_close_btn;
      ImageView konsoleDialogCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_link;
      TextView konsoleDialogLink = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialogLink == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_main_btn;
      // The lookup casts to Button, so a view of another class under this id throws
      // ClassCastException at this assignment rather than giving the missing-id error.
      Button konsoleDialogMainBtn = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialogMainBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_text;
      TextView konsoleDialogText = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialogText == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_title;
      TextView konsoleDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (konsoleDialogTitle == null) {
        break missingId;
      }

      // Only reached when all five lookups succeeded; rootView must be a LinearLayout, or this
      // cast throws.
      return new KonsoleCustomDialogBinding((LinearLayout) rootView, konsoleDialogCloseBtn,
          konsoleDialogLink, konsoleDialogMainBtn, konsoleDialogText, konsoleDialogTitle);
    }
    // Example: with konsole_dialog_link absent, the close button is found, id becomes
    // R.id.konsole_dialog_link, break jumps here, and the main button, text and title are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
