/*
 * Keeps a registry of KonsolePushListeners and delivers each notification event to them
 * synchronously on the caller's thread. All deliveries of one event carry the same millisecond
 * timestamp string, and an empty reference is passed in place of null.
 */
package com.pelrivo.breakingpush.smartnotification;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans notification events out to the registered KonsolePushListeners, on the calling thread.
 */
public class InteractionManager {

    private static InteractionManager instance;

    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered.
     */
    private final List<KonsolePushListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized InteractionManager getInstance() {
        if (instance == null) {
            instance = new InteractionManager();
        }
        return instance;
    }

    public void registerListener(KonsolePushListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(KonsolePushListener listener) {
        listeners.remove(listener);
    }

    void onNotificationEvent(NotificationType type, String ref, NotificationEvent event, String payload) {
        // Taken once before the loop, so every listener sees the same time.
        String eventTimestamp = String.valueOf(System.currentTimeMillis());
        for (KonsolePushListener listener : listeners) {
            listener.onNotificationEvent(type, ref != null ? ref : "", event, eventTimestamp, payload);
        }
    }
}
