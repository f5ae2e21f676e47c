package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Opens the app through its push deep link {@code <app id>://push/<push id>} (the app declares the
 * app id as a VIEW scheme) with the push data as extras: "payload" (the data as JSON) and the
 * single data keys.
 */
public class DefaultNotificationActionProvider implements NotificationActionProvider {

    private final Context context;

    public DefaultNotificationActionProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Intent getContentIntent(Map<String, String> data, int notificationId) {
        String pushId = data.get(BreakingPush.EXTRA_KEY_PUSH_ID);
        Uri deepLink = Uri.parse(ConfigurationManager.getInstance().getAppID() + "://push/"
                + Uri.encode(pushId != null ? pushId : ""));

        Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(BreakingPush.EXTRA_KEY_PAYLOAD, new JSONObject(data).toString());
        intent.putExtra(BreakingPush.EXTRA_KEY_NOTIFICATION_ID, notificationId);
        for (String key : new String[]{BreakingPush.EXTRA_KEY_PUSH_ID, BreakingPush.EXTRA_KEY_TITLE,
                BreakingPush.EXTRA_KEY_MESSAGE, BreakingPush.EXTRA_KEY_REFERENCE}) {
            if (data.get(key) != null) {
                intent.putExtra(key, data.get(key));
            }
        }
        return intent;
    }
}
