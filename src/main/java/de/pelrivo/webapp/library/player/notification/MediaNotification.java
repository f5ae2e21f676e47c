/*
 * Builds, shows, refreshes and hides the single ongoing media-playback notification, and keeps the
 * player service's media metadata in step with it. One shared instance is fetched with
 * getInstance() and given a Context with with() before any method that shows or queries the
 * notification. Callers set the title, text and cover, then show(), update() or updateMetaData()
 * build the notification from the current playback state and post it under one fixed ID. That
 * state comes from the Player when its service is bound, and otherwise from the canSeek, isLive
 * and isPlaying extras saved on the reused builder by the previous build. A cover given by http
 * URL is fetched on a background thread and applied on the main thread, which then calls show()
 * again.
 */
package de.pelrivo.webapp.library.player.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MediaNotification {
    private static final String TAG = MediaNotification.class.getSimpleName();

    public static final String OPEN_PLAYER = "webview.open.player";
    /**
     * Body text of the notification; updateMetaData fills it with the artist, and getContentText()
     * falls back to the app name when it is null or empty.
     */
    String contentText;
    String contentTitle;
    /**
     * Last cover source requested through setLargeIconURL; the async fetch compares against it to
     * drop stale results, and it is passed to the service as the cover URL.
     */
    String largeIconUrl;

    Bitmap largeIcon;

    Notification notification;
    /**
     * 0 means no icon resolved yet; getSmallIcon() then loads the default from the resource
     * helper.
     */
    int smallIcon = 0;
    private Context context;
    /**
     * Set by show() and updateForNotificationPlayStop(), cleared by hide() and reset(); hide()
     * does nothing while it is false, and setSmallIcon() only repaints while it is true.
     */
    private boolean notificationShown;
    /**
     * Kept across builds so its extras can serve as the last known playback state; reset() nulls
     * it so the next build starts from a fresh builder with no saved state.
     */
    NotificationCompat.Builder builder = null;

    private static MediaNotification instance;

    /**
     * Static and reassigned from the context on each call that needs it, so it always reflects the
     * most recently attached Context.
     */
    private static NotificationManager notificationManager;

    /**
     * Each action sends a media button PendingIntent for the given PlaybackStateCompat action, so
     * taps reach the media session rather than this class.
     */
    private NotificationCompat.Action.Builder buildAction(long actionKind, int icon, CharSequence title) {
        PendingIntent intent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, actionKind);
        return new NotificationCompat.Action.Builder(icon, title, intent);
    }

    private NotificationCompat.Action.Builder buildForwardAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for,
                "forward");
    }

    private NotificationCompat.Action.Builder buildNextAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next,
                "Next");
    }

    private NotificationCompat.Action.Builder buildPrevAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev,
                "Prev");
    }

    private NotificationCompat.Action.Builder buildRewindAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back,
                "rewind");
    }

    private NotificationCompat.Action.Builder buildPlayAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play, "Play");
    }

    // Shows a stop icon but sends the pause media button action
    private NotificationCompat.Action.Builder buildStopAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_stop, "Stop");
    }

    private NotificationCompat.Action.Builder buildPauseAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause, "Pause");
    }

    /**
     * Unlike buildStopAction, this sends ACTION_STOP rather than ACTION_PAUSE, so the player stops
     * instead of pausing.
     */
    private NotificationCompat.Action.Builder buildLiveStopAction() {
        return buildAction(
                PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
    }

    /**
     * Actions are added symmetrically around one middle control: rewind, previous,
     * play/pause/stop, next, forward. Since rewind/forward and previous/next come in pairs, the
     * list holds 1, 3 or 5 entries, with the middle control at the centre index whenever the
     * middle slot is filled.
     */
    private List buildActions(boolean showPlayButton, boolean showPauseButton,
                              boolean showStopButton, boolean showRewindAndFwdButtons,
                              boolean showPrevAndNextButtons,
                              boolean showStopButtonInsteadOfPause) {
        List actions = new ArrayList();

        if (showRewindAndFwdButtons) {
            actions.add(buildRewindAction().build());
        }

        if (showPrevAndNextButtons) {
            actions.add(buildPrevAction().build());
        }

        // Play wins whenever requested; otherwise a live stop (ACTION_STOP) beats pause, and pause
        // may be drawn with the stop icon while still sending ACTION_PAUSE.
        if (showPlayButton) {
            actions.add(buildPlayAction().build());
        } else if (showPauseButton || showStopButton) {
            if (showStopButton) {
                // isLiveStreamWithStopAction
                actions.add(buildLiveStopAction().build());
            } else {
                if (showPauseButton) {
                    if (showStopButtonInsteadOfPause) {
                        actions.add(buildStopAction().build());
                    } else {
                        actions.add(buildPauseAction().build());
                    }
                }
            }
        }

        if (showPrevAndNextButtons) {
            actions.add(buildNextAction().build());
        }

        if (showRewindAndFwdButtons) {
            actions.add(buildForwardAction().build());
        }

        return actions;
    }

    /**
     * Lazily created shared instance; it holds no Context until with() is called, and every method
     * that touches context will throw until then.
     */
    public static MediaNotification getInstance() {
        if (instance == null) {
            instance = new MediaNotification();
        }
        return instance;
    }

    /**
     * Rebuilds the notification from scratch on the shared builder for the given state. Lint is
     * suppressed because the code clears builder.mActions, a restricted field.
     */
    @SuppressLint("RestrictedApi")
    public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLive) {
        // Any failure is printed and the previously built notification is returned instead, which
        // is null if no build has ever succeeded.
        try {
            List<NotificationCompat.Action> playerActions = getCurrentPlayerActions(isPlaying, canSeek, isLive);

            if (builder == null) {
                builder = new NotificationCompat.Builder(context, Application.PUSH_STREAM_CHANNEL_ID);
            }

            Intent intent = new Intent(context, MainActivity.class);
            // FLAG_IMMUTABLE only exists from API 23, so older versions use FLAG_UPDATE_CURRENT
            // alone; the update flag lets the same request code 0 reuse and refresh the pending
            // intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);
            builder.setContentIntent(pi);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC) //To show all content in lock screen
                    .setSmallIcon(getSmallIcon());

            // The builder is reused, so without clearing, each rebuild would append its buttons to
            // those of every earlier build.
            builder.mActions.clear();

            for (NotificationCompat.Action action : playerActions) {
                builder.addAction(action);
            }

            // These extras are the saved state that show(), updateForNotificationPlayStop(),
            // updateMetaData() and isNotificationBuilderLiveStream() read back when the player
            // service is not bound.
            final Bundle extras = new Bundle();
            extras.putBoolean("canSeek", canSeek);
            extras.putBoolean("isLive", isLive);
            extras.putBoolean("isPlaying", isPlaying);
            builder.setExtras(extras);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            boolean hasPlaylist = Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist;
            boolean hasMultipleActions = playerActions.size() > 3 && hasPlaylist;

            // Compact view picks at most three buttons. With 3 actions (for example prev, pause,
            // next) all are shown; with 5 and a playlist, indices 0, 2, 4 give rewind, the middle
            // control and forward; a single action gives 1 / 2 = 0, its only index.
            int compactViewSize = playerActions.size() / 2;

            if (playerActions.size() == 3) {
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            } else if (hasMultipleActions) {
                mediaStyle.setShowActionsInCompactView(0, 2, 4);
            } else {
                mediaStyle.setShowActionsInCompactView(compactViewSize);
            }

            // The token links the notification to the media session, letting the system render
            // media controls; without one the style still applies but no session is attached.
            MediaSessionCompat.Token token = Player.getInstance().getMediaSessionToken();

            if (token != null) {
                mediaStyle.setMediaSession(token);
            }

            builder.setStyle(mediaStyle);
            builder.setContentTitle(getContentTitle());
            builder.setContentText(getContentText());
            builder.setLargeIcon(getLargeIcon());
            builder.setAutoCancel(false);
            builder.setShowWhen(false);
            builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

            // Channel IDs only exist from API 26; the constructor already receives the same
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(Application.PUSH_STREAM_CHANNEL_ID);
            }

            notification = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * The fallback is written back into the field, so later comparisons in updateMetaData see the
     * app name rather than an empty value.
     */
    public String getContentText() {
        if (contentText == null || contentText.isEmpty()) {
            contentText = context.getString(R.string.app_name);
        }

        return contentText;
    }

    public String getContentTitle() {
        if (contentTitle == null || contentTitle.isEmpty()) {
            contentTitle = context.getString(R.string.player_notification_title);
        }

        return contentTitle;
    }

    /**
     * Chooses which buttons to show from the playback state, the app config and whether the
     * current metadata has a playlist, which enables previous/next.
     */
    public List<NotificationCompat.Action> getCurrentPlayerActions(boolean isPlaying, boolean canSeek, boolean isLive) {
        List<NotificationCompat.Action> playerActions = new ArrayList<NotificationCompat.Action>();
        boolean hasPlaylist = Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist;

        AppConfig appConfig = Application.getInstance().getAppConfig();

        // Rewind and forward for live streams depend on both seekability and a config switch;
        // non-live seekable media below always shows them.
        boolean showRewindAndFwdButtons = canSeek && appConfig.showNotificationFastFwdAndRewindActionsForSeekableLiveStreams();

        boolean showPauseButton = appConfig.showNotificationPauseForLiveStreams();
        // Exactly one of pause or live stop is enabled for live streams, so a playing stream
        // always gets a middle button.
        boolean isLiveStreamWithStopAction = !appConfig.showNotificationPauseForLiveStreams();

        // Example: live, playing, pause config off gives stop sending ACTION_STOP; pause config on
        // with the stop-icon option gives a stop icon that sends ACTION_PAUSE.
        if (isLive) {
            playerActions =
                    buildActions(!isPlaying, showPauseButton,
                            isLiveStreamWithStopAction,
                            showRewindAndFwdButtons,
                            hasPlaylist,
                            showPauseButton ? appConfig.showStopIconForLiveStreamsWithPauseAction() : false);

        } else {
            // Seekable non-live media gets rewind/pause/forward; non-seekable media gets only play
            // or an ACTION_STOP button, plus prev/next when a playlist exists.
            if (canSeek) {
                playerActions = buildActions(!isPlaying, true, false, true, hasPlaylist, false);
            } else {
                playerActions = buildActions(!isPlaying, false, true, false, hasPlaylist, false);
            }
        }
        return playerActions;
    }

    /**
     * Decodes the default large icon on demand; after setLargeIcon(null) or reset() the next call
     * decodes it again.
     */
    public Bitmap getLargeIcon() {
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
        }

        return largeIcon;
    }

    public Notification getNotification() {
        return notification;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return builder;
    }

    public int getSmallIcon() {
        if (smallIcon == 0) {
            smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
        }

        return smallIcon;
    }

    /**
     * Cancels the notification only if this instance believes it is showing. On API 23+ it first
     * checks the active notifications, so if the system already removed it, the flag stays true;
     * all exceptions are swallowed.
     */
    public void hide() {
        try {
            if (notificationShown) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                        for (StatusBarNotification notification : notifications) {
                            if (notification.getId() == getNotficationID()) {
                                notificationManager.cancel(getNotficationID());
                                notificationShown = false;
                            }
                        }
                    } else {
                        notificationManager.cancel(getNotficationID());
                        notificationShown = false;
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    public int getNotficationID() {
        return 1;
    }

    public boolean isNotificationBuilderLiveStream() {
        boolean isNotificationBuilderLiveStream = false;

        if (builder != null) {
            Bundle extras = builder.getExtras();
            if (extras != null) {
                isNotificationBuilderLiveStream = extras.getBoolean("isLive", false);
            }
        }
        return isNotificationBuilderLiveStream;
    }

    /**
     * On API 23+ the active notifications are searched for the fixed ID; older versions cannot
     * query them, so the method reports true there regardless of state.
     */
    public boolean isVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == getNotficationID()) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the cached texts, cover and builder so the next build falls back to defaults;
     * smallIcon and the last built notification are kept.
     */
    public void reset() {
        try {
            this.contentTitle = "";
            this.contentText = "";

            largeIconUrl = null;
            largeIcon = null;

            builder = null;

            notificationShown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContentText(String text) {
        this.contentText = text;
    }

    public void setContentTitle(String title) {
        this.contentTitle = title;
    }

    /**
     * A null bitmap only clears the field, leaving the builder's icon until the next build, where
     * getLargeIcon() then supplies the default.
     */
    public void setLargeIcon(Bitmap bitmap) {
        largeIcon = bitmap;

        if (builder != null && bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
    }

    /**
     * Non-http sources are looked up synchronously as attachments in the local images document
     * store on the caller's thread, without reposting; http sources are fetched asynchronously and
     * then shown.
     */
    public void setLargeIconURL(String url) {
        largeIconUrl = url;

        if (this.largeIconUrl != null && !this.largeIconUrl.isEmpty()) {
            if (!StringUtils.startsWith(this.largeIconUrl, "http")) {
                File cloudantDbFile = Utils.getCloudantStoreFile(context);
                SyncDocumentStore bitmapsDocumentStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantDbFile);

                Attachment attachment = bitmapsDocumentStore.getAttachmentFromDoc(largeIconUrl);

                if (attachment != null) {
                    Bitmap icon = null;
                    // A failed decode leaves icon null, which falls back to the default icon at
                    // the next build.
                    try (InputStream in = attachment.getInputStream()) {
                        icon = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setLargeIcon(icon);
                } else {
                    setLargeIcon(null);
                }
            } else {
                // Captured so the result can be matched against the field after the download
                // finishes.
                final String requestedUrl = largeIconUrl;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (requestedUrl.startsWith("http")) {
                                // Picasso's get() blocks until the image is loaded, which is why
                                // this runs on a separate thread.
                                final Bitmap icon = Picasso.get().load(requestedUrl).get();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If setLargeIconURL was called again meanwhile, this
                                        // older download is discarded so a slow response cannot
                                        // overwrite a newer cover.
                                        if (!StringUtils.equals(requestedUrl, largeIconUrl)) {
                                            return;
                                        }
                                        setLargeIcon(icon);
                                        // Reposts the notification and resends metadata now that
                                        // the cover bitmap is available.
                                        show();
                                    }
                                });
                            } else if (largeIconUrl.startsWith("/")) {
                                File cloudantDbFile = Utils.getCloudantStoreFile(context);
                                SyncDocumentStore bitmapsDocumentStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantDbFile);

                                Attachment attachment = bitmapsDocumentStore.getAttachmentFromDoc(largeIconUrl);

                                if (attachment != null) {
                                    setLargeIcon(BitmapFactory.decodeStream(attachment.getInputStream()));
                                }
                            } else {
                                Log.d(TAG, "Unsupported Icon format: " + largeIconUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            this.setLargeIcon(null);
        }
    }

    /**
     * Repaints immediately only when the notification is already up; otherwise the new icon is
     * used at the next build.
     */
    public void setSmallIcon(int icon) {
        this.smallIcon = icon;

        if (this.notificationShown) {
            this.update();
        }
    }

    /**
     * Posts or refreshes the notification unless a fullscreen video is playing or the player is
     * not set up, then hands the builder and metadata to the player service.
     */
    public void show() {
        if (!Player.getInstance().isFullScreenVideo() && Player.getInstance().isPlayerSetupDone()) {
            try {
                final boolean isPlaying, isLiveStream, canSeek;

                // With the service bound the Player is asked directly, counting buffering as
                // playing; otherwise the extras from the last build are reused, and every flag is
                // false if no build exists.
                isPlaying = Player.getInstance().isServiceBound() ? Player.getInstance().isPlaying() || Player.getInstance().isBuffering() : builder != null && builder.getExtras() != null ? builder.getExtras().getBoolean("isPlaying", false) : false;
                isLiveStream = Player.getInstance().isServiceBound() ? Player.getInstance().isLiveStream() : builder != null && builder.getExtras() != null ? builder.getExtras().getBoolean("isLive", false) : false;
                canSeek = Player.getInstance().isServiceBound() ? Player.getInstance().canSeek() : builder != null && builder.getExtras() != null ? builder.getExtras().getBoolean("canSeek", false) : false;

                Notification notification = buildNotification(isPlaying, canSeek, isLiveStream);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reusing the same ID replaces the existing notification instead of adding a
                // second one.
                notificationManager.notify(getNotficationID(), notification);

                Log.d(TAG, "update Notification :: isPlaying - " + isPlaying + " >> canSeek - " + canSeek + " >> isLive - " + isLiveStream);

                Player.getInstance().updateNotificationBuilderToService(builder);

                // The first bitmap is the current cover, possibly a downloaded one; the second is
                // always a fresh decode of the default icon.
                Bitmap defaultLargeIcon = getLargeIcon();
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

                ExoPlayerService.MediaMetadata metaData = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconUrl, defaultLargeIcon, largeIcon, false);

                // True when the player service is not bound; the metadata is then broadcast inside
                // the app instead of passed to the service.
                boolean isPlayerBusy = !Player.getInstance().isServiceBound();

                if (isPlayerBusy) {

                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        // Restricting the intent to this package keeps the broadcast within the
                        // app.
                        final Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                        intent.setPackage(applicationContext.getPackageName());
                        intent.putExtra("metaTitle", metaData.title);
                        intent.putExtra("metaArtist", metaData.artist);
                        intent.putExtra("metaCover", metaData.coverURL);

                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                    }

                } else {
                    Player.getInstance().updateMediaMetadataToService(metaData);
                }

                // Reached only when posting succeeded, so hide() and setSmallIcon() see the real
                // state.
                notificationShown = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rechecks the same conditions as show() and adds exception handling around it.
     */
    public void update() {
        try {
            if (!Player.getInstance().isFullScreenVideo() && Player.getInstance().isPlayerSetupDone()) {
                show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Repaints only the controls for a new playing state given by the caller, keeping canSeek and
     * isLive from the last build; the title, cover and service metadata are left untouched.
     */
    public void updateForNotificationPlayStop(boolean isPlaying) {
        try {
            if (!Player.getInstance().isFullScreenVideo() && Player.getInstance().isPlayerSetupDone()) {
                Log.d(TAG, "updateForNotificationPlayStop :: " + isPlaying);

                boolean isLiveStream = false, canSeek = false;
                if (builder != null && builder.getExtras() != null) {
                    canSeek = builder.getExtras().getBoolean("canSeek", false);
                    isLiveStream = builder.getExtras().getBoolean("isLive", false);
                }

                Notification notification = buildNotification(isPlaying, canSeek, isLiveStream);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(getNotficationID(), notification);

                Log.d(TAG, "updateForNotificationPlayStop :: isPlaying - " + isPlaying + " >> canSeek - " + canSeek + " >> isLive - " + isLiveStream);

                Player.getInstance().updateNotificationBuilderToService(builder);

                notificationShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies new title, artist and cover only when they differ, and reposts the notification when
     * something changed, a playlist exists or forceNotificationUpdate is set. Null metadata,
     * fullscreen video or an unfinished player setup make it do nothing.
     */
    public void updateMetaData(Player.MetaData metaData, boolean updateNotificationControls, boolean forceNotificationUpdate) {
        try {
            if (!Player.getInstance().isFullScreenVideo() && metaData != null && Player.getInstance().isPlayerSetupDone()) {
                Log.d(TAG, "updateMetaData :: updateNotifControls = " + updateNotificationControls);

                boolean updateNotification = false,
                        needsMetaDataUpdate = false;

                // check if update is needed at all
                if (!StringUtils.equals(metaData.metaTitle, this.contentTitle) && metaData.metaTitle != null) {
                    setContentTitle(metaData.metaTitle);
                    updateNotification = true;
                    needsMetaDataUpdate = true;
                }

                if (!StringUtils.equals(metaData.metaArtist, this.contentText) && metaData.metaArtist != null) {
                    setContentText(metaData.metaArtist);
                    updateNotification = true;
                    needsMetaDataUpdate = true;
                }

                // A new http cover starts an async download that calls show(), which sends the
                // metadata, so the direct metadata update is skipped. Otherwise the existing cover
                // source is requested again, so a non-http or empty new cover does not replace it.
                if (!StringUtils.equals(this.largeIconUrl, metaData.metaCover)) {
                    if (StringUtils.isNotEmpty(metaData.metaCover) && metaData.metaCover.startsWith("http")) {
                        setLargeIconURL(metaData.metaCover);

                        if (StringUtils.isNotEmpty(metaData.metaCover)) {
                            needsMetaDataUpdate = false;
                        }
                    } else {
                        setLargeIconURL(this.largeIconUrl);

                        if (StringUtils.isNotEmpty(this.largeIconUrl)) {
                            needsMetaDataUpdate = false;
                        }
                    }

                    updateNotification = true;
                }

                // A playlist always forces a repaint, even with unchanged texts, because it
                // changes the previous/next buttons.
                if (metaData.hasPlaylist) {
                    updateNotification = true;
                }

                if (forceNotificationUpdate && !updateNotification) {
                    updateNotification = true;
                }

                if (updateNotification) {
                    boolean isPlaying = false, isLiveStream = false, canSeek = false;

                    // Live player state is used only when the caller asks for control updates and
                    // the service is bound; otherwise the controls keep the state saved in the
                    // builder's extras.
                    if (updateNotificationControls && Player.getInstance().isServiceBound()) {
                        isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isLoading();
                        isLiveStream = Player.getInstance().isLiveStream();
                        canSeek = Player.getInstance().canSeek();
                    } else {
                        if (builder != null && builder.getExtras() != null) {
                            canSeek = builder.getExtras().getBoolean("canSeek", false);
                            isLiveStream = builder.getExtras().getBoolean("isLive", false);
                            isPlaying = builder.getExtras().getBoolean("isPlaying", false);
                        }
                    }

                    Notification notification = buildNotification(isPlaying, canSeek, isLiveStream);
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(getNotficationID(), notification);

                    Log.d(TAG, "updateMetaData :: isPlaying - " + isPlaying + " >> canSeek - " + canSeek + " >> isLive - " + isLiveStream);

                    Player.getInstance().updateNotificationBuilderToService(builder);

                    // Skipped when an async cover download will call show() and send the metadata
                    // itself.
                    if (needsMetaDataUpdate) {
                        Bitmap defaultLargeIcon = this.getLargeIcon();
                        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

                        ExoPlayerService.MediaMetadata mediaMetadata = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconUrl, defaultLargeIcon, largeIcon, false);

                        boolean isPlayerBusy = !Player.getInstance().isServiceBound();

                        if (isPlayerBusy) {
                            Context applicationContext = context.getApplicationContext();

                            if (applicationContext != null) {
                                Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                                intent.putExtra("metaTitle", mediaMetadata.title);
                                intent.putExtra("metaArtist", mediaMetadata.artist);
                                intent.putExtra("metaCover", mediaMetadata.coverURL);

                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                            }

                        } else {
                            Player.getInstance().updateMediaMetadataToService(mediaMetadata);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the given state into the builder's extras first, so it becomes the fallback state,
     * then routes to updateMetaData, or to update() when paused without a playlist while controls
     * are being updated. metadata must be non-null on that path, since its hasPlaylist is read
     * there.
     */
    public void updateNotificationWithMetadata(Player.MetaData metadata, boolean isPlaying, boolean isLiveStream, boolean canSeek, boolean updateNotificationControls, boolean forceNotificationUpdate) {
        if (builder != null && updateNotificationControls) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("canSeek", canSeek);
            bundle.putBoolean("isLive", isLiveStream);
            bundle.putBoolean("isPlaying", isPlaying);
            builder.setExtras(bundle);
        }

        if (isPlaying || !updateNotificationControls || metadata.hasPlaylist) {
            updateMetaData(metadata, updateNotificationControls, forceNotificationUpdate);
        } else {
            update();
        }
    }

    /**
     * Must be called before any method that uses the context; it returns the same instance so
     * calls can be chained.
     */
    public MediaNotification with(Context context) {
        this.context = context;
        return this;
    }
}
