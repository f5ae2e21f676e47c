package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class UIUtils {

    /**
     * Phones (smallest width below 600dp) stay in portrait; tablets follow the sensor and the
     * user's rotation setting.
     */
    public static void orientationConfigs(Activity activity) {
        if (activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
