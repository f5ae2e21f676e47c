/*
 * Builds and immediately shows a platform AlertDialog with a title, a message and up to three
 * buttons. The two shorter overloads fill in the full one: one takes a positive button only, and
 * the other adds a single button with no listener, labelled with the platform's localized OK text.
 */
package de.pelrivo.webapp.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DialogHelper {

    /**
     * The negative and neutral buttons are passed as null, so only the positive one can appear.
     */
    public static void showCustomSystemInfoDialog(@NonNull Context context,
                                                  @NonNull String title,
                                                  @NonNull String message,
                                                  @NonNull String positiveButtonLabel,
                                                  @Nullable DialogInterface.OnClickListener positiveButtonListener) {
        showCustomSystemInfoDialog(context, title, message, positiveButtonLabel, positiveButtonListener, null, null, null, null);
    }

    public static void showDefaultSystemInfoDialog(@NonNull Context context,
                                                   @NonNull String title,
                                                   @NonNull String message) {
        // android.R.string.ok follows the device language, so no app string resource is needed.
        String positiveButtonLabel = context.getString(android.R.string.ok);
        showCustomSystemInfoDialog(context, title, message, positiveButtonLabel, null, null, null, null, null);
    }

    public static void showCustomSystemInfoDialog(@NonNull Context context,
                                                  @NonNull String title,
                                                  @NonNull String message,
                                                  @Nullable String positiveButtonLabel,
                                                  @Nullable DialogInterface.OnClickListener positiveButtonListener,
                                                  @Nullable String negativeButtonLabel,
                                                  @Nullable DialogInterface.OnClickListener negativeButtonListener,
                                                  @Nullable String neutralButtonLabel,
                                                  @Nullable DialogInterface.OnClickListener neutralButtonListener) {
        // The context must be able to host a dialog window, such as an activity. show() is called
        // here, so callers get no dialog reference to dismiss later.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        // A button is added only for a non-empty label. With a null listener the button just
        // closes the dialog, and if all labels are empty the dialog has no buttons.
        if (StringUtils.isNotEmpty(positiveButtonLabel)) {
            alertDialogBuilder.setPositiveButton(positiveButtonLabel, positiveButtonListener);
        }

        if (StringUtils.isNotEmpty(negativeButtonLabel)) {
            alertDialogBuilder.setNegativeButton(negativeButtonLabel, negativeButtonListener);
        }

        if (StringUtils.isNotEmpty(neutralButtonLabel)) {
            alertDialogBuilder.setNeutralButton(neutralButtonLabel, neutralButtonListener);
        }

        alertDialogBuilder.show();
    }
}
