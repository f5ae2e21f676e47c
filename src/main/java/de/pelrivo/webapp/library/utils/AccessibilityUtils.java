/*
 * Announces a view to accessibility services by posting a TYPE_VIEW_FOCUSED event on the main
 * thread one second later. Null views are ignored, and input focus itself is not moved.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityUtils {
    private static void sendFocusEvent(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public static void requestFocus(View focusView) {
        if (focusView == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> sendFocusEvent(focusView), 1000);
    }
}
