package com.pelrivo.breakingpush;

/**
 * Thrown by BreakingPush.onApplicationCreate when the manifest set-up of the library is incomplete.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
