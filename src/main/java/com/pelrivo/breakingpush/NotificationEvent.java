package com.pelrivo.breakingpush;

/**
 * Events that InteractionManager passes to the registered KonsolePushListeners.
 */
public enum NotificationEvent {
    // a notification was built from push data and posted
    CREATED
}
