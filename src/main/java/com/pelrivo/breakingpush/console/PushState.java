package com.pelrivo.breakingpush.console;

/**
 * States of a push message that are reported to the console (sent by name).
 */
public enum PushState {
    // the notification was shown on the device
    RECEIVED,
    // the app was opened from the notification
    OPEN
}
