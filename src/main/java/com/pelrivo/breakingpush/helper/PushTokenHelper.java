package com.pelrivo.breakingpush.helper;

/**
 * Fetches the push token of the transport (FCM/HMS). A subclass is named in the manifest
 * meta-data, created by reflection (public no-arg constructor), and hands the token on to
 * BreakingPush.getInstance().onTokenRefresh(token).
 */
public abstract class PushTokenHelper {

    public PushTokenHelper() {
    }

    public abstract void getPushToken();
}
