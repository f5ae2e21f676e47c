package com.pelrivo.breakingpush.smartnotification;

/**
 * Keys of the push data (the message's key/value map); the same names are used as intent extras.
 */
public class NotificationConstants {

    public static final String DATA_KEY_TITLE = "title";
    // id of the push at the console
    public static final String DATA_KEY_SERVER_ID = "id";
    public static final String DATA_KEY_MESSAGE = "message";
    public static final String DATA_KEY_REFERENCE = "ref";
    // id of a channel of R.xml.channel_config; the default channel when absent or unknown
    public static final String DATA_KEY_CHANNEL = "channel";
}
