/*
 * Builds and posts one Android notification from the data map of a push message. It picks a
 * channel by id or falls back to the default, creates that channel on Android 8 and later, asks
 * the action provider for the content intent, and posts under the given id or a fresh one.
 * Afterwards it may store a last-notification record, reports RECEIVED to the console when the
 * push has an id, and reports CREATED to the InteractionManager listeners. The singleton keeps the
 * application context and uses it when a call passes no context.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.PushState;
import com.pelrivo.breakingpush.smartnotification.action.provider.DefaultNotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;
import com.pelrivo.breakingpush.utils.NotificationData;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns the data of a push message into a posted notification: channel from the channel config,
 * content intent from the notification action provider, last-notification record, RECEIVED state
 * to the console and CREATED to the push listeners.
 */
public class SmartNotificationManager {

    private static final String TAG = "SmartNotificationManager";

    private static final String PREF_LAST_NOTIFICATION_DATA = "last_notification_data";

    private static SmartNotificationManager instance;

    // ids of new notifications; seeded from the clock so that ids of earlier runs are not reused
    private final AtomicInteger nextNotificationId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private final Context context;

    private SmartNotificationManager(Context context) {
        // The application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SmartNotificationManager getInstance(Context context) {
        // A null context before the first creation returns null; once created, later calls ignore
        // the argument.
        if (instance == null && context != null) {
            instance = new SmartNotificationManager(context);
        }
        return instance;
    }

    public void dismissNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * @param notificationId id to post (or replace) the notification under, -1 for a new one
     */
    public void createNotificationFromData(Context context, Map<String, String> data, int notificationId) {
        // Null or empty data posts nothing and reports nothing.
        if (data == null || data.isEmpty()) {
            PushLog.w(TAG, "createNotificationFromData - no data");
            return;
        }
        context = context != null ? context.getApplicationContext() : this.context;
        if (notificationId < 0) {
            // The seed is masked to 30 bits, so it is non-negative and leaves room to count up; a
            // seed of 1000 gives ids 1001, then 1002.
            notificationId = nextNotificationId.incrementAndGet();
        }

        String pushId = data.get(NotificationConstants.DATA_KEY_SERVER_ID);
        String title = data.get(NotificationConstants.DATA_KEY_TITLE);
        String message = data.get(NotificationConstants.DATA_KEY_MESSAGE);
        String reference = data.get(NotificationConstants.DATA_KEY_REFERENCE);
        // Serialized from the untouched data, so listeners get the full original map as JSON.
        String payload = new JSONObject(data).toString();

        NotificationChannel channel = getChannel(data.get(NotificationConstants.DATA_KEY_CHANNEL));
        // A null channel ends processing before anything is posted or reported.
        if (channel == null) {
            PushLog.e(TAG, "createNotificationFromData - no notification channel configured");
            return;
        }
        // Notification channels exist only from Android 8 (API 26); creating one that already
        // exists is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(NotificationChannelConfigParser.toAndroidNotificationChannel(channel));
            }
        }

        NotificationActionProvider actionProvider = BreakingPush.getInstance().getNotificationActionProvider();
        // Without a provider set on BreakingPush, the library's default provider builds the
        // intent.
        if (actionProvider == null) {
            actionProvider = new DefaultNotificationActionProvider(context);
        }
        Intent contentIntent = actionProvider.getContentIntent(data, notificationId);

        // With custom grouping enabled, notifications of one channel share a group key; otherwise
        // no group is set.
        String groupKey = BreakingPush.getInstance().isCustomNotificationGroupingEnabled() ? channel.getId() : null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setGroup(groupKey);
        if (contentIntent != null) {
            // Using the notification id as the request code keeps the PendingIntents of different
            // notifications apart; FLAG_UPDATE_CURRENT refreshes the extras when an id is reused,
            // and FLAG_IMMUTABLE is required from Android 12.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            PushLog.e(TAG, "createNotificationFromData - no NotificationManager");
            return;
        }
        // Posting under an id that is already shown replaces that notification.
        nm.notify(notificationId, builder.build());
        PushLog.d(TAG, "Notification " + notificationId + " posted on channel " + channel.getId());

        // Only the latest record is kept, since each notification overwrites the same preference.
        if (ConfigurationManager.getInstance().isSaveLastReceivedNotification()) {
            NotificationData record = new NotificationData(pushId, title, message, reference,
                    System.currentTimeMillis(), String.valueOf(notificationId), message, groupKey);
            PreferencesHelper.with(context).putString(PREF_LAST_NOTIFICATION_DATA, record.toPreferenceString());
        }

        // Pushes without a console id are not reported; sendPushState also drops the report while
        // sending states is disabled.
        if (StringUtils.isNotEmpty(pushId)) {
            ConsoleManager.getInstance().sendPushState(pushId, PushState.RECEIVED.name(), null);
        }

        InteractionManager.getInstance().onNotificationEvent(NotificationType.TEXT, reference,
                NotificationEvent.CREATED, payload);
    }

    /**
     * The configured channel with the given id, else the default channel.
     */
    private NotificationChannel getChannel(String channelId) {
        // A missing id, or one not in the configured list, falls through to the default channel.
        List<NotificationChannel> channels = BreakingPush.getInstance().getNotificationChannels();
        if (channels != null && channelId != null) {
            for (NotificationChannel channel : channels) {
                if (channelId.equals(channel.getId())) {
                    return channel;
                }
            }
        }
        return NotificationChannelConfigParser.getDefaultChannel(channels);
    }
}
