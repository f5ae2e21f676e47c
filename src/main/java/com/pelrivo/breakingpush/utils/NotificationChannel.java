/*
 * Immutable value holder for one channel definition: NotificationChannelConfigParser fills it from
 * the XML attributes, and its id, name, description and importance become an
 * android.app.NotificationChannel on API 26 and later.
 */
package com.pelrivo.breakingpush.utils;

/**
 * One notification channel of R.xml.channel_config.
 */
public class NotificationChannel {

    private final String id;
    private final String name;
    private final String description;
    // NotificationManager.IMPORTANCE_* value
    private final int importance;
    /**
     * Set from the default attribute; getDefaultChannel returns the first channel where this is
     * true.
     */
    private final boolean isDefault;

    public NotificationChannel(String id, String name, String description, int importance, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.importance = importance;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getImportance() {
        return importance;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
