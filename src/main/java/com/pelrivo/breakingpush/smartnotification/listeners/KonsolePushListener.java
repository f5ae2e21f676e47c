package com.pelrivo.breakingpush.smartnotification.listeners;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

/**
 * Receives the events of push notifications; register it with BreakingPush.registerPushListener.
 */
public interface KonsolePushListener {

    /**
     * @param ref            reference of the push data ("" when it has none)
     * @param eventTimestamp time of the event in ms since epoch
     * @param payload        the push data as a JSON object string
     */
    void onNotificationEvent(@NonNull NotificationType type, @NonNull String ref, @NonNull NotificationEvent event,
            @NonNull String eventTimestamp, @Nullable String payload);
}
