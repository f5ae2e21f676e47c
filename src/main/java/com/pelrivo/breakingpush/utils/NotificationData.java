/*
 * Immutable record of one received push that can be flattened into a single pipe-separated
 * preference value. The constructor fixes all eight fields and the getters expose them.
 * toPreferenceString joins them in a fixed order, which a reader must split in the same order.
 */
package com.pelrivo.breakingpush.utils;

/**
 * Record of a received notification, kept in the preferences under "last_notification_data" as
 * pushId|title|message|reference|arrivedAt|notificationId|lastMessage|groupKey ("-" for null).
 */
public class NotificationData {

    private final String pushId;
    private final String title;
    private final String message;
    private final String reference;
    /**
     * Arrival time as a long; unlike the string fields it is always written as its number and
     * never as the null marker.
     */
    private final long arrivedAt;
    private final String notificationId;
    private final String lastMessage;
    private final String groupKey;

    public NotificationData(String pushId, String title, String message, String reference, long arrivedAt,
            String notificationId, String lastMessage, String groupKey) {
        this.pushId = pushId;
        this.title = title;
        this.message = message;
        this.reference = reference;
        this.arrivedAt = arrivedAt;
        this.notificationId = notificationId;
        this.lastMessage = lastMessage;
        this.groupKey = groupKey;
    }

    public String getPushId() {
        return pushId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getReference() {
        return reference;
    }

    public long getArrivedAt() {
        return arrivedAt;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getGroupKey() {
        return groupKey;
    }

    /**
     * The stored form read back by BreakingPush.getRecentNotificationForApp.
     */
    public String toPreferenceString() {
        // Example: pushId "p1", title null, message "Hi", reference null, arrivedAt 1000,
        // notificationId "7", lastMessage null and groupKey "g" give p1|-|Hi|-|1000|7|-|g.
        return field(pushId) + "|" + field(title) + "|" + field(message) + "|" + field(reference) + "|"
                + arrivedAt + "|" + field(notificationId) + "|" + field(lastMessage) + "|" + field(groupKey);
    }

    private static String field(String value) {
        return value == null ? "-" : value;
    }
}
