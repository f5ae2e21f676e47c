/*
 * Turns a channel XML resource into NotificationChannel values and then picks or converts the
 * default one. parse walks the pull parser once, building one entry per channel start tag and
 * ignoring all other tags. getDefaultChannel chooses from that list. The two API 26 methods turn
 * the choice into a platform channel, and pass null through when there is nothing to convert.
 */
package com.pelrivo.breakingpush.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the channel definitions of an XML resource:
 * {@code <channels><channel id="" name="" description="" importance="high|default|low|min" default="true"/></channels>}.
 */
public class NotificationChannelConfigParser {

    private static final String TAG = "ChannelConfigParser";

    public static List<NotificationChannel> parse(Context context, @XmlRes int configResId) {
        List<NotificationChannel> channels = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only the tag name is checked, not its nesting, so a channel element anywhere in
                // the document is taken.
                if (eventType == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");
                    // A missing name falls back to the id: id="news" with no name gives the name
                    // "news". A missing default attribute parses as false.
                    channels.add(new NotificationChannel(id,
                            name != null ? name : id,
                            parser.getAttributeValue(null, "description"),
                            toImportance(parser.getAttributeValue(null, "importance")),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "default"))));
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any failure ends the walk, so the returned list keeps the channels read before the
            // error rather than being empty.
            PushLog.e(TAG, "Can not parse the channel config: " + e.getMessage());
        } finally {
            parser.close();
        }
        return channels;
    }

    /**
     * The channel marked default, else the first one.
     */
    public static NotificationChannel getDefaultChannel(List<NotificationChannel> channels) {
        if (channels == null || channels.isEmpty()) {
            return null;
        }
        for (NotificationChannel channel : channels) {
            if (channel.isDefault()) {
                return channel;
            }
        }
        // No channel is marked default, so the first entry in document order is used.
        return channels.get(0);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static android.app.NotificationChannel getDefaultAndroidNotificationChannel(List<NotificationChannel> channels) {
        return toAndroidNotificationChannel(getDefaultChannel(channels));
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static android.app.NotificationChannel toAndroidNotificationChannel(NotificationChannel channel) {
        if (channel == null) {
            return null;
        }
        android.app.NotificationChannel androidChannel =
                new android.app.NotificationChannel(channel.getId(), channel.getName(), channel.getImportance());
        // Only the description is copied beyond the constructor arguments; the isDefault flag is
        // not carried over to the platform channel.
        androidChannel.setDescription(channel.getDescription());
        return androidChannel;
    }

    private static int toImportance(String importance) {
        if (importance == null) {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }
        // Matching ignores case: "High" becomes "high" and maps to IMPORTANCE_HIGH. "max" is
        // accepted too, and any unknown word gives IMPORTANCE_DEFAULT, the same as a missing
        // attribute.
        switch (importance.toLowerCase()) {
            case "max":
                return NotificationManager.IMPORTANCE_MAX;
            case "high":
                return NotificationManager.IMPORTANCE_HIGH;
            case "low":
                return NotificationManager.IMPORTANCE_LOW;
            case "min":
                return NotificationManager.IMPORTANCE_MIN;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
