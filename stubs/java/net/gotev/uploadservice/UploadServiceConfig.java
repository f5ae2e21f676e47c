// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: holds the default notification channel of the uploads.
package net.gotev.uploadservice;

import android.app.Application;

public final class UploadServiceConfig {

    private static String defaultNotificationChannel;

    private UploadServiceConfig() {
    }

    /**
     * debug has no effect here.
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
    }

    public static String getDefaultNotificationChannel() {
        return defaultNotificationChannel;
    }
}
