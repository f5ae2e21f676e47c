package com.pelrivo.breakingpush.console;

/**
 * Reports app usage to the console: an opening from a push notification and the closing of the
 * app (with the time since that opening, if any).
 */
public class UserActivityManager {

    private static UserActivityManager instance;

    // when the app was last opened from a notification, 0 when not
    private long openedAt;

    public static synchronized UserActivityManager getInstance() {
        if (instance == null) {
            instance = new UserActivityManager();
        }
        return instance;
    }

    public void onApplicationOpenedByDeepLink(String pushId) {
        openedAt = System.currentTimeMillis();
        ConsoleManager.getInstance().sendUserActivity("open", pushId, -1);
    }

    public void onApplicationClose() {
        long duration = openedAt > 0 ? System.currentTimeMillis() - openedAt : -1;
        openedAt = 0;
        ConsoleManager.getInstance().sendUserActivity("close", null, duration);
    }
}
