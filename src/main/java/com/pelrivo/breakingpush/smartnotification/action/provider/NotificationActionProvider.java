package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.content.Intent;

import java.util.Map;

/**
 * Supplies the intent that a tap on a push notification starts.
 */
public interface NotificationActionProvider {

    Intent getContentIntent(Map<String, String> data, int notificationId);
}
