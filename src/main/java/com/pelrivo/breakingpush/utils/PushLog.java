package com.pelrivo.breakingpush.utils;

import android.util.Log;

/**
 * Logger of the push library. Messages below the log level (android.util.Log priorities,
 * INFO by default; set from the manifest meta-data) are dropped.
 */
public class PushLog {

    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (priority >= logLevel) {
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
