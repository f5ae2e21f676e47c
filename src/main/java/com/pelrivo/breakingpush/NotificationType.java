package com.pelrivo.breakingpush;

/**
 * Kind of notification that SmartNotificationManager built.
 */
public enum NotificationType {
    // title and (expandable) message text
    TEXT
}
