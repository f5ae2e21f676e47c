/*
 * Runs the app's single screen: a main WebView whose page files come from synced local document
 * stores through interceptRequest, with an in-app browser WebView shown on top of it when needed.
 * interceptRequest passes app-bridge requests to WebBridgeManager, which holds playerHandler and
 * generalHandler. MainMessageHandler handles system, download, media, billing, ad and location
 * commands, PlayerMessageHandler drives the local player or a connected cast device, and
 * JsCallsHandler serves JavaScriptDispatcher. The lifecycle methods work in pairs:
 * onCreate/onDestroy, onStart/onStop and onResume/onPause register and release receivers,
 * listeners, services and the periodic sync loop. Requests that need a permission park their
 * bundle in a pending field until onRequestPermissionsResult replays them, and the flags
 * syncRunning, paused, reloadPending and webViewPaused coordinate sync, pausing and reloads across
 * these callbacks.
 */
package de.pelrivo.webapp.library.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.MediaItem;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.replication.Replicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.interfaces.advertising.Adswizz;
import de.pelrivo.webapp.library.interfaces.billing.BillingProduct;
import de.pelrivo.webapp.library.interfaces.billing.BillingPurchase;
import de.pelrivo.webapp.library.interfaces.billing.BillingResponseListener;
import de.pelrivo.webapp.library.interfaces.location.GeoPosListeners;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaRecordVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaTakeImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaUploadListener;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerBroker;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.receivers.DownloadCompleteReceiver;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.AccessibilityUtils;
import de.pelrivo.webapp.library.utils.AppBridgeOnClickListener;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.DialogHelper;
import de.pelrivo.webapp.library.utils.DownloadInfoContainer;
import de.pelrivo.webapp.library.utils.DownloadProgressTask;
import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.KonsoleFilePrinter;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.ShareHelper;
import de.pelrivo.webapp.library.utils.SystemSettingsObserver;
import de.pelrivo.webapp.library.utils.TwoFingerDoubleTapDetector;
import de.pelrivo.webapp.library.utils.UIUtils;
import de.pelrivo.webapp.library.utils.UnsupportedBuildFlavorException;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.library.web.appbrowser.UsercentricsJSInterface;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;
import de.pelrivo.webapp.library.web.webview.KonsoleWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import location.GeoLocationPermissions;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity of the module
 */
public class MainActivity extends AppCompatActivity implements NetworkConnectionHelper.NetworkStateReceiverListener, BillingResponseListener, DownloadCompleteReceiver.Listener {

    private static final String TAG = "MainActivity";

    // View Binding
    ActivityMainBinding binding;

    // Sync Screen
    private ImageView syncScreen;
    /**
     * syncScreen and syncProgress are shortcuts to views inside includeSync, assigned in onCreate
     * after the splash setup. The sync code shows or hides them together to put up or take down
     * the blocking first-sync screen, and it hides the main WebView while that screen is up.
     */
    private ProgressBar syncProgress;

    // Snackbar Root Layout
    private ConstraintLayout rootLayout;

    // Handlers
    private Handler mainHandler;
    /**
     * Runs on the main looper with PlayerMessageHandler as its callback. It is handed to
     * WebBridgeManager and to the client-side ad request, so player commands from both arrive
     * here. The cast listener pushes play messages to the front of its queue. onPause clears its
     * queue and onDestroy sets it to null.
     */
    private Handler playerHandler;
    /**
     * GeneralHandler on the main looper with MainMessageHandler as its callback. WebBridgeManager
     * and DocumentStoreManager.init both receive it, showStatusMessage posts location errors
     * through it, and onResume uses it for the download status refresh and the advertising id
     * fetch. getDownloadedFileUri reads its mContext field.
     */
    private GeneralHandler generalHandler;
    /**
     * Used only to schedule pauseWebViewsRunnable from onPause. onResume and onStart remove that
     * runnable, and onDestroy removes it and then sets the handler to null.
     */
    private Handler uiHandler;

    //Bundles for the Permission request
    private Bundle pendingBundle;
    /**
     * The location request that is waiting for a permission result, a settings result or an error
     * delivery. resumePendingGeoLocation replays it and sendGeoLocationError reads its callback
     * key. Both of them set it back to null afterwards.
     */
    private Bundle pendingGeoBundle;
    /**
     * onRequestPermissionsResult replays this container through downloadFile when the write
     * permission result for REQUEST_CODE_DOWNLOAD_FILE arrives, then sets it to null so the
     * download is not started a second time.
     */
    private DownloadInfoContainer pendingDownloadContainer;

    /**
     * Set only when recording or recorded playback paused a playing or buffering stream. It makes
     * resumeAfterAudioRecording and the playback-stopped listener resume only a stream that this
     * class paused itself, and each of them resets it after resuming.
     */
    private boolean playerPausedForRecording;

    //Uri for AppBrowser URL
    private String appBrowserShareUrl;

    // Sync stores
    private SyncDocumentStore fileStore;
    /**
     * fileStore and imageStore keep the stores whose state LiveData startSync observes.
     * removeSyncObservers needs these references to detach the observers, and startSync replaces
     * them with fresh stores after DocumentStoreManager.init.
     */
    private SyncDocumentStore imageStore;

    /**
     * interceptRequest returns null while this is true. pauseWebViews and onDestroy set it and the
     * end of onResume clears it. onResume also uses it to decide whether the WebViews need
     * resuming.
     */
    private AtomicBoolean webViewPaused = new AtomicBoolean(false);

    /**
     * The image Uri that finishCameraCapture hands to the waiting CameraX callback.
     * returnCapturedImage sets it just before that call, and finishCameraCapture clears it after
     * delivery.
     */
    private Uri pendingImageUri = null;

    private boolean initialized = true;
    /**
     * Records the bindService call made in onStart so onStop unbinds only once. The fullscreen
     * video case clears it too, because that case unbinds the service on its own.
     */
    private boolean serviceBound = false;

    /**
     * A share that is waiting for the write permission. onRequestPermissionsResult retries it for
     * SystemCommands.REQUEST_WRITE_PERMISSION.
     */
    private ShareHelper.ShareData pendingShareData;
    /**
     * Keeps startAudioRecording from starting a second recording while one runs. Only
     * resumeAfterAudioRecording resets it.
     */
    private boolean audioRecordingRunning = false;
    /**
     * True from startSync until checkSyncState reaches an end state or onStop runs. While it is
     * set, networkAvailable and onResume start no new sync and onResume does not restart the
     * periodic loop. checkSyncState also needs it false before it hides a looping splash.
     */
    private boolean syncRunning = false;

    /**
     * Tells onResume to reload the main WebView once. It is set when reloadLocalWebView runs while
     * paused, or when onPause happens before JavaScriptDispatcher is ready, and it is consumed
     * only if the WebViews were actually paused.
     */
    private boolean reloadPending = false;
    /**
     * True from onPause until late in onResume. pauseWebViewsRunnable checks it so a resume within
     * the delay keeps the WebViews running, and reloadLocalWebView checks it to defer its reload.
     */
    private boolean paused = false;

    /**
     * takeImageCallback and pickImageCallback receive the captured image in finishCameraCapture.
     * When both are set, takeImageCallback wins and pickImageCallback stays set. Each callback is
     * cleared right after it gets the image.
     */
    private MediaTakeImageCameraXCallback takeImageCallback;
    private MediaPickImageCameraXCallback pickImageCallback;

    /**
     * Registered in onResume on the system settings URI, including descendants, and unregistered
     * and cleared in onPause, so every resume creates a new observer.
     */
    private SystemSettingsObserver settingsObserver = null;
    /**
     * URL that the audio picker callback loads into the main WebView once and then clears. While
     * it is empty, the callback does nothing.
     */
    private String audioUrl;

    // Whether the names of the data files store / image store changed since the last start
    private boolean dataFilesChanged;
    /**
     * Either flag forces the blocking sync screen and a new first sync even when FIRST_SYNC_STATUS
     * is already true. The completion branch of checkSyncState resets both to false.
     */
    private boolean imagesStoreChanged;

    /**
     * showInAppWebView sets this from its showClose key. While it is false, back presses do
     * nothing while the in-app browser is visible.
     */
    private boolean appBrowserCloseable = true;

    /**
     * Absolute paths of the external and internal app file directories, filled in onCreate.
     * interceptRequest uses them to leave image and font URLs that point into local storage
     * unserved when they are missing from the image store. onDestroy sets this to null.
     */
    private String[] storagePaths = new String[] {};

    /**
     * Set true in onCreate, and set false in onPause or on the loop pass after a completed first
     * sync.
     */
    private boolean activeInForeground = false;

    /**
     * The single snackbar used for download-and-open feedback. Each show method dismisses the
     * previous one before making a new one, so at most one is on screen.
     */
    private Snackbar snackbar = null;
    /**
     * Unlike downloadCompleteReceiver, which follows onResume and onPause, this receiver lives
     * from onCreate to onDestroy. startDownload adds the ids it should watch, and this activity is
     * passed to it as its listener.
     */
    private final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(this);

    /**
     * Listener for the events of the {@link ExoPlayerService}
     */
    private ExoPlayerService.ExoPlayerListener playerListener = new ExoPlayerService.ExoPlayerListener() {
        @Override public void onStreamStart() {}
        @Override public void onStreamPause() {}
        @Override public void onStreamStop() {}
        @Override public void onStreamComplete() {}
        @Override public void onStreamError(Exception e) {}
        @Override public void onStreamBuffering() {}
        @Override public void onMetaDataUpdate(String metaArtist, String metaTitle) {}
        @Override public void onAudioTrackCreated(AudioTrack audioTrack) {}
        @Override public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {}
    };

    /**
     * Set on KonsoleCast in onResume and removed in onPause. It forwards cast events to the page
     * and moves playback between the local player and the cast device by pushing
     * ACTION_PLAYER_PLAY to the front of playerHandler's queue.
     */
    private final KonsoleCastListener castListener = new KonsoleCastListener() {

        @Override
        public void onCastDeviceConnecting(KonsoleCastDevice device) {

        }

        @Override
        public void onCastDeviceConnected(KonsoleCastDevice device) {

            // send connected Message to JS
            JavaScriptDispatcher.getInstance().dispatchDeviceConnectedMessage(device);

            // Playback is handed over only if the local player is playing and has a play bundle.
            // The replayed message takes PlayerMessageHandler's cast branch whenever KonsoleCast
            // reports itself connected at that point.
            if (Player.getInstance().isPlaying()) {
                Bundle bundle = Player.getInstance().getCurrentBundleData();

                if (bundle != null) {
                    long currentPosition = 0;

                    // Live streams keep the position already in the bundle. On-demand media
                    // restart 500 ms earlier than where they stopped, e.g. a local position of
                    // 60000 ms is sent as pos 59500.
                    if (!Player.getInstance().isLiveStream()) {
                        currentPosition = Player.getInstance().getCurrentPosition();
                        // remove some Ms to compensate for play again lag
                        currentPosition -= 500;

                        bundle.putLong("pos", currentPosition);
                    }

                    // pause local player
                    Player.getInstance().pauseStream();

                    // The message goes to the front of the queue so the hand-over runs before
                    // play, stop or seek messages that were already waiting in playerHandler.
                    Message msg = Message.obtain(playerHandler);
                    msg.what = Constants.ACTION_PLAYER_PLAY;
                    msg.setData(bundle);
                    // add to front of queue
                    playerHandler.sendMessageAtFrontOfQueue(msg);
                }

            }
        }

        @Override
        public void onCastDeviceDisconnected(KonsoleCastDevice device, long currentPosition) {

            // send disconnected Message to JS
            JavaScriptDispatcher.getInstance().dispatchDeviceDisconnectedMessage(device);

            Bundle bundle = Player.getInstance().getCurrentBundleData();

            if (bundle != null) {

                // Only a bundle that PlayerMessageHandler's cast branch marked isCastPlay is
                // resumed locally. A disconnect while nothing was cast through that branch changes
                // nothing.
                boolean isCastPlay = bundle.getBoolean("isCastPlay",false);

                if (!isCastPlay){
                    return;
                }

                // A cast position of 0 or less is not written, so the bundle's old pos stays. A
                // positive one is backed off 500 ms as on connect, e.g. 30000 becomes 29500.
                if (currentPosition > 0) {
                    currentPosition -= 500;
                    bundle.putLong("pos", currentPosition);
                }

                // PlayerPlayData gets startNow false instead of its default true, so playback
                // moves back to the local player at the saved position without the usual immediate
                // start flag.
                bundle.putBoolean("startNow", false);

                Message msg = Message.obtain(playerHandler);
                msg.what = Constants.ACTION_PLAYER_PLAY;
                msg.setData(bundle);
                playerHandler.sendMessageAtFrontOfQueue(msg);
            }
        }

        @Override
        public void onCastDeviceDisconnecting(KonsoleCastDevice device) {

        }

        @Override
        public void onCastDeviceConnectionError(KonsoleCastDevice device) {

        }

        @Override
        public void availableCastDevices(List<DiscoveredDevice> devices) {

            JavaScriptDispatcher
                    .getInstance()
                    .dispatchCastDevicesAvailableMessage(devices);
        }

        @Override
        public void onPlayerStateChanged(int previousState, int currentState, long contentPosition, long changeTime) {

            // The state ints are used as indexes into PlayerState.values(), so they must be valid
            // ordinals of that enum. Any other value throws ArrayIndexOutOfBoundsException.
            PlayerState[] stateArray = PlayerState.values();
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    stateArray[previousState],
                    stateArray[currentState],
                    contentPosition,
                    changeTime,
                    0,
                    0,
                    "",
                    false,
                    false
            );
        }

        @Override
        public void onStreamProgressUpdate(long currentPosition, long duration) {
            // Progress goes to the page only when the duration is above 0, so updates for media
            // without a known duration are dropped.
            if (duration > 0) {
                JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(currentPosition, duration, false, false);
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. Only CREATED events reach the page, passed
     * with false, whereas handleLaunchIntent passes true for a notification the user opened.
     */
    private KonsolePushListener pushListener = new KonsolePushListener() {
        @Override
        public void onNotificationEvent(@NonNull NotificationType type, @NonNull String ref, @NonNull NotificationEvent event, @NonNull String eventTimestamp, @Nullable String payload) {
            if (event == NotificationEvent.CREATED) {
                JavaScriptDispatcher.getInstance().dispatchNotificationMessage(payload, false);
            }
        }
    };

    /**
     * Registered and unregistered alongside pushListener. dispatchPushConfigChange passes on only
     * the push key of a changed configuration.
     */
    private PushConfigurationUpdateListener configChangeListener = map -> dispatchPushConfigChange(map);

    /**
     * Registered in onResume for power-save changes (and background-data changes from API 24) and
     * unregistered in onPause. It sends the page the same status map that networkAvailable and
     * networkUnavailable send.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, Object> energySavingsStatusMap = BatteryHelper.getEnergyAndDataSavingsStatus(context.getApplicationContext());

            StringBuilder builder = new StringBuilder();
            builder.append("BatteryAndDataSaverModeReceiver - status :: ").append(JSONUtils.mapToJSON(energySavingsStatusMap));

            JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(energySavingsStatusMap);
        }
    };

    /**
     * onPause posts this either right away or 2400 ms later. Nothing happens while the main
     * WebView has no URL. If the activity resumed within the delay, paused is false and the
     * WebViews keep running; otherwise both WebViews and their timers pause.
     */
    private final Runnable pauseWebViewsRunnable = new Runnable() {
        @Override
        public void run() {
            if (StringUtils.isNotEmpty(binding.localWebview.getUrl())) {
                if (paused) {
                    pauseWebViews();
                } else {
                    tag();
                }
            }
        }
    };

    /**
     * The load is posted to the main WebView and audioUrl is cleared inside that posted run, so
     * one pick triggers at most one load.
     */
    private AudioPickerCallback audioPickerCallback = new AudioPickerCallback() {
        @Override
        public void onAudiosChosen(List list) {

            if (StringUtils.isEmpty(audioUrl)) {
                return;
            }

            MainActivity.this.binding.localWebview.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.binding.localWebview.loadUrl(audioUrl);
                    audioUrl = null;
                }
            });
        }

        @Override
        public void onError(String s) {
            // no implementation needed
        }
    };

    // The BroadcastReceiver that tracks completed downloads
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        // Finds the local_downloads document for the broadcast's DownloadManager id, where a
        // missing extra gives -1, and rewrites its status. Only the first matching document is
        // updated, and no match changes nothing. onResume registers this receiver and onPause
        // unregisters it.
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Map<String, Object> query = new HashMap<>();
            query.put("typ", "local_downloads");
            query.put("downloadManagerId", id);

            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);

            if (result != null && result.size() > 0) {
                List<Map<String, Object>> docs = (List) result.get("data");

                if (docs != null && docs.size() > 0) {
                    Map<String, Object> doc = docs.get(0);

                    // The broadcast marks the end of a download, so every status other than
                    // SUCCESSFUL, including -1 when getDownloadStatus finds no row, is stored as
                    // failed.
                    if (getDownloadStatus(context, id) == DownloadManager.STATUS_SUCCESSFUL) {
                        doc.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL);
                        doc.put("status", DownloadCommands.DOWNLOAD_STATUS_AVAILABLE);
                    } else {
                        doc.put("downloadStatus", DownloadManager.STATUS_FAILED);
                        doc.put("status", DownloadCommands.DOWNLOAD_STATUS_FAILED);
                    }

                    // The updated map is written back under the document's own id field.
                    DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(doc), (String) doc.get("id"));
                }
            }
        }
    };

    /**
     * Each run requests a sync and posts itself again 32 s later, forming one repeating chain.
     * Every caller that starts the chain removes pending copies first so two chains never run at
     * once. onStop's removeCallbacksAndMessages ends it until onResume posts it again.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Ask for the sync
            DocumentStoreManager.syncNow();

            // Scheduled re-sync every 32 seconds
            mainHandler.postDelayed(syncRunnable, 32 * 1000);

        }
    };

    /**
     * Shows the close button only on pages that ask for it. A position without a page leaves the
     * button as it was.
     */
    private final ViewPager.OnPageChangeListener onboardingPageListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            OnBoardingPage page = Application.getResourceHelper().getOnBoardingPageAt(position);

            if (page == null)
                return;

            if (page.showCloseButton()) {
                binding.onboarding.articleGalleryCloseButton.setVisibility(View.VISIBLE);

            } else {
                binding.onboarding.articleGalleryCloseButton.setVisibility(View.GONE);

            }

        }
    };


    /**
     * The same listener serves the close button, the close text and every page. It detaches the
     * page listener, hides the onboarding layout, then asks for the notification permission unless
     * that request is disabled by configuration or was already asked.
     */
    private final View.OnClickListener onboardingCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            binding.onboarding.onboardingPager.removeOnPageChangeListener(onboardingPageListener);
            binding.onboarding.getRoot().setVisibility(View.GONE);

            if (!Application.getResourceHelper().disableAutomaticNotificationPermissionRequest()
                    && !PermissionHelper.getInstance().isNotificationPermissionAsked(MainActivity.this))
                PermissionHelper.getInstance().requestNotificationPermission(MainActivity.this);
        }
    };

    // Two finger double tap toggles the player
    TwoFingerDoubleTapDetector twoFingerDetector = new TwoFingerDoubleTapDetector() {
        // Both dispatchTouchEvent and onTouchEvent feed this detector. The toggle works only while
        // the player service is bound and the main WebView is visible, and a playing stream is
        // stopped rather than paused.
        @Override
        public void onTwoFingerDoubleTap() {
            if (Player.getInstance().isServiceBound() && binding.localWebview.getVisibility() == View.VISIBLE) {
                if (Player.getInstance().isPlaying()) {
                    Player.getInstance().stopStream();
                } else {
                    Player.getInstance().resumeStream(MainActivity.this);
                }
            }
        }
    };


    /**
     * Queued location errors are dropped first so only the newest one is delivered. The message
     * ends in sendGeoLocationError, which reads pendingGeoBundle only when the message is handled,
     * so callers store the request there before calling this.
     */
    private void showStatusMessage(int status, String message) {
        generalHandler.removeMessages(Constants.ACTION_SEND_ERROR_LOCATION_MESSAGE);

        final Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("message", message);
        msg.what = Constants.ACTION_SEND_ERROR_LOCATION_MESSAGE;
        msg.setData(bundle);
        generalHandler.sendMessage(msg);
    }

    /**
     * Reads one string field from the JSON text in the payload extra. Every failure returns an
     * empty string: no intent, no extras, no payload key, text that is not JSON, or a missing key,
     * on which JSONObject.getString throws.
     */
    private String getPayloadValue(Intent intent, String key) {
        String value = "";
        if (intent != null && intent.getExtras() != null && intent.getExtras().keySet().contains("payload")) {
            try {
                JSONObject payloadJsonObject = new JSONObject(intent.getExtras().getString("payload"));
                value = payloadJsonObject.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }


    /**
     * Handle the intent parameters on launch up when you receive the Intent (or tapped by user in case of push notification)
     * - Cold Start
     * - Resume from background
     * - Push Notification receipt with webpage to load
     */
    private void handleLaunchIntent() {
        // Runs from onResume after the receivers are registered. The intent can be null here
        // because the previous run ended with setIntent(null), and only onNewIntent installs a new
        // one.
        Intent intent = getIntent();

        // Check if the intent contains action for opening the player
        if (intent != null && StringUtils.isNotEmpty(intent.getAction()) && StringUtils.equals(intent.getAction(), "webview.open.player")) {
            // The JS call is posted to the main WebView instead of running inside onResume.
            binding.localWebview.post(new Runnable() {
                @Override
                public void run() {
                    JavaScriptDispatcher.getInstance().dispatchCustomJSCallback("javascript: openFullscreenPlayer()");
                }
            });
        }

        // App Intent handling
        if (intent != null && intent.getData() != null && intent.getData().getScheme() != null) {
            // BreakingPush Intent
            if (intent.getData().getScheme().equals(getString(R.string.breaking_push_app_id))) {
                // The click is tracked with the payload's title, or an empty string when there is
                // no usable payload.
                Application.getInstance().getMatomoTracker().onPushNotificationClicked(getApplicationContext(), getPayloadValue(intent, "title"));
                if (intent.getExtras() != null && intent.getExtras().keySet().contains("payload") && StringUtils.isNotEmpty(intent.getExtras().getString("payload"))) {
                    // Dispatch the notification intent text to WebView
                    JavaScriptDispatcher.getInstance().dispatchNotificationMessage(intent.getExtras().getString("payload"), true);
                }

                // Get push from intent
                if (intent.hasExtra(BreakingPush.EXTRA_KEY_PUSH_ID)) {

                    // Read push id from intent
                    String pushId = intent.getStringExtra(BreakingPush.EXTRA_KEY_PUSH_ID);

                    // Pass push to breaking push
                    BreakingPush.getInstance().onApplicationOpenByDeepLink(pushId);
                }
            } else {

                // cast intent handling
                if (StringUtils.equalsIgnoreCase(intent.getData().getScheme(), getString(R.string.cast_intent_scheme)) && intent.getData().getPath() != null) {

                    // A URI with the cast scheme goes to KonsoleCast only if the configured path
                    // pattern is non-empty and occurs in its path. Otherwise the whole URI goes to
                    // the page as a deep link, like any URI with another scheme.
                    if (StringUtils.isNotEmpty(getString(R.string.cast_intent_path_pattern)) && intent.getData().getPath().contains(getString(R.string.cast_intent_path_pattern))) {

                        // handle the cast action
                        KonsoleCast.getInstance().startIntentSession(intent);
                    } else {
                        // no pattern match - handle as a deep link
                        JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(intent.getData().toString());
                    }
                } else {
                    //Default scheme - handle as a deep link
                    JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(intent.getData().toString());
                }
            }
        }

        // Reset the intent so it is handled only once
        setIntent(null);
    }

    /**
     * Called for a successful crop result. A null intent closes the camera without an image;
     * otherwise the Uri UCrop returns goes through returnCapturedImage to the waiting camera
     * callback.
     */
    private void handleActivityResultIntent(Intent tResult) {

        // no intent result - close the camera
        if (tResult == null) {
            finishCameraCapture();
            return;
        }

        // take the cropped image
        Uri resultUri = UCrop.getOutput(tResult);
        returnCapturedImage(resultUri);
    }

    /**
     * Configurations / Settings for the WebView tag
     */
    private void configureAppBrowserWebView() {

        // Runs once from onCreate. Cache and history are emptied so the browser starts without
        // earlier pages.
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();
        // JavaScript enable
        binding.appBrowser.webAltWebview.getSettings().setJavaScriptEnabled(true);
        binding.appBrowser.webAltWebview.setBackgroundColor(Color.TRANSPARENT);

        // The renderer priority API exists from API 26. The false argument means the important
        // priority is kept even while the view is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.appBrowser.webAltWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Hardware Acceleration
        binding.appBrowser.webAltWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Enable Support Zoom
        binding.appBrowser.webAltWebview.getSettings().setSupportZoom(true);
        binding.appBrowser.webAltWebview.getSettings().setBuiltInZoomControls(true);
        binding.appBrowser.webAltWebview.getSettings().setDisplayZoomControls(false);
        binding.appBrowser.webAltWebview.getSettings().setUseWideViewPort(true);
        binding.appBrowser.webAltWebview.getSettings().setLoadWithOverviewMode(true);
        // Together with the wide viewport and overview mode, an initial scale of 1 lets pages open
        // zoomed out to the page width instead of at a fixed scale.
        binding.appBrowser.webAltWebview.setInitialScale(1);

        // Enable Local Storage / DOM Storage
        binding.appBrowser.webAltWebview.getSettings().setDomStorageEnabled(true);
        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccess(true);
        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        binding.appBrowser.webAltWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Allow passive HTTP Mixed Content (images, media) as browsers do
        binding.appBrowser.webAltWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Set the WebChromeClient
        binding.appBrowser.webAltWebview.setWebChromeClient(new WebChromeClient());

        // Resume JS Timer on the WebViews.
        binding.appBrowser.webAltWebview.resumeTimers();

        // Alt WebView Share Button Click
        binding.appBrowser.webAltShare.setOnClickListener(this::shareAppBrowserContent);

        // Alt WebView Close Button Click
        binding.appBrowser.webAltClose.setOnClickListener(this::closeAppBrowserAction);

        // Alt WebView Back Button Click
        binding.appBrowser.webAltBack.setOnClickListener(new View.OnClickListener() {
            // Uses the same rule as onBackPressed. Closing the browser loads about:blank, which
            // can remain as history entry 0, so going back from index 1 onto that blank page is
            // refused. Example: history [about:blank, page A] at index 1 stays on page A; with [A,
            // B] at index 1 it goes back to A.
            @Override
            public void onClick(View v) {
                // Copy BackForwardList
                WebBackForwardList backForwardList = binding.appBrowser.webAltWebview.copyBackForwardList();
                // Initialize is first bool to false
                boolean isFirst = false;
                // Check if back list size > 1 and the initial starting index is 1, the first url in the back list is about:blank
                if (backForwardList.getSize() > 1 && backForwardList.getCurrentIndex() == 1 && StringUtils.equalsIgnoreCase(backForwardList.getItemAtIndex(0).getUrl(), "about:blank")) {
                    isFirst = true;
                }
                // Check the alt WebView navigation, and then go back
                if (binding.appBrowser.webAltWebview.canGoBack() && !isFirst) {
                    binding.appBrowser.webAltWebview.goBack();
                }
                // Otherwise nothing
            }
        });

        // Alt WebView Forward Button Click
        binding.appBrowser.webAltForward.setOnClickListener(this::goForwardAppBrowser);

        // Alt WebView Reload Button Click
        binding.appBrowser.webAltRefresh.setOnClickListener(this::reloadAppBrowser);

        // The default user agent is stored only once, before showInAppWebView can replace it with
        // a useragent from a bundle, so the saved value is the WebView's own default.
        if (!SettingsHelper.contains(getApplicationContext(), Constants.USER_AGENT_APP_BROWSER)) {
            SettingsHelper.set(getApplicationContext(), Constants.USER_AGENT_APP_BROWSER, binding.appBrowser.webAltWebview.getSettings().getUserAgentString());
        }
    }

    /**
     * Configurations / Settings for the WebView tag
     */
    private void configureLocalWebView() {

        // WebView Clean Cache
        binding.localWebview.clearCache(true);
        // Runs once from onCreate before the first page load. The cache is cleared and caching is
        // turned off below, so later page loads are not answered from an earlier cache.
        binding.localWebview.clearHistory();
        // JavaScript enable
        binding.localWebview.getSettings().setJavaScriptEnabled(true);
        binding.localWebview.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.localWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Hardware Acceleration
        binding.localWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Enable Support Zoom
        binding.localWebview.getSettings().setSupportZoom(true);
        binding.localWebview.getSettings().setBuiltInZoomControls(true);
        binding.localWebview.getSettings().setDisplayZoomControls(false);
        binding.localWebview.getSettings().setUseWideViewPort(true);
        binding.localWebview.getSettings().setLoadWithOverviewMode(true);
        binding.localWebview.setInitialScale(1);

        // Enable Local Storage / DOM Storage
        binding.localWebview.getSettings().setDomStorageEnabled(true);

        // With multiple windows enabled, window.open and target=_blank links go to the chrome
        // client's onCreateWindow instead of loading in place.
        binding.localWebview.getSettings().setSupportMultipleWindows(true);

        // Do not use the WebView cache
        binding.localWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Allow file access: the page's AppBridge calls go from its file URL to file URLs
        binding.localWebview.getSettings().setAllowFileAccess(true);
        binding.localWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.localWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // HTTP Mixed Content only where a browser allows it
        binding.localWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Setting the KonsoleWebChromeClient
        binding.localWebview.setWebChromeClient(new KonsoleWebChromeClient());

        // Setting the AjaxWebViewClient
        binding.localWebview.setWebViewClient(new AjaxWebViewClient(binding.localWebview));

        // Resume JS Timer on the WebViews.
        binding.localWebview.resumeTimers();

        // As for the in-app browser, only the first value is stored, so later runs keep the user
        // agent recorded on the first start.
        if (!SettingsHelper.contains(getApplicationContext(), Constants.USER_AGENT_BROWSER)) {
            SettingsHelper.set(getApplicationContext(), Constants.USER_AGENT_BROWSER, binding.localWebview.getSettings().getUserAgentString());
        }
    }

    /**
     * Share the content loaded in the Alt WebView
     *
     * @param tView - share action view
     */
    private void shareAppBrowserContent(View tView) {

        // Shares the URL given to the most recent showInAppWebView, not the page the user may have
        // navigated to since. An empty value does nothing.
        if (StringUtils.isNotEmpty(appBrowserShareUrl)) {

            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.setMessage(appBrowserShareUrl);

            ShareHelper.shareIt(MainActivity.this, shareData);
        }
    }

    /**
     * Close the Alt WebView and return the main WebView
     *
     * @param tView - close action view
     */
    private void closeAppBrowserAction(View tView) {
        // The tag holds the [callback, closedCallback] list set by showInAppWebView, or an empty
        // list. Every non-empty entry is told that the browser closed, so both callbacks receive
        // the close event before closeAppBrowser hides the view.
        if (binding.appBrowser.webAltWebview.getTag() instanceof List) {

            for (String callback : (List<String>) binding.appBrowser.webAltWebview.getTag()) {

                if (StringUtils.isEmpty(callback)) {
                    continue;
                }

                JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(callback, "");
            }
        }

        closeAppBrowser();
    }

    private void goForwardAppBrowser(View tView) {
        binding.appBrowser.webAltWebview.goForward();
    }

    private void reloadAppBrowser(View tView) {
        binding.appBrowser.webAltWebview.reload();
    }

    /**
     * Sends only the push key of a changed configuration, as a one-entry map. A null or empty map,
     * or one without that key, sends nothing. The value is cast to String, so a value of another
     * type throws ClassCastException.
     */
    private static void dispatchPushConfigChange(Map map) {
        if (map != null && map.size() > 0 && map.keySet().contains(ConfigurationManager.getConfigurationKeyPushKey())) {
            JavaScriptDispatcher.getInstance().dispatchOnConfigChangedMessage(Collections.singletonMap(ConfigurationManager.getConfigurationKeyPushKey(), (String) map.get(ConfigurationManager.getConfigurationKeyPushKey())));
        }
    }

    /**
     * Load the WebView for local data
     */
    private void showLocalWebViewAfterSync() {

        // Load the Local URL page
        loadMainUrl();

        // Runs after loadMainUrl so the sync screen and its spinner disappear in the same pass.
        // The main WebView stays hidden while the camera fragment is visible, as in
        // checkSyncState's completion branch.
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);
        syncScreen.setVisibility(View.GONE);
        syncProgress.setVisibility(View.GONE);

        CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag("Camera_Fragment");

        if (cameraFragment != null && cameraFragment.isVisible()) {
            binding.localWebview.setVisibility(View.GONE);
        } else {
            binding.localWebview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Print an Image from URL Loaded with Picasso.
     *
     * @param mUrl Image URL
     */
    private static void printImageFromUrl(String mUrl, PrintHelper mPrintHelper, String mJobName) {
        // Picasso's get() loads synchronously and may not run on the main thread, so printContent
        // calls this from AsyncTask.execute. On an IOException nothing is printed.
        try {
            Bitmap mBitmap = Picasso.get().load(mUrl).get();
            mPrintHelper.printBitmap(mJobName, mBitmap);
        } catch (IOException IOE) {
        }
    }

    private void dismissSnackbar(View tView) {
        snackbar.dismiss();
    }

    private void reloadAppBrowserWebView(View tView) {
        binding.appBrowser.webAltWebview.reload();
    }

    private void loadAppBrowserLaunchUrl(Bundle tBundle, View tView) {
        binding.appBrowser.webAltWebview.loadUrl(tBundle.getString("url"));
    }

    /**
     * NONE is ignored. Any other state triggers checkSyncState, which reads the replicator states
     * of both stores itself, so the state passed in only filters the call.
     */
    private void onFileStoreStateChanged(SyncDocumentStore.State state) {
        if (state != SyncDocumentStore.State.NONE) {
            checkSyncState();
        }
    }

    private void onImageStoreStateChanged(SyncDocumentStore.State state) {

        // When the first image sync may be skipped and an alternative image URL exists, image
        // store changes do not trigger checkSyncState, and completion then depends only on the
        // file store's callbacks.
        boolean canSkipCouchSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync()
                && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();

        if (state != SyncDocumentStore.State.NONE && !canSkipCouchSync) {
            checkSyncState();
        }
    }

    /**
     * From API 33 the gallery needs READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE. Without
     * the permission the bundle is parked in pendingBundle and onRequestPermissionsResult calls
     * this method again with it. With permission, a bundle without a non-empty callback does
     * nothing.
     */
    private void requestImageGallery(Bundle bundle) {
        String[] permissions;

        if (Build.VERSION.SDK_INT >= 33)
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        else
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        boolean hasAllPermissions = PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, MediaManager.REQUEST_CODE_SELECT_IMAGE, permissions);

        if (hasAllPermissions) {
            if (!bundle.containsKey("callback") || !StringUtils.isNotEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");
            MediaManager.getInstance().openImageGallery(MainActivity.this, new MediaPickImageCallback(MainActivity.this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * The same flow as requestImageGallery, but from API 33 both the image and the video read
     * permissions must be granted, matching arePermissionsGranted in the permission result.
     */
    private void requestMediaGallery(Bundle bundle) {

        String[] permissions;

        if (Build.VERSION.SDK_INT >= 33)
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        else
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        boolean hasAllPermissions = PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, MediaManager.REQUEST_CODE_SELECT_MEDIA, permissions);

        if (hasAllPermissions) {
            if (!bundle.containsKey("callback") || !StringUtils.isNotEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");
            MediaManager.getInstance().openMediaGallery(MainActivity.this, new MediaPickMediaCallback(MainActivity.this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * The same flow for videos, which need READ_MEDIA_VIDEO from API 33.
     */
    private void requestVideoGallery(Bundle bundle) {
        String[] permissions;

        if (Build.VERSION.SDK_INT >= 33)
            permissions = new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        else
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        boolean hasAllPermissions = PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, MediaManager.REQUEST_CODE_SELECT_VIDEO, permissions);

        if (hasAllPermissions) {
            if (!bundle.containsKey("callback") || !StringUtils.isNotEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");
            MediaManager.getInstance().openVideoGallery(MainActivity.this, new MediaPickVideoCallback(MainActivity.this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Only a non-empty url key is opened. The view intent starts when an activity resolves it, and
     * http or https URLs start even when resolveActivity finds none. A missing handler raises
     * ActivityNotFoundException, which is caught, so the call then does nothing.
     */
    private void openUrlExternally(Bundle bundle) {

        if (bundle.containsKey("url")) {
            String url = bundle.getString("url");

            if (StringUtils.isNotEmpty(url)) {
                Intent openURL = new Intent(Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(url));
                if (openURL.resolveActivity(getPackageManager()) != null || StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {
                    try {
                        startActivity(openURL);
                    } catch (ActivityNotFoundException ex) {

                        if (ex.getMessage() != null) {
                            ex.getMessage();
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is set first so interceptRequest stops answering. pauseTimers applies to all
     * WebViews in the process, so the resumeTimers calls in onResume are needed before either view
     * runs JS timers again.
     */
    private void pauseWebViews() {
        webViewPaused.set(true);
        binding.localWebview.onPause();
        binding.localWebview.pauseTimers();
        binding.appBrowser.webAltWebview.onPause();
        binding.appBrowser.webAltWebview.pauseTimers();
    }

    /**
     * Prints a PDF document via the Print Manager, or an image loaded with Picasso via the
     * AndroidX Print Helper.
     *
     * @param bundle
     */
    private void printContent(Bundle bundle) {

        // Extract Values from Bundles and Store in Variables
        String contentTitle = bundle.getString("title");
        String contentURL = bundle.getString("url");

        // Parse the type of document
        if (bundle.get("type").toString().equalsIgnoreCase("pdf")) {

            // Bundle Creation for the Print Manager
            String printJobTag = getString(R.string.app_name) + " Document";
            // An untitled PDF job is named from the app name, " Document " and a random UUID, so
            // two untitled jobs do not share a name.
            String printJobName = contentTitle.isEmpty() ?
                    getString(R.string.app_name) + " Document " +
                            UUID.randomUUID() : contentTitle;

            // Print Graphics Helper
            KonsoleFilePrinter printerTask = new KonsoleFilePrinter(contentURL, printJobName);

            // Print manager object
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            // Pass's KonsoleFilePrinter object's PrintDocumentAdapter implementation
            printManager.print(printJobTag, printerTask, new PrintAttributes.Builder().build());
        } else if (bundle.get("type").toString().equalsIgnoreCase("image")) {

            // Bundle Creation for the Print Manager
            String printJobName = getString(R.string.app_name) + " Image";

            // Print helper to ready the bitmap for printing
            PrintHelper printerTask = new PrintHelper(MainActivity.this);

            // Scale the print view to the size of paper select by user
            printerTask.setScaleMode(PrintHelper.SCALE_MODE_FIT);

            // Background task to fetch and print the bitmap
            AsyncTask.execute(() -> {
                printImageFromUrl(contentURL, printerTask, printJobName);
            });
        }
    }

    /**
     * Cache and history are cleared right away. While paused, the reload itself is deferred to
     * onResume through reloadPending.
     */
    private void reloadLocalWebView() {
        binding.localWebview.clearCache(true);
        binding.localWebview.clearHistory();
        if (paused) {
            reloadPending = true;
        } else {
            binding.localWebview.reload();
        }
    }

    /**
     * The result is written into the request bundle itself as lat, lng and alt and sent back, so
     * keys from the request such as callback come back with it. On an error the bundle is stored
     * in pendingGeoBundle only so sendGeoLocationError can read its callback, and that call clears
     * it again.
     */
    private void requestGeoLocationLatLng(Bundle bundle) {

        GeoPosListeners geoPosListener = new GeoPosListeners() {
            @Override
            public void geoPosLatLng(double mLatitude, double mLongitude, double mAltitude) {
                bundle.putDouble("lat", mLatitude);
                bundle.putDouble("lng", mLongitude);
                bundle.putDouble("alt", mAltitude);

                JavaScriptDispatcher.getInstance().dispatchGeoLocation(bundle);
            }

            @Override
            public void geoPosLatLngError(int mStatusCode, String mMessage) {
                // the error goes to this request's callback (pending only after a permission request)
                pendingGeoBundle = bundle;
                sendGeoLocationError(mStatusCode, mMessage);
            }
        };

        Application.getInstance().getGeoLocation().getPositionLatLng(MainActivity.this, geoPosListener, bundle);
    }

    /**
     * Without a pending bundle the error goes out with no callback key. Every path ends with
     * pendingGeoBundle set to null.
     */
    private void sendGeoLocationError(int statusCode, String message) {
        Bundle responseBundle = new Bundle();
        responseBundle.putString("error", "error");
        responseBundle.putInt("status", statusCode);
        responseBundle.putString("message", message);
        if (pendingGeoBundle != null) responseBundle.putString("callback", pendingGeoBundle.getString("callback"));
        JavaScriptDispatcher.getInstance().dispatchGeoLocationError(responseBundle);
        pendingGeoBundle = null;
    }

    /**
     * The bundle is marked one-shot so a replay after a permission or settings result comes back
     * here. Without enforcepreciselocation either the fine or the coarse permission is enough;
     * with it only fine is. Example: coarse granted and enforce true leads to a permission request
     * with code 1100 while the bundle waits.
     */
    private void requestNonPeriodicGeoLocation(Bundle bundle) {
        bundle.putBoolean("non_periodic", true);

        // A location module that names no permissions (the empty one) has no location to give
        if (!GeoLocationPermissions.isPermissionNeeded(Application.getInstance().getGeoLocation())) {
            // The bundle is stored before error 491 is queued, so the error carries the request's
            // callback.
            pendingGeoBundle = bundle;
            showStatusMessage(491, "location not available");
            return;
        }

        boolean hasPermissionFineLocation = PermissionHelper.getInstance().permissionGranted(MainActivity.this, Application.getInstance().getGeoLocation().getManifestLocationPermissions()[0]);
        boolean hasPermissionCoarseLocation = PermissionHelper.getInstance().permissionGranted(MainActivity.this, Application.getInstance().getGeoLocation().getManifestLocationPermissions()[1]);
        boolean enforcePreciseLocation = false;

        if (bundle.containsKey("enforcepreciselocation")) {
            enforcePreciseLocation = bundle.getBoolean("enforcepreciselocation");
        }

        if (!enforcePreciseLocation && (hasPermissionFineLocation || hasPermissionCoarseLocation)) {
            requestGeoLocationLatLng(bundle);
        } else if (enforcePreciseLocation && hasPermissionFineLocation) {
            requestGeoLocationLatLng(bundle);
        } else {
            PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, 1100, Application.getInstance().getGeoLocation().getManifestLocationPermissions());
            pendingGeoBundle = bundle;
        }
    }

    private void requestPeriodicGeoLocation(Bundle bundle) {
        bundle.putBoolean("non_periodic", false);

        // Periodic requests ignore enforcepreciselocation. A module with no location permissions
        // counts as granted, otherwise either listed permission is enough.
        String[] permissions = Application.getInstance().getGeoLocation().getManifestLocationPermissions();
        // Either location permission is enough: periodic updates ignore enforcepreciselocation
        boolean hasPermission = permissions.length == 0
                || PermissionHelper.getInstance().permissionGranted(MainActivity.this, permissions[0])
                || PermissionHelper.getInstance().permissionGranted(MainActivity.this, permissions[1]);

        if (hasPermission) {
            requestGeoLocationLatLng(bundle);
        } else {
            PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, 1100, permissions);
            pendingGeoBundle = bundle;
        }
    }

    /**
     * A missing title or path is tracked as an empty string.
     */
    private void trackPageView(Bundle bundle) {
        String PAGE_NAME = bundle.containsKey("title") ? bundle.getString("title") : "";
        String PATH_INFO = bundle.containsKey("path") ? bundle.getString("path") : "";

        Application.getInstance().getMatomoTracker().matomoPageView(MainActivity.this, PAGE_NAME, PATH_INFO);
    }

    /**
     * The stored request goes back through the method that matches its non_periodic flag, which
     * that method wrote, so the replay repeats the same checks. pendingGeoBundle is set to null
     * after the replay returns, including a bundle the replay stored again.
     */
    private void resumePendingGeoLocation() {

        if (pendingGeoBundle != null && pendingGeoBundle.getBoolean("non_periodic")) {
            requestNonPeriodicGeoLocation(pendingGeoBundle);
        } else if (pendingGeoBundle != null) {
            requestPeriodicGeoLocation(pendingGeoBundle);
        }

        pendingGeoBundle = null;
    }

    /**
     * The common end of every camera path: a cancelled crop, a null crop result and a returned
     * image. It cancels the activity result, removes the camera fragment, shows the main WebView
     * again and gives a pending Uri to at most one callback. Without a Uri the callbacks stay set.
     */
    private void finishCameraCapture() {
        setResult(RESULT_CANCELED, new Intent());
        if (getSupportFragmentManager().findFragmentById(R.id.camera_fragment) != null) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.camera_fragment)).commit();
        }

        binding.localWebview.setVisibility(View.VISIBLE);

        if (pendingImageUri != null) {
            if (takeImageCallback != null) {
                takeImageCallback.imageChosen(pendingImageUri);
                takeImageCallback = null;
            } else if (pickImageCallback != null) {
                pickImageCallback.imageChosen(pendingImageUri);
                pickImageCallback = null;
            }
            pendingImageUri = null;
        }
    }

    /**
     * The Uri is stored before finishCameraCapture runs because that method delivers only
     * pendingImageUri.
     */
    private void returnCapturedImage(Uri fileUri) {
        pendingImageUri = fileUri;
        finishCameraCapture();
    }

    /**
     * The write permission is requested before sharing. Without it the data waits in
     * pendingShareData until onRequestPermissionsResult.
     */
    private void shareDataWithPermission(ShareHelper.ShareData data) {
        boolean hasPermission = PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, SystemCommands.REQUEST_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission) {
            ShareHelper.shareIt(MainActivity.this, data);
        } else {
            pendingShareData = data;
        }
    }

    /**
     * Used for bitmap and image-URL shares, and by the permission result replay. The permission
     * flow is the same as in shareDataWithPermission.
     */
    private void shareImageDataWithPermission(ShareHelper.ShareData data) {
        boolean hasPermission = PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, SystemCommands.REQUEST_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission) {
            ShareHelper.shareIt(MainActivity.this, data);
        } else {
            pendingShareData = data;
        }
    }

    private void showDownloadFailedSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps the failure message on screen until OK is tapped, which calls
        // dismissSnackbar.
        snackbar = Snackbar.make(rootLayout, getString(R.string.file_download_and_open_failed_text), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("OK", this::dismissSnackbar);
        snackbar.show();
    }

    private void showDownloadProgressSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // The progress snackbar has no action. onFileOpenSuccess dismisses it, or the failure
        // snackbar replaces it.
        snackbar = Snackbar.make(rootLayout, getString(R.string.file_download_and_open_progress_text), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
    }

    /**
     * Show a generic info dialog based on the data provided in the bundle
     *
     * @param bundle - data received from the javascript bridge
     */
    private void showInfoDialogFromBundle(Bundle bundle) {
        // A btn key gives a one-button dialog. Otherwise btn_positive gives a three-button dialog,
        // where missing negative and neutral labels pass as null. The single listener built from
        // callback serves every button. Without either key the default dialog shows only title and
        // text.
        String title = bundle.containsKey("title") ? bundle.getString("title") : "";
        String msg = bundle.containsKey("text") ? bundle.getString("text") : "";
        AppBridgeOnClickListener appBridgeOnClickListener = null;
        if (bundle.containsKey("callback")) {
            appBridgeOnClickListener = new AppBridgeOnClickListener(bundle.getString("callback"));
        }
        if (bundle.containsKey("btn")) {
            DialogHelper.showCustomSystemInfoDialog(MainActivity.this, title, msg, bundle.getString("btn"), appBridgeOnClickListener);
        } else if (bundle.containsKey("btn_positive")) {
            DialogHelper.showCustomSystemInfoDialog(MainActivity.this, title, msg,
                    bundle.getString("btn_positive"), appBridgeOnClickListener,
                    bundle.getString("btn_negative"), appBridgeOnClickListener,
                    bundle.getString("btn_neutral"), appBridgeOnClickListener);
        } else {
            DialogHelper.showDefaultSystemInfoDialog(MainActivity.this, title, msg);
        }
    }


    private void openNativeView(Bundle bundle) {
        // Only the name onboarding opens a view. Empty or unknown names open nothing.
        String name = bundle.containsKey("name") ? bundle.getString("name") : "";

        if (StringUtils.isNotEmpty(name)) {

            switch (name) {

                case "onboarding":
                    showOnboarding();
                    break;

                //Open native view here based on the name
                default:
                    StringBuilder builder = new StringBuilder();
                    builder.append("No native view defined for ").append(name);

            }
        }
    }

    private void showOnboarding() {

        // Needs onboarding pages with a non-null first entry. It shows the layout, binds a new
        // adapter, links the tab dots to the pager, starts at page 0 and wires the close controls.
        // The page listener is added last and removed by onboardingCloseListener.
        if (Application.getResourceHelper().hasOnBoardingPages()
                && Application.getResourceHelper().getOnBoardingPages()[0] != null) {

            binding.onboarding.onboardingPager.setVisibility(View.VISIBLE);
            binding.onboarding.getRoot().setVisibility(View.VISIBLE);

            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT moves only the visible page to RESUMED, and
            // the other pages stay STARTED.
            OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, onboardingCloseListener);

            binding.onboarding.onboardingPager.setAdapter(adapter);
            binding.onboarding.tabLayout.setupWithViewPager(binding.onboarding.onboardingPager, true);
            binding.onboarding.onboardingPager.setCurrentItem(0);

            binding.onboarding.articleGalleryCloseButton.setOnClickListener(onboardingCloseListener);

            binding.onboarding.articleGalleryCloseText.setOnClickListener(onboardingCloseListener);

            binding.onboarding.onboardingPager.addOnPageChangeListener(onboardingPageListener);
        }
    }

    // Sharing content with native share dialog
    private void shareContent(Bundle mBundle) {
        // Priority order: a bitmap, then an audio URL, then an image URL with optional text, then
        // plain text built from url, title and text. Only the first kind present is shared.
        boolean containsBitmap = mBundle.containsKey("bitmap") &&
                StringUtils.isNotEmpty(mBundle.getString("bitmap"));

        if (containsBitmap) {
            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.bitmapJSON = mBundle.getString("bitmap");
            shareImageDataWithPermission(shareData);
        } else if (mBundle.containsKey("audio") && StringUtils.isNotEmpty(mBundle.getString("audio"))) {
            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.audioURL = mBundle.getString("audio");
            shareDataWithPermission(shareData);
        } else {
            boolean containsImage = mBundle.containsKey("image") &&
                    StringUtils.isNotEmpty(mBundle.getString("image"));

            if (containsImage) {
                String imageUrl = mBundle.getString("image");

                String sharedMessage = mBundle.containsKey("text") && StringUtils.isNotEmpty(mBundle.getString("text"))
                        ? mBundle.getString("text")
                        : "";

                ShareHelper.ShareData shareData = new ShareHelper.ShareData();
                shareData.setMessage(sharedMessage);
                shareData.setImageUrl(imageUrl);

                if (!StringUtils.isEmpty(shareData.imageUrl)) {
                    shareImageDataWithPermission(shareData);
                }

            } else {

                // The message starts as the url and the subject as the title. Example: url U,
                // title T and text X give subject "T\n\nX" and message "\nU". Without a url the
                // text becomes the message. With a url but no title the text becomes the subject.
                String sharedMessage = mBundle.containsKey("url") ? mBundle.getString("url") : "";
                String sharedSubject = mBundle.containsKey("title") ? mBundle.getString("title") : "";

                if (mBundle.containsKey("text")) {
                    if (StringUtils.isEmpty(sharedMessage)) {
                        sharedMessage = mBundle.getString("text");

                    } else if (StringUtils.isEmpty(sharedSubject)) {
                        sharedSubject = mBundle.getString("text");
                    } else {
                        sharedSubject = sharedSubject + "\n\n" + mBundle.getString("text");
                    }
                }

                // The newline is added only when both a subject and a message remain.
                if (StringUtils.isNotEmpty(sharedSubject) && StringUtils.isNotEmpty(sharedMessage)) {
                    sharedMessage = "\n" + sharedMessage;
                }

                ShareHelper.ShareData shareData = new ShareHelper.ShareData();
                shareData.setSubject(sharedSubject);
                shareData.setMessage(sharedMessage);
                ShareHelper.shareIt(MainActivity.this, shareData);
            }
        }
    }

    // LocalWebView Load URL on start
    private void loadMainUrl() {

        // Nothing happens when the main URL is already loaded, so repeated calls from onResume and
        // from the sync completion do not restart a running page. getMainURL throws
        // UnsupportedBuildFlavorException for an unsupported build flavor, which leaves the
        // WebView as it is.
        try {
            String url = binding.localWebview.getUrl();
            String mainURL = Application.getResourceHelper().getMainURL();

            if (StringUtils.equals(url, mainURL)) {
                return;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("WebView loadUrl :: ").append(Application.getResourceHelper().getMainURL());

            binding.localWebview.loadUrl(Application.getResourceHelper().getMainURL());
        } catch (UnsupportedBuildFlavorException e) {

            e.printStackTrace();
        }
    }


    /**
     * Needs RECORD_AUDIO; without it the bundle waits for the permission result. With permission
     * and a file name, and no recording already running, a playing or buffering stream is paused
     * and marked before recording starts. An empty file name does nothing.
     */
    private void startAudioRecording(Bundle bundle) {

        if (PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this, MediaManager.REQUEST_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)) {
            String filename = MediaManager.getInstance().getAudioRecordingTestFileName(MainActivity.this);
            if (StringUtils.isNotEmpty(filename)) {
                if (audioRecordingRunning) {
                    return;
                }
                audioRecordingRunning = true;

                if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                    Player.getInstance().pauseStream(false);
                    playerPausedForRecording = true;
                }
                MediaManager.getInstance().startAudioRecording(filename, null);
            }
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Pauses the stream first, removes older listeners so only this one reacts, and resumes the
     * stream when playback stops, but only if recording or this playback paused it. The callback
     * key, when present, hears about the stop.
     */
    private void startAudioRecordedPlayback(Bundle bundle) {

        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
            Player.getInstance().pauseStream(false);
            playerPausedForRecording = true;
        }

        final String callback = bundle.getString("callback");

        // Clearing the listeners keeps a listener from an earlier playback from resuming the
        // stream or calling an old callback.
        MediaManager.getInstance().removeAllAudioRecordListeners();

        MediaManager.getInstance().startAudioRecordedPlayback(new AudioRecordListener() {

            @Override
            public void onPlayerStarted() {

                // add a little delay, to avoid pausing an exoplayer instance that
                // is in the middle of buffering
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Checked again after the delay in case the stream began playing or
                        // buffering after the first pause.
                        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                            Player.getInstance().pauseStream(false);
                            playerPausedForRecording = true;
                        }
                    }
                }, 999);
            }

            @Override
            public void onRecorderStarted() {

            }

            @Override
            public void onRecorderStopped(long duration) {

            }

            @Override
            public void onPlayerStopped() {

                if (StringUtils.isNotEmpty(callback)) {
                    JavaScriptDispatcher.getInstance().dispatchStopRecordedAudio(callback);
                }

                // The listener removes itself on stop, so every playback registers a new one.
                MediaManager.getInstance().removeAudioRecordListener(this);

                if (playerPausedForRecording) {
                    Player.getInstance().resumeStream(MainActivity.this);
                    playerPausedForRecording = false;
                }
            }
        });
    }

    /**
     * Returns the TAG constant and changes no state.
     */
    static String tag() {
        return TAG;
    }

    /**
     * The recorder is not touched here. The method clears the running flag so a new recording can
     * start, and resumes the stream if recording paused it.
     */
    private void resumeAfterAudioRecording(Bundle bundle) {
        audioRecordingRunning = false;

        if (playerPausedForRecording) {
            Player.getInstance().resumeStream(MainActivity.this);
            playerPausedForRecording = false;
        }
    }

    /**
     * The shown flag is saved before anything is displayed, so onboarding or the automatic
     * notification request happens once per install. The splash listener can call this from
     * several end paths; the flag turns every later call into a no-op.
     */
    private void showOnboardingIfFirstRun() {

        if (!SettingsHelper.getBoolean(MainActivity.this, "pref_onboarding_shown", false)) {
            SettingsHelper.set(MainActivity.this, "pref_onboarding_shown", true);

            if (Application.getResourceHelper().hasOnBoardingPages()) {
                showOnboarding();
            } else if (!Application.getResourceHelper().disableAutomaticNotificationPermissionRequest()
                    && !PermissionHelper.getInstance().isNotificationPermissionAsked(this))
                PermissionHelper.getInstance().requestNotificationPermission(MainActivity.this);
        }
    }

    private void stopAudioRecordedPlayback() {
        MediaManager.getInstance().stopAudioRecordedPlayback();
    }

    /**
     * Checks the pull replication states of the file store and the image store and
     * either finishes the first sync, restarts it, or resets the stores.
     */
    private void checkSyncState() {

        // Runs whenever an observed store changes state. It sorts the two replicator states into
        // completed, error and stopped outcomes, and any other combination leaves the sync
        // running. Every outcome except an error retry ends with syncRunning false and a periodic
        // sync 30 s later.
        final Replicator.State fileCopyState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        final Replicator.State imgCopyState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

        boolean canSkipCouchSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync()
                && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();

        // Completed means the file store is COMPLETE and the image store is COMPLETE or may be
        // skipped. Example: file COMPLETE with the image store still replicating counts as
        // completed only when the skip is allowed.
        if (fileCopyState == Replicator.State.COMPLETE && (canSkipCouchSync || imgCopyState == Replicator.State.COMPLETE)) {

            // The observers are removed first so later state changes of these stores do not call
            // back into this method.
            removeSyncObservers();

            // Set the first sync status to true.
            SettingsHelper.set(MainActivity.this, Constants.FIRST_SYNC_STATUS, true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Load the WebView with local data
                    loadMainUrl();

                    binding.includeSync.noInternetIcon.setVisibility(View.GONE);
                    syncScreen.setVisibility(View.GONE);
                    syncProgress.setVisibility(View.GONE);

                    CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag("Camera_Fragment");

                    if (cameraFragment != null && cameraFragment.isVisible()) {
                        binding.localWebview.setVisibility(View.GONE);
                    } else {
                        binding.localWebview.setVisibility(View.VISIBLE);
                    }
                    dataFilesChanged = false;
                    imagesStoreChanged = false;
                    // A new Handler on the UI thread clears activeInForeground on a later loop
                    // pass instead of immediately.
                    new Handler().post(() -> clearActiveInForeground());
                }

                private void clearActiveInForeground() {
                    activeInForeground = false;
                }
            });

            // Initialize the FileStore Copy String Variable
            DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());

            // Remove any Pending HandlerMessage
            mainHandler.removeCallbacks(syncRunnable);

            // Post a Runnable on a delay of 30 seconds, periodic Sync
            mainHandler.postDelayed(syncRunnable, 30 * 1000);

            // Release Sync controller boolean.
            syncRunning = false;

            // Clear the Keep Screen On Flag
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else if (fileCopyState == Replicator.State.ERROR || imgCopyState == Replicator.State.ERROR) {

            // Check Network Connection
            boolean isNetworkConnected = NetworkConnectionHelper.isConnected(MainActivity.this);
            // The sync is retried only when the device is online and a first sync is still needed.
            // Otherwise the error is absorbed: the stores are rebuilt and the periodic loop
            // retries later.
            boolean syncStatus = SettingsHelper.getBoolean(MainActivity.this, Constants.FIRST_SYNC_STATUS, false);

            // Check for Network Connection and Previous Sync State
            if (isNetworkConnected && (!syncStatus || dataFilesChanged || imagesStoreChanged)) {

                // Restart the sync
                startSync();
            } else {
                // Only the spinner is hidden here; the sync screen itself stays as it was. The
                // stores are cancelled, cleaned and initialized again so the next periodic sync
                // starts fresh.
                binding.includeSync.syncProgress.setVisibility(View.GONE);

                removeSyncObservers();

                // Remove any Pending HandlerMessage
                mainHandler.removeCallbacks(syncRunnable);

                // Post a Runnable on a delay of 30 seconds, periodic Sync
                mainHandler.postDelayed(syncRunnable, 30 * 1000);

                // Release Sync controller boolean.
                syncRunning = false;

                DocumentStoreManager.cancelSync();
                DocumentStoreManager.cleanUp();

                // DocumentStore Reinitialize
                DocumentStoreManager.init(getApplicationContext(), generalHandler);

                // Destroy the FileStore Copy
                DocumentStoreManager.nullifyFileStoreCopy();

                // Clear the Keep Screen On Flag
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        } else if (fileCopyState == Replicator.State.STOPPED || fileCopyState == Replicator.State.STOPPING
                || imgCopyState == Replicator.State.STOPPED || imgCopyState == Replicator.State.STOPPING) {

            // A stopped or stopping replicator is treated as a reset, whatever the network state,
            // and the periodic loop takes over.
            removeSyncObservers();
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();

            // DocumentStore Reinitialize
            DocumentStoreManager.init(getApplicationContext(), generalHandler);

            // Destroy the FileStore Copy
            DocumentStoreManager.nullifyFileStoreCopy();

            // Remove any Pending HandlerMessage
            mainHandler.removeCallbacks(syncRunnable);

            // Post a Runnable on a delay of 30 seconds, periodic Sync
            mainHandler.postDelayed(syncRunnable, 30 * 1000);

            // Release Sync controller boolean.
            syncRunning = false;

            // Clear the Keep Screen On Flag
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // This compares enum ordinals, so it depends on the declaration order of
        // SplashAnimationCycle. Every cycle declared after ONCE, such as the sync-bound cycles, is
        // cancelled and hidden here once no sync is running.
        if (!syncRunning && Application.getResourceHelper().getSplashAnimationCycle()
                .ordinal() > ResourceHelper.SplashAnimationCycle.ONCE.ordinal()) {
            if (binding.animationSplash.getRoot().getVisibility() == View.VISIBLE) {
                binding.animationSplash.animationView.cancelAnimation();
                binding.animationSplash.getRoot().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the sync of the file store and the image store and observes their states.
     */

    private void startSync() {
        // syncRunning is set before any other step so other triggers skip a second start. The
        // background worker is cancelled, old observers are removed, and the stores are
        // initialized again, all before the new stores are observed.
        syncRunning = true;

        // hide the no inet Icon
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);
        binding.localWebview.setVisibility(View.GONE);

        // cancel worker before init
        SyncManager.getInstance().cancelBgSyncWorker(getApplicationContext());

        // Remove all Observers before starting a Sync
        removeSyncObservers();

        // Init the Document Store
        DocumentStoreManager.init(getApplicationContext(), generalHandler);

        // Get the FileStore and the ImageStore
        fileStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
        imageStore = DocumentStoreManager.getImageDataStore();

        // Observers bound to this activity's lifecycle deliver states only while the activity is
        // started. They are attached before syncNow so the first state change is seen.
        fileStore.getState().observe(this, mState -> onFileStoreStateChanged(mState));

        imageStore.getState().observe(this, mState -> onImageStoreStateChanged(mState));

        // Set the Keep Screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Perform the first Sync
        DocumentStoreManager.syncNow();
    }

    /**
     * Called from onDestroy while binding is still set. The root layout is emptied first, which
     * detaches the WebView before destroy() runs.
     */
    private void destroyLocalWebView() {
        rootLayout.removeAllViews();

        binding.localWebview.clearHistory();
        binding.localWebview.clearCache(true);
        binding.localWebview.onPause();
        binding.localWebview.removeAllViews();
        binding.localWebview.destroyDrawingCache();
        binding.localWebview.pauseTimers();
        binding.localWebview.destroy();
    }

    /**
     * Needs CAMERA; without it the bundle waits in pendingBundle. A bundle without a callback key
     * opens nothing. The fragment is tagged Camera_Fragment, the tag that onBackPressed,
     * checkSyncState and showLocalWebViewAfterSync look up, and is added to the back stack.
     */
    private void requestCameraImage(Bundle bundle) {

        boolean hasPermission = PermissionHelper.getInstance().askAndRequestPermission(
                this,
                MediaManager.REQUEST_CODE_TAKE_PICTURE,
                Manifest.permission.CAMERA);
        if (hasPermission) {

            if (!bundle.containsKey("callback")) {
                return;
            }

            String callback = bundle.getString("callback");

            hasPermission = PermissionHelper.getInstance().askAndRequestPermission(
                    MainActivity.this,
                    MediaManager.REQUEST_CODE_TAKE_PICTURE,
                    Manifest.permission.CAMERA);

            if (hasPermission) {
                binding.localWebview.setVisibility(View.GONE);

                // The callback is stored before the fragment opens because finishCameraCapture
                // delivers the image to it later.
                takeImageCallback = new MediaTakeImageCameraXCallback(MainActivity.this, callback);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.camera_fragment, CameraFragment.getInstance(bundle.getString("aspectRatio")), "Camera_Fragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Download-and-open: the file is saved in the public Downloads folder, hidden from the system
     * Downloads UI, and downloadReceiver watches its id. Nothing happens for a null or empty
     * bundle or an empty url. Without a DownloadManager nothing is enqueued and no snackbar
     * appears.
     */
    private void startDownload(Bundle data) {

        StringBuilder builder = new StringBuilder();

        if (data == null || data.isEmpty()) {
            return;
        }

        String calendarUrl = data.getString("url", "");

        if (StringUtils.isEmpty(calendarUrl)) {
            return;
        }

        String mimeType = data.getString("mime", "");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(calendarUrl))
                .setVisibleInDownloadsUi(false)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        // Only a MIME type that MimeTypeMap knows is set on the request; otherwise the request
        // carries none.
        if (StringUtils.isNotEmpty(mimeType) && MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
            request.setMimeType(mimeType);
        } else {
            builder = new StringBuilder();
            builder.append("Download-Open => No valid mime-type, not adding it to DownloadManager :: ").append(mimeType);
        }

        // The file name in the public Downloads folder is derived from the URL alone.
        String eventFileName = Utils.generateFileNameFromUrl(calendarUrl);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, eventFileName);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        if (manager != null) {
            long newDownloadId = manager.enqueue(request);

            // Add new downloadId to Receiver
            downloadReceiver.addDownloadId(newDownloadId);

            showDownloadProgressSnackbar();
        }
    }

    /**
     * Needs CAMERA; without it the bundle waits for the permission result. With it, a bundle
     * without a callback key records nothing.
     */
    private void requestVideoRecording(Bundle bundle) {
        boolean hasPermission = PermissionHelper.getInstance()
                .askAndRequestPermission(this, MediaManager.REQUEST_CODE_RECORD_VIDEO, Manifest.permission.CAMERA);
        if (hasPermission) {
            if (!bundle.containsKey("callback")) {
                return;
            }

            String callback = bundle.getString("callback");

            MediaManager.getInstance().takeVideo(MainActivity.this, new MediaRecordVideoCallback(MainActivity.this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Needs both url and downloadID; otherwise nothing happens. The stored document, built in
     * downloadStatusInfo, starts as pending and is later updated by refreshDownloadStatuses, the
     * completion receiver and getDownloadedFileUri.
     */
    private void downloadFile(Map downloadStatusInfo, Bundle bundle) {

        if (bundle.containsKey("url") && bundle.containsKey("downloadID")) {

            String downloadDocumentId = bundle.getString("downloadID");
            String downloadUrl = bundle.getString("url");
            String downloadFileName = bundle.containsKey("name") ? FileUtils.createValidFileName(bundle.getString("name")) : "";

            // The name comes from name, made valid, or else from the URL, and is then lowercased,
            // e.g. "Report.PDF" ends as "report.pdf".
            downloadFileName = StringUtils.isEmpty(downloadFileName) ? Utils.generateFileNameFromUrl(downloadUrl) : downloadFileName;
            downloadFileName = downloadFileName.toLowerCase();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(bundle.getString("url")))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);


            String subFolderName = Utils.getFolderNameForFile(downloadFileName);

            // destinationFile points at the same place as the DownloadManager destination, so the
            // stored filePath is where the file will be written, inside a subfolder chosen by
            // Utils.getFolderNameForFile.
            File destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + subFolderName + "/" + downloadFileName);
            request.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, subFolderName + "/" + downloadFileName);

            String downloadFilePath = destinationFile.getAbsolutePath();

            if (bundle.containsKey("title")) {
                request.setTitle(bundle.getString("title"));
            }

            if (bundle.containsKey("description")) {
                request.setDescription(bundle.getString("description"));
            }

            String callback = bundle.getString("callback", null);

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // downloadId stays 0 when no DownloadManager is available, and that 0 is stored all
            // the same.
            long downloadId = 0;

            if (manager != null) {
                downloadId = manager.enqueue(request);
            }

            // The caller's map is filled and stored as the document body, so extra fields it
            // already holds, such as typ and mode from startFileListDownloadsFromMap, become part
            // of the document.
            downloadStatusInfo.put("k", downloadDocumentId);
            downloadStatusInfo.put("filePath", downloadFilePath);
            downloadStatusInfo.put("downloadManagerId", downloadId);
            downloadStatusInfo.put("downloadStatus", DownloadManager.STATUS_PENDING);
            downloadStatusInfo.put("status", DownloadCommands.DOWNLOAD_STATUS_PENDING);

            // Without a custom id the document is matched by its k field through
            // checkAndInsertData. With a custom id it is written under that id.
            if (StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadDocumentId))) {
                DocumentStoreManager.getLocalDataStore()
                        .checkAndInsertData(JSONUtils.docBodyMapToJSON(downloadStatusInfo), "k", downloadDocumentId);
            } else {
                DocumentStoreManager.getLocalDataStore()
                        .insertData(JSONUtils.docBodyMapToJSON(downloadStatusInfo), Application.getResourceHelper().getCustomDownloadID(downloadDocumentId));
            }
            if (StringUtils.isNotEmpty(callback)) {
                // Progress is polled only when a callback exists, on the shared thread pool, with
                // the DownloadManager id as argument.
                new DownloadProgressTask(getApplicationContext(), downloadDocumentId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadId);
            }
        }
    }

    /**
     * Compares every stored download still pending, running or paused with DownloadManager;
     * onResume triggers this through ACTION_DOWNLOAD_UPDATE_STATUS. Ids that DownloadManager no
     * longer knows become failed, changed statuses are saved, and documents with a callback get a
     * failure, a completion or a new progress task.
     */
    private void refreshDownloadStatuses() {

        Map<String, Object> query = new HashMap<>();

        Map<String, Object> pendingQuery = new HashMap<>();
        pendingQuery.put("downloadStatus", DownloadManager.STATUS_PENDING);

        Map<String, Object> runningQuery = new HashMap<>();
        runningQuery.put("downloadStatus", DownloadManager.STATUS_RUNNING);

        Map<String, Object> pausedQuery = new HashMap<>();
        pausedQuery.put("downloadStatus", DownloadManager.STATUS_PAUSED);

        List<Map<String, Object>> queryOrArray = new ArrayList<>();
        queryOrArray.add(pendingQuery);
        queryOrArray.add(runningQuery);
        queryOrArray.add(pausedQuery);

        query.put("$or", queryOrArray);

        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);

        if (result != null && result.size() > 0) {
            List<Map<String, Object>> docs = (List) result.get("data");

            if (docs != null && docs.size() > 0) {

                Map<Long, Integer> storeDownloadStatuses = new HashMap<>();
                long[] downloadManagerIds = new long[docs.size()];

                for (int i = 0; i < docs.size(); i++) {
                    // These casts require the stored numbers to come back as Double. They are
                    // narrowed to long ids and int statuses.
                    long id = (long) ((double) docs.get(i).get("downloadManagerId"));
                    int downloadStatus = (int) ((double) docs.get(i).get("downloadStatus"));
                    storeDownloadStatuses.put(id, downloadStatus);
                    downloadManagerIds[i] = id;
                }

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager == null) {
                    return;
                }

                Map<Long, Integer> managerDownloadStatuses = new HashMap<>();
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadManagerIds);
                Cursor cursor = manager.query(q);

                while (cursor.moveToNext()) {
                    int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);

                    // Rows without the id or status column are skipped, and their ids then count
                    // as unknown.
                    if (statusColumnIndex >= 0 && idIndex >= 0) {
                        Integer status = cursor.getInt(statusColumnIndex);
                        managerDownloadStatuses.put(cursor.getLong(idIndex), status);
                    }
                }
                cursor.close();

                for (Map<String, Object> doc : docs) {
                    long id = (long) ((double) doc.get("downloadManagerId"));
                    int storedStatus = storeDownloadStatuses.get(id);

                    int managerStatus;

                    if (managerDownloadStatuses.get(id) != null) {
                        managerStatus = managerDownloadStatuses.get(id);
                    } else {
                        // -1 marks an id that the DownloadManager query did not return.
                        managerStatus = -1;
                    }

                    // An unknown id is stored as failed. Any other change stores the new status,
                    // and the status text changes to available only on success.
                    if (managerStatus == -1) {
                        doc.put("downloadStatus", DownloadManager.STATUS_FAILED);
                        doc.put("status", DownloadCommands.DOWNLOAD_STATUS_FAILED);
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(doc), (String) doc.get("id"));
                    } else if (managerStatus != storedStatus) {
                        doc.put("downloadStatus", managerStatus);
                        if (managerStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            doc.put("status", DownloadCommands.DOWNLOAD_STATUS_AVAILABLE);
                        }
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(doc), (String) doc.get("id"));
                    }

                    String callback = (String) doc.get("callback");

                    if (StringUtils.isEmpty(callback)) {
                        continue;
                    }

                    // Only pending, running or paused documents are queried, so a completion or
                    // failure reaches its callback once, in the refresh that first sees it.
                    switch (managerStatus) {
                        case -1:
                        case DownloadManager.STATUS_FAILED:
                            JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callback, (String) doc.get("k"));
                            break;

                        //Start downloader task
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            new DownloadProgressTask(getApplicationContext(), (String) doc.get("k"), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callback, (String) doc.get("k"));
                    }
                }
            }
        }
    }

    /**
     * Each Map in fileList becomes one downloadFile call. Entries that are not maps are skipped,
     * and entries without url or downloadID are dropped inside downloadFile. url is copied only
     * when it is a String.
     */
    private void startFileListDownloadsFromMap(Map args) {

        if (!args.containsKey("fileList") || !(args.get("fileList") instanceof List)) {
            return;
        }

        List fileList = (List) args.get("fileList");

        for (int i = 0; i < fileList.size(); i++) {

            if (!(fileList.get(i) instanceof Map)) {
                continue;
            }

            Map fileInfo = (Map) fileList.get(i);

            Bundle downloadBundle = new Bundle();
            // title, description and downloadID are cast to String, so values of other types throw
            // ClassCastException.
            if (fileInfo.containsKey("url") && fileInfo.get("url") instanceof String) {
                downloadBundle.putString("url", String.valueOf(fileInfo.get("url")));
            }
            if (fileInfo.containsKey("name")) {
                downloadBundle.putString("name", String.valueOf(fileInfo.get("name")));
            }

            if (fileInfo.containsKey("downloadID")) {
                downloadBundle.putString("downloadID", (String) fileInfo.get("downloadID"));
            }
            if (fileInfo.containsKey("title")) {
                downloadBundle.putString("title", (String) fileInfo.get("title"));
            }
            if (fileInfo.containsKey("description")) {
                downloadBundle.putString("description", (String) fileInfo.get("description"));
            }
            if (fileInfo.containsKey("callback")) {
                downloadBundle.putString("callback", SubCommandInterface.convertToString(fileInfo.get("callback")));
            }

            // By Default we will store the file to internal storage...
            if (fileInfo.containsKey("storage")) {
                downloadBundle.putString("storage", SubCommandInterface.convertToString(fileInfo.get("storage")));
            } else {
                downloadBundle.putString("storage", "internal");
            }

            // typ and mode are written into the entry itself, which downloadFile then stores as
            // the document body.
            fileInfo.put("typ", "local_downloads");
            fileInfo.put("mode", "manual");

            downloadFile(fileInfo, downloadBundle);
        }
    }

    /**
     * Uploads the last picked media file, recorded under pref_last_used_media, which onCreate
     * resets to empty, so nothing is sent before a pick. params and header fall back to empty maps
     * when they are missing or are not HashMaps.
     */
    private void uploadMedia(Bundle bundle) {

        if (bundle.containsKey("url")) {
            String uploadURL = bundle.getString("url");
            HashMap<String, String> params;
            HashMap<String, String> header;
            if (bundle.containsKey("params")) {
                try {
                    params = (HashMap<String, String>) bundle.getSerializable("params");
                } catch (ClassCastException ignored) {
                    ignored.printStackTrace();
                    params = new HashMap<>();
                }
            } else {
                params = new HashMap<>();
            }

            if (bundle.containsKey("header")) {

                try {
                    header = (HashMap<String, String>) bundle.getSerializable("header");
                } catch (ClassCastException ignored) {
                    ignored.printStackTrace();
                    header = new HashMap<>();
                }
            } else {
                header = new HashMap<>();
            }

            // Without a recorded file the method returns before any request is built.
            String filePath = SettingsHelper.getString(MainActivity.this, "pref_last_used_media", "");
            String callback = "";

            if (StringUtils.isEmpty(filePath)) {
                return;
            }

            if (bundle.containsKey("callback")) {
                callback = bundle.getString("callback");
            }
            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.sendRequest(MainActivity.this, params, header, filePath, new MediaUploadListener(callback), null, uploadURL);

        }
    }

    /**
     * Runs the base back handling directly and skips this class's WebView back logic.
     */
    private void superOnBackPressed(Bundle bundle) {
        super.onBackPressed();
    }

    /**
     * This function will close the whole AltWebView from both Java and JS executions.
     */
    public void closeAppBrowser() {
        // runOnUiThread lets this be called from any thread. It makes the main WebView important
        // for accessibility again, then hides the browser, loads about:blank and clears its cache
        // and history.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                binding.appBrowser.getRoot().setVisibility(View.GONE);
                binding.appBrowser.webAltWebview.clearHistory();
                binding.appBrowser.webAltWebview.loadUrl("about:blank");
                binding.appBrowser.webAltWebview.clearCache(true);
                binding.appBrowser.webAltWebview.clearHistory();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A detected two-finger double tap consumes the event, so the views below never receive
        // it.
        if (twoFingerDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fetch the AdswizzContainer to play companion banner ad
     * AdswizzContainer will be nullable
     */
    @Nullable
    public View getAdswizzContainer() {
        View adswizzContainer = binding.getRoot().findViewById(R.id.include_adswizz_layout);
        if (adswizzContainer != null) {
            return adswizzContainer;
        } else {
            return null;
        }
    }

    /**
     * Returns the DownloadManager status code for one id, or -1 when there is no DownloadManager,
     * no row for the id or no status column. The cursor is closed on every path.
     */
    public int getDownloadStatus(Context context, long downloadManagerId) {

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {

            return -1;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManagerId);

        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {

            int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusColumnIndex < 0) {

                cursor.close();
                return -1;
            }

            int status = cursor.getInt(statusColumnIndex);
            cursor.close();
            return status;
        }

        cursor.close();
        return -1;
    }

    /**
     * Returns (filePath, url) for a finished download. When the stored status is not yet
     * successful, DownloadManager is asked, and a success is saved back. It returns null for an
     * unknown id or an unfinished download, so PlayerMessageHandler keeps the URL it was given.
     */
    public Pair<String, String> getDownloadedFileUri(String downloadID) {

        Map<String, Object> query = new HashMap<>();
        query.put("typ", "local_downloads");
        query.put("k", downloadID);

        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);

        if (result != null && result.size() > 0) {
            List<Map<String, Object>> docs = (List) result.get("data");
            if (docs != null && docs.size() > 0) {
                Map<String, Object> doc = docs.get(0);

                int downloadStatus = (int) ((double) doc.get("downloadStatus"));

                if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    // update the doc to check for the download status
                    long downloadManagerId = (long) ((double) doc.get("downloadManagerId"));
                    // The status is read through the context held by generalHandler.
                    downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerId);
                }

                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {

                    doc.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL);
                    doc.put("status", DownloadCommands.DOWNLOAD_STATUS_AVAILABLE);

                    DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.mapToJSON(doc), "k", (String) doc.get("downloadID"));

                    return new Pair<>((String) doc.get("filePath"), (String) doc.get("url"));
                }

            }
        }

        return null;
    }


    public void hideAdMob(Bundle bundle) {

        // A null bundle, or a build without AdMob support, hides nothing.
        boolean adsAppSupported = Application.getInstance().getAdMob().isAppSupportedAdMob();

        if (adsAppSupported && bundle != null)
            Application.getInstance().getAdMob().hideAdMob(bundle);
    }

    public void hideAllAdMob() {

        boolean adsAppSupported = Application.getInstance().getAdMob().isAppSupportedAdMob();

        if (adsAppSupported) {
            Application.getInstance().getAdMob().hideAllAdMob();
        }

    }

    /**
     * Intercepts the local file calls of the main WebView and serves them from the document stores
     *
     * @param url    URL originally linked in the main WebView
     * @param method HTTP method used for the WebView call
     * @return the response for the requested file, or null
     */
    public WebResourceResponse interceptRequest(String url, String method) {

        // While the WebViews are paused no request is answered, and null means no local response.
        if (webViewPaused.get()) {
            return null;
        }

        // Filter all the file URLs based on the prefix
        if (!StringUtils.startsWithIgnoreCase(url, Constants.FILE_PROTOCOL)) {
            return null;
        }

        WebResourceResponse response = null;
        URI uri = null;

        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (uri == null) {
            return null;
        }

        // Select the DocumentStore for Documents
        String[] parts = uri.getPath().split("/");

        // A request is an app-bridge call if any path segment equals APP_BRIDGE_INDICATOR,
        // ignoring case, e.g. a path /a/<indicator>/cmd.
        boolean isAppBridge = false;

        for (String part : parts) {
            if (StringUtils.equalsIgnoreCase(part, Constants.APP_BRIDGE_INDICATOR)) {
                isAppBridge = true;
                break;
            }
        }

        // Every bridge call gets a 200 JSON response with Utils' headers, whatever
        // WebBridgeManager returns.
        if (isAppBridge) {
            // In case of results, parse it in JSON String
            String json = JSONUtils.mapToJSON(WebBridgeManager.getInstance().handleWebBridgeCommand(url, method));

            // return the webbridge result file for the specified webbridge url
            return new WebResourceResponse("application/json",
                    "utf-8",
                    200, "200 OK",
                    Utils.getResponseHeaders(),
                    Utils.getByteStream(json));
        } else {
            // Filter all trailing GET Parameters
            String docUrl = Utils.getDocIdFromAssetsUrl(url);
            // A URL without an extension, or any request while the document stores are
            // unavailable, gets no response.
            String extension = Utils.getExtension(url);

            // Check for Empty Extension
            if (StringUtils.isEmpty(extension)) {
                return null;
            }

            // Check for DocumentStore isAvailable()
            if (!DocumentStoreManager.isAvailable()) {
                return null;
            }

            // html, css and js are served as text from the file store. Images and fonts are served
            // as attachments from the image store. Every other extension gets null.
            switch (extension) {

                // Static Web Content HTML, CSS & JavaScript --> file store
                case "html":
                case "css":
                case "js":

                    final String document = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(docUrl);

                    // An empty document leaves response null instead of serving an empty file.
                    if (StringUtils.isNotEmpty(document)) {
                        String contentType;
                        if (extension.equals("js")) {
                            contentType = "application/javascript";
                        } else if (extension.equals("css")) {
                            contentType = "text/css";
                        } else {
                            contentType = "text/html";
                        }
                        response = new WebResourceResponse(contentType,
                                "utf-8",
                                Utils.getByteStream(document));
                    }

                    break;

                // For Images and Fonts --> image store
                case "svg":
                case "jpg":
                case "png":
                case "gif":
                case "webp":

                case "ttf":
                case "otf":

                    final Attachment attachment = DocumentStoreManager.getImageDataStore().getAttachmentFromDoc(url);

                    // File not available in ImageDB
                    if (attachment == null) {

                        // Files from local storage are not served from the image store
                        if (StringUtils.containsAny(url, storagePaths)) {

                            return null;
                        }

                        // else load image from the alternative image URL

                        String altImgUrl = DocumentStoreManager.getAppBaseConfig().altImgUrl;

                        // Otherwise the file is fetched from altImgUrl with the doc id appended,
                        // e.g. an altImgUrl ending in "img/" and the id "a.png" give
                        // ".../img/a.png". The connection opens on the calling thread, and an
                        // IOException leaves the response null.
                        if (StringUtils.isNotEmpty(altImgUrl)) {
                            String docId = Utils.getDocIdFromAssetsUrl(url);
                            URL altUrl = null;
                            try {
                                altUrl = new URL(altImgUrl + docId);

                                URLConnection connection = altUrl.openConnection();
                                response = new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), connection.getInputStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Exit method
                        return response;
                    }

                    // Attachment is available from ImageDB

                    try {
                        // The attachment's own MIME type and encoding name are passed on with its
                        // stream.
                        response = new WebResourceResponse(attachment.type,
                                attachment.encoding.name(),
                                attachment.getInputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        return response;
    }

    /**
     * Interface for overriding The loadInterstitial Ad
     */
    public void loadInterstitial(String interstitialAdUnitID) {
        if (Application.getInstance().getAdMob().isAppSupportedInterstitial()) {
            Application.getInstance().getAdMob().loadInterstitial(MainActivity.this, interstitialAdUnitID);
        }
    }

    @Override
    public void networkAvailable() {

        // If no sync is running and a first sync is still needed, the sync screen is shown and the
        // stores are reset before startSync. In every case the periodic sync restarts 3 s later
        // and the page receives the network type and the saver status.
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);

        // Read & lookup for previous first Sync Status
        boolean syncStatus = SettingsHelper.getBoolean(MainActivity.this, Constants.FIRST_SYNC_STATUS, false);
        //Check for Network Connection and Previous Sync State

        if (!syncRunning && (!syncStatus || dataFilesChanged || imagesStoreChanged)) {

            //Code to show the Sync Screen and start the sync when network becomes available and there was a previous sync error
            syncScreen.setVisibility(View.VISIBLE);
            // Cancelling and cleaning first lets startSync begin from fresh stores after an
            // earlier failed attempt.
            syncProgress.setVisibility(View.VISIBLE);
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();

            startSync();
        }
        // Remove any Pending HandlerMessage
        mainHandler.removeCallbacks(syncRunnable);

        // Post a Runnable on a fixed delay of 3 seconds, periodic Sync
        mainHandler.postDelayed(syncRunnable, 3000);

        // Wi-Fi is reported first when both Wi-Fi and mobile report a connection.
        if (NetworkConnectionHelper.isConnectedViaWiFi(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) { //Check for Network Type and Report Back to JS
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if (NetworkConnectionHelper.isConnectedViaMobile(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) { //Check for Network Type and Report Back to JS
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        } else {
            if (JavaScriptDispatcher.getInstance() != null)
                JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
        }

        // fetches current battery/data saver energy savings status and dispatches it to JS
        Map<String, Object> energySavingsStatusMap = BatteryHelper.getEnergyAndDataSavingsStatus(MainActivity.this);
        JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(energySavingsStatusMap);
    }

    @Override
    public void networkUnavailable() {

        // The connection is checked again. Only a device with no connection reports none; if
        // another network is still up, its type is reported.
        if (!NetworkConnectionHelper.isConnected(MainActivity.this)) {
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
            }
        } else if (NetworkConnectionHelper.isConnectedViaWiFi(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) { //Check for Network Type and Report Back to JS
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if (NetworkConnectionHelper.isConnectedViaMobile(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) { //Check for Network Type and Report Back to JS
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        }

        // fetches current battery/data saver energy savings status and dispatches it to JS
        Map<String, Object> energySavingsStatusMap = BatteryHelper.getEnergyAndDataSavingsStatus(MainActivity.this);
        JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(energySavingsStatusMap);
    }

    @Override
    public void onActivePurchases(@NonNull List<BillingPurchase> purchases) {

        StringBuilder builder = new StringBuilder();
        builder.append("Billing - onActivePurchases :: ").append(purchases.size());

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchActivePurchaseListMessage(purchases);
        }
    }

    /**
     * Main entry point for capturing callbacks by intent calls (media pickers, camera, crop, location settings)
     *
     * @param tRequestCode Request Code as Integer
     * @param tResultCode  Result Code of the Returning Intent as Integer
     * @param tResult      Intent with the optional content for the returning data
     */
    @Override
    protected void onActivityResult(int tRequestCode, int tResultCode, @Nullable Intent tResult) {
        // Successful results go through the request-code switch. Crop results and cancelled
        // location settings are handled below whatever the result code.
        super.onActivityResult(tRequestCode, tResultCode, tResult);

        if (tResultCode == RESULT_OK) {

            switch (tRequestCode) {

                // Location settings
                case 1:
                    resumePendingGeoLocation();
                    break;

                case Picker.PICK_IMAGE_DEVICE:
                    MediaManager.getInstance().setImageIntentData(tResult);
                    break;

                case Picker.PICK_IMAGE_CAMERA:
                    MediaManager.getInstance().setImageCameraData(tResult);
                    break;

                case Picker.PICK_VIDEO_DEVICE:
                    MediaManager.getInstance().setVideoIntentData(tResult);
                    break;

                case Picker.PICK_VIDEO_CAMERA:
                    MediaManager.getInstance().setVideoCameraData(tResult);
                    break;

                case MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X:
                    // The picked image's real file path is passed on for cropping. A null result
                    // intent skips this step.
                    if (tResult != null)
                        CropImageUtil.cropImageForGallery(CropImageUtil.getRealPathFromURI(tResult.getData(), MainActivity.this), MainActivity.this);

                    break;

                case Picker.PICK_MEDIA:
                    MediaManager.getInstance().setMediaIntentData(tResult);
                    break;

                default:
                    new StringBuilder().append("OnActivityResult ignored with resultCode: ").append(tRequestCode);
                    break;
            }
        }

        // Any crop outcome other than OK closes the camera without an image.
        if (tRequestCode == UCrop.REQUEST_CROP) {

            if (tResultCode == RESULT_OK) {
                handleActivityResultIntent(tResult);
            } else {
                finishCameraCapture();
            }
        } else {

            StringBuilder builderResultCode = new StringBuilder();
            builderResultCode.append("onActivityResult was called with resultCode ").append(tResultCode).append(" and requestCode: ").append(tRequestCode);
        }
        // After cancelled location settings the request is still replayed if location services
        // turn out to be on; otherwise error 491 is reported.
        if (tRequestCode == 1 && tResultCode == RESULT_CANCELED) {
            if (Application.getInstance().getGeoLocation().isLocationServicesEnabled()) {
                resumePendingGeoLocation();
            } else {
                showStatusMessage(491, "location not available");
            }
        }
    }

    @Override
    public void onAvailableBillingProducts(@NonNull List<BillingProduct> availableProducts) {

        StringBuilder builder = new StringBuilder();
        builder.append("Billing - onAvailableBillingProducts :: ").append(availableProducts.size());

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchAvailableBillingProducts(availableProducts);
        }
    }

    /**
     * If the Alt WebView is open, navigates back in it or closes it. Otherwise closes the camera,
     * forwards the back press to JS, navigates back in the main WebView, or performs the default
     * {@link AppCompatActivity#onBackPressed()} function.
     */
    @Override
    public void onBackPressed() {
        // Order: the in-app browser first, then the main page, then main WebView history, and only
        // then the default handling. UnsupportedBuildFlavorException from getMainURL ends the
        // method without action.
        try {
            if (binding.appBrowser.getRoot().getVisibility() == View.VISIBLE) {
                // A browser opened without showClose consumes the back press entirely.
                if (appBrowserCloseable) {

                    // Copy BackForwardList
                    WebBackForwardList backForwardList = binding.appBrowser.webAltWebview.copyBackForwardList();

                    //  Check the alt WebView navigation, and then go back
                    if (binding.appBrowser.webAltWebview.canGoBack() && !(backForwardList.getSize() > 1 && backForwardList.getCurrentIndex() == 1 && StringUtils.equalsIgnoreCase(backForwardList.getItemAtIndex(0).getUrl(), "about:blank"))) {
                        binding.appBrowser.webAltWebview.goBack();
                    } else {
                        binding.appBrowser.getRoot().setVisibility(View.GONE);
                        binding.appBrowser.webAltWebview.loadUrl("about:blank");
                        binding.appBrowser.webAltWebview.clearCache(true);
                        binding.appBrowser.webAltWebview.clearHistory();
                    }
                }
            } else if (StringUtils.equals(binding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {
                // On the main page, back first closes a visible camera fragment; otherwise the
                // press goes to the page's JS.
                CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag("Camera_Fragment");
                if (fragment != null && fragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    binding.localWebview.setVisibility(View.VISIBLE);

                } else {
                    JavaScriptDispatcher.getInstance().onBackPressed();
                }
            } else if (binding.localWebview.canGoBack()) {
                binding.localWebview.goBack();

            } else {
                super.onBackPressed();
            }
        } catch (UnsupportedBuildFlavorException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onMainActivityStarted and cancelBgSyncWorker run here and again in onStart, so both run
        // on every visible start.
        super.onCreate(savedInstanceState);

        Application.getInstance().onMainActivityStarted();

        // cancel previous cleanup worker sync when app starts
        SyncManager.getInstance().cancelBgSyncWorker(getApplicationContext());

        activeInForeground = true;

        reloadPending = false;

        // Initialize Player Broker instance for MediaPublish Function
        PlayerBroker.getInstance().init(MainActivity.this);

        // Functionality to start Android 12 Splash screen
        SplashScreen.installSplashScreen(this);

        // Inflated after the splash screen has set the app theme, which the views need
        binding = ActivityMainBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        Utils.disableLogging();

        // Refresh the backup FileStoreDB variable.
        Application.getInstance().getDatabaseConfig().refreshFileStoreDBCopy(getApplicationContext());

        // Javascript Dispatcher initialization
        JavaScriptDispatcher.init(Looper.getMainLooper(), new JsCallsHandler());
        // prepare player service binding
        Player.getInstance().bindActivityService(MainActivity.this);

        // Local WebView Layout Configurations
        configureLocalWebView();

        // Storage paths on the device (internal and external) - required for checking already downloaded images
        storagePaths = new String[] {
                this.getExternalFilesDir(null).getAbsolutePath(),
                this.getFilesDir().getAbsolutePath()
        };

        // Firebase init
        Application.getInstance().getFirebaseTracker().initFirebaseInstance(MainActivity.this);

        //Configure the screen orientation.
        UIUtils.orientationConfigs(this);

        // A splash animation plays only when a splash animation resource is set (above 0). Without
        // one, the first-run onboarding check runs right away.
        if (Application.getResourceHelper().getSplashAnimation() > 0) {
            binding.animationSplash.animationView.setImageAssetsFolder("lottie");
            binding.animationSplash.animationView.setAnimation(Application.getResourceHelper().getSplashAnimation());

            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // With ONCE the splash hides when the animation ends. The looping cycles keep
                    // it up until checkSyncState hides it.
                    if (Application.getResourceHelper().getSplashAnimationCycle() == ResourceHelper.SplashAnimationCycle.ONCE) {
                        binding.animationSplash.animationView.cancelAnimation();
                        binding.animationSplash.getRoot().setVisibility(View.GONE);
                    }
                    showOnboardingIfFirstRun();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    showOnboardingIfFirstRun();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // With ValueAnimator repeat rules, a repeat count of 1 runs the animation
                    // twice, so for ONCE the first repeat already hides the splash.
                    if (Application.getResourceHelper().getSplashAnimationCycle() == ResourceHelper.SplashAnimationCycle.ONCE) {
                        binding.animationSplash.animationView.cancelAnimation();
                        binding.animationSplash.getRoot().setVisibility(View.GONE);
                        showOnboardingIfFirstRun();
                    }
                }
            };

            binding.animationSplash.animationView.addAnimatorListener(animatorListener);

            binding.animationSplash.animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                }
            });

            binding.animationSplash.getRoot().setVisibility(View.VISIBLE);

            ResourceHelper.SplashAnimationCycle cycle = Application.getResourceHelper().getSplashAnimationCycle();

            // Sync-bound cycles repeat without end until checkSyncState cancels them once no sync
            // is running.
            if (cycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END || cycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS) {

                binding.animationSplash.animationView.setRepeatMode(ValueAnimator.RESTART);
                binding.animationSplash.animationView.setRepeatCount(ValueAnimator.INFINITE);

            } else if (Application.getResourceHelper().getSplashAnimationCycle() == ResourceHelper.SplashAnimationCycle.ONCE) {
                binding.animationSplash.animationView.setRepeatCount(1);
            }

            if (cycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS) {
                binding.animationSplash.animationSyncProgress.setVisibility(View.VISIBLE);
            } else {
                binding.animationSplash.animationSyncProgress.setVisibility(View.GONE);
            }

            binding.animationSplash.animationView.playAnimation();
        } else {
            showOnboardingIfFirstRun();
        }

        syncScreen = binding.includeSync.syncScreen;
        syncProgress = binding.includeSync.syncProgress;

        //  Snack bar Root Layouts
        rootLayout = binding.rootLayout;

        // Main Handler used to post repeated actions on the Main UI Thread in this class only
        mainHandler = new Handler();

        // KonsoleCast is initialized before playerHandler exists, and its listener is only set in
        // onResume.
        KonsoleCast.getInstance().init(MainActivity.this);
        // playerHandler handles the player related messages
        playerHandler = new Handler(Looper.getMainLooper(), new PlayerMessageHandler());
        // Handlers for JS to Java calls and vice versa
        generalHandler = new GeneralHandler(MainActivity.this, Looper.getMainLooper(), new MainMessageHandler());
        uiHandler = new Handler(Looper.getMainLooper());

        // WebBridgeManager receives both handlers before any bridge request can be answered.
        WebBridgeManager.init(playerHandler, generalHandler);

        // Read & lookup for previous first Sync Status
        boolean syncStatus = SettingsHelper.getBoolean(MainActivity.this, Constants.FIRST_SYNC_STATUS, false);

        // Check if the data files store has changed (name)
        String previousDataFilesName = SettingsHelper.getString(MainActivity.this, Constants.CURRENT_DATA_FILES_STORE_NAME, "");

        // Example: on a first install the stored name is "", which differs from
        // DATA_FILES_STORE_NAME, so the flag is true and a first sync runs. The new name is saved
        // right after, so the next start sees no change.
        dataFilesChanged = !StringUtils.equalsIgnoreCase(previousDataFilesName, Constants.DATA_FILES_STORE_NAME);

        SettingsHelper.set(MainActivity.this, Constants.CURRENT_DATA_FILES_STORE_NAME, Constants.DATA_FILES_STORE_NAME);

        // Check if the Image store has changed (name)
        String previousImageFilesName = SettingsHelper.getString(MainActivity.this, Constants.CURRENT_IMAGE_FILES_STORE_NAME, "");

        imagesStoreChanged = !StringUtils.equalsIgnoreCase(previousImageFilesName, Constants.IMAGES_STORE_NAME);

        SettingsHelper.set(MainActivity.this, Constants.CURRENT_IMAGE_FILES_STORE_NAME, Constants.IMAGES_STORE_NAME);


        // Check for Previous Sync State (to show/hide Sync Screen)
        if (!syncStatus || dataFilesChanged || imagesStoreChanged) {

            // Code to show the Sync Screen while performing the initial Sync
            syncScreen.setVisibility(View.VISIBLE);

            //Check for the network connection
            if (NetworkConnectionHelper.isConnected(MainActivity.this)) {
                // When offline, only the no-internet icon shows, and networkAvailable starts the
                // sync later.
                syncProgress.setVisibility(View.VISIBLE);
                // Perform first sync
                startSync();
            } else {
                // show the no inet icon if the first Sync has not yet been completed
                binding.includeSync.noInternetIcon.setVisibility(View.VISIBLE);

            }
        }


        // Setup AppBrowser WebView
        configureAppBrowserWebView();

        //Set the Last Uploaded Media to empty string
        SettingsHelper.set(MainActivity.this, "pref_last_used_media", "");

        // The root view goes to the companion ad layout before getAdswizzContainer looks up the
        // container inside it.
        Application.getInstance().getAdswizz().addCompanionViewLayout(binding.getRoot());

        Application.getInstance().getUsercentrics().showFirstLayer(binding.userCentricsView, MainActivity.this.getApplicationContext());

        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(MainActivity.this.getApplicationContext(), "fix:app:open");

        //Initialize/Check Matomo Module
        if (!SettingsHelper.contains(getApplicationContext(), "MATOMO_FIRST_START") && Application.getInstance().getMatomoTracker().onAppInstalled(getApplicationContext())) {
            SettingsHelper.set(getApplicationContext(), "MATOMO_FIRST_START", true);
        }

        Application.getInstance().getMatomoTracker().onAppOpened(getApplicationContext());

        //Initialize Billing Client
        Application.getInstance().getBillingInterface().initializeBillingClient(getApplicationContext(), MainActivity.this);

        //init adswizz player
        if (Application.getInstance().getAdswizzSDK().isAdswizzEnabled()) {
            Application.getInstance().getAdswizzSDK().setCompanionBannerLayout(getAdswizzContainer());
        }

        // From API 33 an export flag is passed. RECEIVER_EXPORTED lets the broadcast from the
        // system DownloadManager reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate. The views are still reachable through binding until
        // destroyLocalWebView has run.
        super.onDestroy();

        if (snackbar != null) {
            snackbar.dismiss();
        }

        // Watched ids are dropped before unregistering, which pairs with the register in onCreate.
        downloadReceiver.removeAllDownloadIds();
        unregisterReceiver(downloadReceiver);

        Application.getInstance().onMainActivityStopped();

        // Mark the WebViews as paused
        webViewPaused.set(true);

        // Pause the Main WebView
        binding.localWebview.onPause();
        binding.localWebview.pauseTimers();

        // Hide all the Admob Ads on MainActivity Destroy
        if (Application.getInstance().getAdMob().isAppSupportedAdMob()) {
            Application.getInstance().getAdMob().hideAllAdMob();
        }

        JavaScriptDispatcher.clean();

        // Terminate Billing Client
        Application.getInstance().getBillingInterface().terminateBillingClient();

        // storagePaths, uiHandler and binding are set to null after their last use here.
        // destroyLocalWebView has to run before binding is cleared.
        storagePaths = null;
        uiHandler.removeCallbacks(pauseWebViewsRunnable);
        uiHandler = null;
        // destroy local WebView
        destroyLocalWebView();

        // clean objects
        binding = null;
        PlayerBroker.getInstance().clean();
        // Both handlers lose their queued messages before they are set to null, so nothing queued
        // runs against the destroyed activity.
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);
        WebBridgeManager.clean();
        KonsoleCast.getInstance().clean();

        DocumentStoreManager.cleanUp();

        playerHandler = null;
        generalHandler = null;

        syncRunning = false;
        reloadPending = false;

        //Quantyoo app close tracking call.
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(MainActivity.this.getApplicationContext(), "fix:app:close");

        // Playerservice unbinding
        Player.getInstance().unbindActivityService(MainActivity.this);

    }

    @Override
    public void onFileOpenFailed() {

        // The listener can fire after destroy, and then nothing is shown.
        if (isDestroyed())
            return;

        showDownloadFailedSnackbar();
    }

    @Override
    public void onFileOpenSuccess() {

        if (isDestroyed())
            return;

        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * For calling onNewIntent to read the Intent passed to the MainActivity, and especially passed deepLinks.
     *
     * @param tIntent - passed deepLinks
     */
    @Override
    protected void onNewIntent(Intent tIntent) {
        super.onNewIntent(tIntent);
        // Only an intent with an action replaces the current one. handleLaunchIntent reads it in
        // the onResume that follows.
        if (tIntent != null && tIntent.getAction() != null) {
            setIntent(tIntent);
        }
    }

    /**
     * Pauses the WebViews, removes pending handler messages and unregisters the receivers and listeners.
     */
    @Override
    protected void onPause() {
        // JS is told about the pause first. The WebViews then pause at once when finishing,
        // otherwise 2400 ms later. If JavaScriptDispatcher is not ready, they pause on the next
        // loop pass and a reload is queued for resume. Queued player and bridge messages are then
        // dropped.
        super.onPause();
        activeInForeground = false;

        paused = true;

        // Pause the JS processing while the app is paused
        JavaScriptDispatcher.getInstance().onWebViewPause();

        if (isFinishing()) {
            pauseWebViews();
        } else {

            // pause the webviews with 2400ms delay
            uiHandler.removeCallbacks(pauseWebViewsRunnable);
            // isReady reflects message 0, which JsCallsHandler turns into setReady.
            if (JavaScriptDispatcher.getInstance().isReady()) {
                uiHandler.postDelayed(pauseWebViewsRunnable, 2400);
            } else {
                // JavaScriptDispatcher is not ready yet: pause right away and reload the
                // main WebView on resume
                uiHandler.post(pauseWebViewsRunnable);

                reloadPending = true;

            }
        }

        // remove JS handler callbacks
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);

        // unregister receivers, listener
        unregisterReceiver(Application.getConnectionHelper());
        NetworkConnectionHelper.removeListener(MainActivity.this);

        // Every receiver unregistered here was registered in onResume. Unregistering a receiver
        // that is not registered throws IllegalArgumentException, so the two lists have to stay in
        // step.
        unregisterReceiver(downloadCompleteReceiver);

        unregisterReceiver(batteryReceiver);

        KonsoleCast.getInstance().removeKonsoleCastListener();


        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
            }
            ((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStop();
        }

        if (settingsObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }

        Application.getInstance().getBillingInterface().onActivityPause(MainActivity.this);
    }

    @Override
    public void onProductPurchase(@NonNull BillingPurchase purchase) {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchProductPurchaseMessage(purchase);
        }
    }

    @Override
    public void onPurchaseStatus(@NonNull String status) {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchCustomJSCallback(status);
        }
    }

    /***
     * Usual handling of the onRequestPermissionResult.
     * Checks for the Permission requested of the App Module.
     *
     * @param requestCode - Request Code to identify what functionality has User triggered
     * @param permissions - Permission Array to access the User's allowed of denied permissions.
     * @param grantResults - Results allowed or denied for the requested permission list.
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case replays its parked request only once the needed permission is granted. The
        // request method checks the permission again and then proceeds.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Request Permission for the Camera
            case MediaManager.REQUEST_CODE_TAKE_PICTURE:
                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, Manifest.permission.CAMERA) && pendingBundle != null) {
                    requestCameraImage(pendingBundle);
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");
                break;

            // Request Permission for the Reading the Image to be chosen
            case MediaManager.REQUEST_CODE_SELECT_IMAGE:
                String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, permission) && pendingBundle != null) {
                    requestImageGallery(pendingBundle);
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");
                break;

            case MediaManager.REQUEST_CODE_SELECT_MEDIA:

                String[] readMediaPermissions;

                if (Build.VERSION.SDK_INT >= 33)
                    readMediaPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                else
                    readMediaPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

                if (PermissionHelper.getInstance().arePermissionsGranted(MainActivity.this, readMediaPermissions) && pendingBundle != null) {
                    requestMediaGallery(pendingBundle);
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");
                break;

            case MediaManager.REQUEST_CODE_SELECT_VIDEO:
                String videoPermission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;

                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, videoPermission) && pendingBundle != null) {
                    requestVideoGallery(pendingBundle);
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");
                break;

            // Share permission
            case SystemCommands.REQUEST_WRITE_PERMISSION:
                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingShareData != null) {
                        shareImageDataWithPermission(pendingShareData);
                    }
                }
                break;

            // Download permission
            case DownloadCommands.REQUEST_CODE_DOWNLOAD_FILE:
                // The container is cleared after the replay so a later grant does not download the
                // file again.
                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && pendingDownloadContainer != null) {
                    downloadFile(pendingDownloadContainer.getArgs(), pendingDownloadContainer.getDownloadBundle());
                    pendingDownloadContainer = null;
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");
                break;

            // Upload permission
            case MediaManager.REQUEST_CODE_UPLOAD_MEDIA:
                // This case replays pendingBundle without a permission check.
                uploadMedia(pendingBundle);
                break;

            // Request Permission for the Video Recording
            case MediaManager.REQUEST_CODE_RECORD_VIDEO:
                if (PermissionHelper.getInstance().permissionGranted(MainActivity.this, Manifest.permission.CAMERA) && pendingBundle != null) {
                    requestVideoRecording(pendingBundle);
                } else
                    new StringBuilder().append("onActivityResult with requestCode: ").append(requestCode).append(" was called, but pendingBundle was null");

                break;

            // Location permission
            case 1100:
                // Decision table. Enforce and fine granted: replay. Enforce without fine: 493. No
                // enforce with fine or coarse: replay. Neither granted: 492. Example: enforce
                // false with only coarse granted replays the request.
                boolean accessFineLocationGranted = PermissionHelper.getInstance().permissionGranted(MainActivity.this, Application.getInstance().getGeoLocation().getManifestLocationPermissions()[0]);
                boolean accessCoarseLocationGranted = PermissionHelper.getInstance().permissionGranted(MainActivity.this, Application.getInstance().getGeoLocation().getManifestLocationPermissions()[1]);
                boolean enforcePreciseLocation = pendingGeoBundle.getBoolean("enforcepreciselocation");

                if (enforcePreciseLocation && accessFineLocationGranted) {
                    resumePendingGeoLocation();
                } else if (enforcePreciseLocation) {
                    showStatusMessage(493, "precise location permission denied");
                } else if (accessFineLocationGranted || accessCoarseLocationGranted) {
                    resumePendingGeoLocation();
                } else {
                    showStatusMessage(492, "location permission denied");
                }
                break;

            case MediaManager.REQUEST_CODE_SELECT_AUDIO:

                StringBuilder builderAudioUrl = new StringBuilder();
                builderAudioUrl.append("Audio Content URI :: ").append(audioUrl);
                break;
        }
    }

    /**
     * Resumes the WebViews, registers the receivers and listeners and starts the sync if needed.
     */
    @Override
    protected void onResume() {
        // Always execute super class first!
        super.onResume();

        // JS calls are allowed again before the resume message is sent.
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);

        // A pause still pending from onPause is cancelled here.
        uiHandler.removeCallbacks(pauseWebViewsRunnable);

        // Dispatch On App Resume
        JavaScriptDispatcher.getInstance().dispatchOnAppResumeMessage();

        //Register and resume listener for checking network availability
        registerReceiver(Application.getConnectionHelper(), Application.getConnectionIntentFilter());
        NetworkConnectionHelper.addListener(MainActivity.this);

        KonsoleCast.getInstance().setKonsoleCastListener(castListener);

        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
            }

            ((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStart();
        }

        // Flag for the first sync status.
        boolean firstSyncStatus = SettingsHelper.getBoolean(MainActivity.this, Constants.FIRST_SYNC_STATUS, false);

        // check for the network availability
        if (NetworkConnectionHelper.isConnected(MainActivity.this) && !syncRunning) {
            // Check if the first sync has not yet been performed OR a store name changed
            if (!(firstSyncStatus && !dataFilesChanged && !imagesStoreChanged)) {
                // The blocking sync screen appears only when a first sync is needed; otherwise
                // startSync runs in the background.
                syncProgress.setVisibility(View.VISIBLE);
                syncScreen.setVisibility(View.VISIBLE);
            }
            // startSync hides the main WebView. For an app that has already synced,
            // showLocalWebViewAfterSync below shows it again in the same pass, because
            // runOnUiThread runs at once on the UI thread.
            startSync();
        }

        //Since the first sync has been completed, we load the local WebView again
        if (firstSyncStatus && !dataFilesChanged && !imagesStoreChanged)
            runOnUiThread(() -> showLocalWebViewAfterSync());


        // The WebViews are resumed only if something paused them, and reloadPending is consumed
        // only on that path.
        if (webViewPaused.get()) {
            // resume the webviews
            binding.localWebview.resumeTimers();
            binding.localWebview.onResume();
            binding.appBrowser.webAltWebview.resumeTimers();
            binding.appBrowser.webAltWebview.onResume();
            if (reloadPending)
                binding.localWebview.reload();
            reloadPending = false;
        }

        // From here on interceptRequest answers requests again.
        webViewPaused.set(false);

        // Without a running sync the periodic loop restarts 3 s later.
        if (!syncRunning) {

            // Remove any Pending HandlerMessage
            mainHandler.removeCallbacks(syncRunnable);

            // Post a Runnable on a delay of 3 seconds, periodic Sync
            mainHandler.postDelayed(syncRunnable, 3000);
        }


        // Registered before handleLaunchIntent, and unregistered in onPause.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // handle intent after registering the broadcast receivers
        handleLaunchIntent();

        //check for download status changes
        generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_UPDATE_STATUS);


        // registering broadcast receiver to monitor battery and data saver modes
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // ACTION_RESTRICT_BACKGROUND_CHANGED exists only from API 24.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            filter.addAction(android.net.ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        }

        registerReceiver(batteryReceiver, filter);
        // paused is cleared only after the WebViews are resumed and the receivers are registered.
        paused = false;

        Application.getInstance().getBillingInterface().onActivityResume(MainActivity.this);

        // init media player service
        Player.getInstance().setup(MainActivity.this, null, null, 1);

        // fetch the advertising id
        generalHandler.sendEmptyMessageDelayed(Constants.ACTION_FETCH_ADVERTISING_ID, 200);

        // A new observer is made on every resume; onPause unregisters it.
        settingsObserver = new SystemSettingsObserver(this, new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    /**
     * Initializes the document stores, binds the player service and registers the push listeners.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Application.getInstance().onMainActivityStarted();

        SyncManager.getInstance().cancelBgSyncWorker(getApplicationContext());

        // Init the document stores
        DocumentStoreManager.init(getApplicationContext(), generalHandler);
        // bind to service
        Player.getInstance().bindService(MainActivity.this);
        // onStop checks this flag before unbinding.
        serviceBound = true;

        // BreakingPush Controller
        BreakingPush.getInstance().onMainActivityStart();

        // BreakingPush Event Listener
        BreakingPush.getInstance().registerPushListener(pushListener);

        // BreakingPush config change Handler
        BreakingPush.getInstance().registerConfigurationChangeListener(configChangeListener);

        // stop timer for paused webviews
        uiHandler.removeCallbacks(pauseWebViewsRunnable);

        //Quantyoo app onfocus tracking call.
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(MainActivity.this.getApplicationContext(), "fix:app:onfocus");

        Application.getInstance().getAdswizz().onAppEnteredForeground();
    }

    /**
     * Stops the sync, unbinds the player service and unregisters the push listeners.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Application.getInstance().onMainActivityStopped();

        // Removes every mainHandler callback, which ends the periodic syncRunnable chain until
        // onResume restarts it.
        mainHandler.removeCallbacksAndMessages(null);

        removeSyncObservers();

        syncRunning = false;

        // The service is unbound only if it is still bound; the fullscreen video case may have
        // unbound it already.
        if (serviceBound) {
            Player.getInstance().unBindService(MainActivity.this);
            serviceBound = false;
        }

        // removed messages from handler
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        // The repeating position and sleep-timer updates stop here. sendPlayerPositionToWebView
        // and sendPlayerSleepTimerToWebView start them again.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);

        // reset JavaScriptDispatcher
        JavaScriptDispatcher.getInstance().removeHandlerMessages();

        // The foreground sync is cancelled and a background worker is scheduled. onStart and
        // onCreate cancel that worker again.
        DocumentStoreManager.cancelSync();

        // schedule the background sync worker on app stop
        SyncManager.getInstance().scheduleBgSyncWorker(getApplicationContext());

        // Stop BreakingPush Event Listener
        BreakingPush.getInstance().unregisterPushListener(pushListener);

        // Stop BreakingPush Configuration Listener
        BreakingPush.getInstance().unregisterConfigurationChangeListener(configChangeListener);

        //Quantyoo app offfocus tracking call.
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(MainActivity.this.getApplicationContext(), "fix:app:offfocus");

        Application.getInstance().getAdswizz().onAppEnteredBackground();
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (twoFingerDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Removes the state observers of the sync stores
     */
    public void removeSyncObservers() {
        // The null checks cover the time before the first startSync.
        if (fileStore != null)
            fileStore.getState().removeObservers(MainActivity.this);
        if (imageStore != null)
            imageStore.getState().removeObservers(this);
    }

    public void sendPlayerPositionToWebView() {
        // Removing first merges calls that come within 100 ms into one update; after that the
        // handler reposts itself every 10 s.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 100);
    }

    public void sendPlayerSleepTimerToWebView() {
        // Merges calls the same way. While a timer is active, later updates follow every 29.5 s.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 100);
    }

    public void setPendingGeoLocationBundle(Bundle bundle) {
        this.pendingGeoBundle = bundle;
    }


    /**
     * Interface for overriding The showAdMob Ad
     *
     * @param bundle Bundle for showing an AdMob Ad
     */
    public void showAdMob(Bundle bundle) {

        boolean adsAppSupported = Application.getInstance().getAdMob().isAppSupportedAdMob();

        if (adsAppSupported && bundle != null) {
            Application.getInstance().getAdMob().showAdMob(MainActivity.this, bundle, binding.localWebview);
        }
    }

    /**
     * Displays the ALT WebView with the given link and the default settings
     *
     * @param remoteURL - the web page to show in the Alt WebView
     */
    public void showDefaultInAppWebView(String remoteURL) {
        // showClose is not set, so showInAppWebView reads false, hides the close button and makes
        // back presses do nothing while this browser is visible. openLinksExtern is always
        // present, so the home button follows showHome alone.
        Bundle bundle = new Bundle();
        bundle.putString("url", remoteURL);
        bundle.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
        bundle.putBoolean("showRefresh", SystemCommands.APP_BROWSER_DEFAULT_SHOW_REFRESH);
        bundle.putBoolean("showHome", SystemCommands.APP_BROWSER_DEFAULT_SHOW_HOME);
        bundle.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
        bundle.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
        showInAppWebView(bundle);
    }

    /**
     * Displays the ALT WebView
     *
     * @param bundle - Bundle with the respective
     *               showNavi, showRefresh, showHome, url and openLinksExtern...
     */
    public void showInAppWebView(Bundle bundle) {

        // The main WebView is hidden from accessibility while the browser covers it.
        // closeAppBrowser makes it important again.
        binding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        //Navigational WebView Back-Forward Events
        if (bundle.getBoolean("showNavi")) {
            binding.appBrowser.webAltBack.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltForward.setVisibility(View.VISIBLE);

        } else {
            binding.appBrowser.webAltBack.setVisibility(View.GONE);
            binding.appBrowser.webAltForward.setVisibility(View.GONE);
        }

        //Reload WebPage AppBrowser
        if (bundle.getBoolean("showRefresh")) {
            binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltRefresh.setSelected(true);
            binding.appBrowser.webAltRefresh.setOnClickListener(MainActivity.this::reloadAppBrowserWebView);
        } else {
            binding.appBrowser.webAltRefresh.setVisibility(View.GONE);
        }

        //Launch WebBrowser
        if (bundle.getBoolean("showHome") && bundle.containsKey("openLinksExtern")) {

            // The launch button needs showHome and an openLinksExtern key of any value. Tapping it
            // loads the original url again.
            binding.appBrowser.webAltLaunch.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltLaunch.setOnClickListener(view -> loadAppBrowserLaunchUrl(bundle, view));
        } else {
            binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        }

        //Share the AppBrowser WebPage Link
        if (bundle.getBoolean("showShare")) {
            binding.appBrowser.webAltShare.setVisibility(View.VISIBLE);

        } else {
            binding.appBrowser.webAltShare.setVisibility(View.GONE);
        }

        // The close button gets accessibility focus when it is shown.
        if (bundle.getBoolean("showClose")) {
            binding.appBrowser.webAltClose.setVisibility(View.VISIBLE);
            AccessibilityUtils.requestFocus(binding.appBrowser.webAltClose);
            appBrowserCloseable = true;

        } else {

            binding.appBrowser.webAltClose.setVisibility(View.GONE);
            appBrowserCloseable = false;
        }

        // Navigation bar background
        if (!bundle.getBoolean("showRefresh") && !bundle.getBoolean("showHome")) {
            // With neither refresh nor home, the bar hides unless navigation is on. Then the
            // refresh slot is shown unselected and without a click listener, and the launch button
            // is hidden.
            if (!bundle.getBoolean("showNavi")) {
                binding.appBrowser.webAltNavBg.setVisibility(View.GONE);
            } else {
                binding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
                binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
                binding.appBrowser.webAltRefresh.setOnClickListener(null);
                binding.appBrowser.webAltRefresh.setSelected(false);
                binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
            }
        } else {
            binding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
        }
        if (bundle.containsKey("title")) {
            binding.appBrowser.webAltHeaderText.setText(bundle.getString("title"));
        } else {
            binding.appBrowser.webAltHeaderText.setText(R.string.default_app_browser_title);
        }

        // A missing urlChangedCallback gives the client an empty string.
        String urlCallback = bundle.getString("urlChangedCallback", "");

        InAppWebViewClient webViewClient = new InAppWebViewClient();

        //Open Links from WebBrowser directly into the system's WebBrowser
        if (bundle.containsKey("openLinksExtern")) {
            webViewClient.setOpenLinksExtern(bundle.getBoolean("openLinksExtern"));
        }

        webViewClient.setUrlChangedCallback(urlCallback);
        webViewClient.setProgressBar(binding.appBrowser.webAltProgress);
        webViewClient.setHeader(binding.appBrowser.webAltHeaderText);

        if (bundle.containsKey("title")) {
            webViewClient.setAppBrowserTitle(bundle.getString("title"));

        } else {
            webViewClient.setAppBrowserTitle(getString(R.string.default_app_browser_title));
        }

        // The header shows the loading title at first. InAppWebViewClient receives the header view
        // and the title chosen above.
        binding.appBrowser.webAltHeaderText.setText(getString(R.string.default_app_browser_title_loading));
        binding.appBrowser.webAltWebview.setWebViewClient(webViewClient);

        // JS Interface for the AppBrowser callbacks
        binding.appBrowser.webAltWebview.removeJavascriptInterface("KonsoleWebview");

        // The interface is removed before each open, so callbacks from an earlier open do not stay
        // attached.
        if (bundle.containsKey("callback") || bundle.containsKey("appBrowserClosedCallback")) {
            String callback = bundle.getString("callback");
            String closedCallback = bundle.getString("appBrowserClosedCallback");

            binding.appBrowser.webAltWebview.addJavascriptInterface(new AppBrowserJSInterface(MainActivity.this, callback, closedCallback), "KonsoleWebview");

            // The tag list holds two entries, either of which may be null. closeAppBrowserAction
            // skips empty ones.
            List<String> tags = new ArrayList<>();
            tags.add(callback);
            tags.add(closedCallback);

            binding.appBrowser.webAltWebview.setTag(tags);
        } else {
            binding.appBrowser.webAltWebview.setTag(new ArrayList<String>());
        }

        // Usercentrics Module Injection
        binding.appBrowser.webAltWebview.removeJavascriptInterface("ucMobileSdk");

        if (Application.getInstance().getUsercentrics().isEnabled()) {
            binding.appBrowser.webAltWebview.addJavascriptInterface(new UsercentricsJSInterface(Application.getInstance().getUsercentrics()), "ucMobileSdk");
        }

        // customHeader must be a nested Bundle. Its entries travel with this first request only.
        Map<String, String> customHeaderMap = new HashMap<>();
        if (bundle.containsKey("customHeader")) {
            customHeaderMap.putAll(Utils.convertBundleToMap(bundle.getBundle("customHeader")));
        }

        //Cleaning the WebView Cache and setting the AppBrowser visibility as VISIBLE
        binding.appBrowser.getRoot().setVisibility(View.VISIBLE);
        appBrowserShareUrl = bundle.getString("url");

        String userAgent = bundle.getString("useragent");
        if (StringUtils.isNotEmpty(userAgent)) {
            binding.appBrowser.webAltWebview.getSettings().setUserAgentString(userAgent);
        }
        // The cache is cleared before the load. The posted clearHistory runs after the load has
        // been queued and removes history entries from earlier opens.
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();

        binding.appBrowser.webAltWebview.loadUrl(bundle.getString("url"), customHeaderMap);
        binding.appBrowser.webAltProgress.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltWebview.post(new Runnable() {
            @Override
            public void run() {
                binding.appBrowser.webAltWebview.clearHistory();
            }
        });
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    /**
     * Runs on the main looper and handles every player command posted to playerHandler. It always
     * returns true, including for unknown what values.
     */
    class PlayerMessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {

                // Player setup and play
                case Constants.ACTION_PLAYER_PLAY: {

                    Bundle data = message.getData();
                    // withAdswizz asks for the ad SDK on this stream even when it is not enabled
                    // globally.
                    boolean useAdswizzSDK = data.getBoolean("withAdswizz", false);

                    Adswizz sdk = Application.getInstance().getAdswizzSDK();

                    // When the ad SDK is enabled or requested, a playing stream is stopped before
                    // the new one is set up.
                    if (sdk.isAdswizzEnabled() || useAdswizzSDK) {

                        Player player = Player.getInstance();
                        if (player.isPlaying()) {
                            // stop current stream (exoplayer only)
                            player.stopStream();
                        }
                    }


                    /*
                     *  Player Module AdswizzConfig Usecases handling
                     * <-----------------------------------------------------> */
                    Player.AdswizzConfig adswizzConfig;

                    // The ad server from the SDK applies unless adswizzParameter names another.
                    String adServer = sdk.getAdswizzAdServer(MainActivity.this);

                    boolean hasAdswizzStreamingAds = false;
                    String prerollZoneId = "";
                    String prerollCompanionZoneId = "";
                    String companionBannerZoneId = "";

                    // Only the prestream zone ids and an optional adServer are read from the JSON.
                    // hasAdswizzStreamingAds is true only when a prestream zone id is present.
                    if (data.containsKey("adswizzParameter")) {

                        Map<String, Object> adswizzParams = JSONUtils.JSONToMap(data.getString("adswizzParameter"));

                        if (adswizzParams != null && !adswizzParams.isEmpty()) {
                            // only stream ads are supported
                            prerollZoneId = SubCommandInterface.convertToString(adswizzParams.get("prestreamZoneId"));
                            prerollCompanionZoneId = SubCommandInterface.convertToString(adswizzParams.get("prestreamCompanionZoneId"));

                            String adServerParam = SubCommandInterface.convertToString(adswizzParams.get("adServer"));

                            if (StringUtils.isNotEmpty(adServerParam)) {
                                adServer = adServerParam;
                            }
                        }
                        hasAdswizzStreamingAds = StringUtils.isNotEmpty(prerollZoneId);
                        // companionBannerZoneId is still empty at this point, so it always takes
                        // the prestream companion zone id.
                        if (companionBannerZoneId.isBlank()) {
                            // if you need a custom default zone for companion
                            companionBannerZoneId = prerollCompanionZoneId;
                        }
                    }

                    adswizzConfig = new Player.AdswizzConfig(
                            hasAdswizzStreamingAds,
                            useAdswizzSDK,
                            adServer,
                            prerollZoneId,
                            prerollCompanionZoneId,
                            companionBannerZoneId);
                    // <--------------------------------------------------->

                    boolean handleClientAdswizzAd = data.getBoolean("handleAdswizzClientSideInsertion");
                    // The quantyooParameter decoration runs when client-side insertion is on or
                    // not specified at all. An explicit false skips it.
                    boolean clientSideAdsNotSpecified = !data.containsKey("handleAdswizzClientSideInsertion");

                    String urlSource = data.getString("url", null);

                    if ((handleClientAdswizzAd || clientSideAdsNotSpecified) && data.containsKey("quantyooParameter")) {
                        String quantyooTrackingData = data.getString("quantyooParameter", "");
                        if (StringUtils.isNotEmpty(quantyooTrackingData)) {
                            try {
                                JSONObject quantyooJSONData = new JSONObject(quantyooTrackingData);

                                // Only type stream gets a decorated URL. The decorated url
                                // replaces url in data, which is read again below and is also what
                                // the client-side ad request receives.
                                if (StringUtils.equalsIgnoreCase(quantyooJSONData.optString("type", ""), "stream")) {
                                    String decoratedUrl = Application.getInstance().getQuantyooTracker().decorateUrlWithIdentifiers(urlSource);

                                    data.putString("url", decoratedUrl);
                                }
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        }
                    }

                    // Client-side ads take over here: the stream stops, a buffering state goes to
                    // the page, and the ad request gets data and playerHandler. This message does
                    // not start playback.
                    if (handleClientAdswizzAd) {
                        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                            Player.getInstance().stopStream();
                        }

                        // right after Stopping the Player, we send our own Buffering state...
                        Player.getInstance().sendFakeBufferingPlayerStateToWeb();
                        // to prevent any Playing States going to the JS Application in the Meantime

                        if (data.get("adswizzParameter") != null) {
                            Application.getInstance().getAdswizz().requestClientSideAdswizzAd(data, playerHandler, data.getString("adswizzParameter"));
                        } else {
                            Application.getInstance().getAdswizz().requestClientSideAdswizzAd(data, playerHandler, null);
                        }
                        return true;
                    }

                    String url = data.getString("url", null);
                    String downloadID = data.getString("downloadID", null);
                    String playerTag = data.getString("tag", null);
                    // pos defaults to 0. posDTTS defaults to Long.MIN_VALUE + 1 and maxBitrate to
                    // Integer.MIN_VALUE when absent, and these defaults are passed on to
                    // PlayerPlayData as they are.
                    long position = data.getLong("pos", 0);
                    long positionDTTS = data.getLong("posDTTS", -9223372036854775807L);
                    float playbackSpeed = data.getFloat("playbackSpeed", 1f);
                    int maxBitrateKbps = data.getInt("maxBitrate", Integer.MIN_VALUE);
                    boolean startNow = data.getBoolean("startNow", true);

                    List<PlaylistMediaItem> playlist = data.containsKey("playlist") ? (List<PlaylistMediaItem>) data.getSerializable("playlist") : null;

                    Pair<String, String> downloadedFileInfo = null;
                    // A finished download replaces url with its local file path. Unknown or
                    // unfinished ids keep the given url.
                    if (StringUtils.isNotEmpty(downloadID)) {
                        downloadedFileInfo = getDownloadedFileUri(downloadID);

                        if (downloadedFileInfo != null && StringUtils.isNotEmpty(downloadedFileInfo.first)) {
                            url = downloadedFileInfo.first;
                        }
                    }

                    // With no url at all nothing plays, and the message is still reported as
                    // handled.
                    if (StringUtils.isEmpty(url)) {
                        return true;
                    }

                    String metaTitle = data.getString("metaTitle", null);
                    String metaArtist = data.getString("metaArtist", null);
                    String metaCover = data.getString("metaCover", null);
                    String metaUrl = data.getString("metaUrl", null); // optional - just passed to the metadata of the stream

                    // set default from resources if title/artist/url are empty

                    if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(metaUrl)) {
                        // The fallback URL applies only when title, artist and meta URL are all
                        // empty.
                        metaUrl = getString(R.string.metadata_fallback_url);
                    }

                    // playlist is removed before MetaData copies data, so the play bundle kept in
                    // MetaData carries no playlist.
                    data.remove("playlist");
                    Player.MetaData metaData = new Player.MetaData(metaTitle, metaArtist, metaCover, metaUrl, false, new Bundle(data));

                    Player.TrackingData trackingData = new Player.TrackingData();
                    // The tracking title defaults to the stream url and is used for both trackers.
                    String atInternetTrackingTitle = data.getString("trackingTitle", url);
                    String quantyooTrackingParameter = data.getString("quantyooParameter", "");
                    trackingData.setAtinternetTitle(atInternetTrackingTitle);
                    trackingData.setFirebaseTitle(atInternetTrackingTitle);

                    String infonlineCategory = data.getString("trackingIVWCategory");
                    if (StringUtils.isNotEmpty(infonlineCategory)) {
                        trackingData.setIvwCategory(infonlineCategory);
                    }

                    trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(atInternetTrackingTitle, metaTitle, metaArtist, quantyooTrackingParameter, false));

                    String matomoParameter = data.getString("matomoParameter", "");
                    if (StringUtils.isNotEmpty(matomoParameter)) {
                        trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(matomoParameter));
                    }

                    // Before switching, the outgoing stream's position is saved in seconds, e.g.
                    // 754321 ms of 3600000 ms becomes 754.321 of 3600.0. If the current stream has
                    // no url hash, handling stops here and the new stream is not started.
                    if (Player.getInstance().isPlaying() && PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                        String urlHash = Player.getInstance().getCurrentMetadataUrlHash();

                        if (StringUtils.isEmpty(urlHash)) {
                            return true;
                        }

                        long currentPlayerPosition = Player.getInstance().getCurrentPosition();
                        long currentPlayerDuration = Player.getInstance().getDuration();

                        double playerTimeInSeconds = currentPlayerPosition / 1000D;
                        double playerDurationInSeconds = currentPlayerDuration / 1000D;
                        PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), urlHash, playerTimeInSeconds, playerDurationInSeconds);
                    }

                    // Remembering is turned off below for cast play.
                    boolean rememberPlayerState = data.getBoolean("rememberLastPos", false);

                    // Cast Module - if a cast device is connected, play the stream there
                    if (KonsoleCast.getInstance().isConnected()) {

                        // For the cast device, an empty title or artist falls back to string
                        // resources, and a cover is used only when it starts with http. The local
                        // player only gets the metadata, marked isCastPlay so
                        // onCastDeviceDisconnected resumes it locally.
                        String title = !StringUtils.isEmpty(metaTitle) ? metaTitle : getString(R.string.app_name);
                        String subtitle = !StringUtils.isEmpty(metaArtist) ? metaArtist : getString(R.string.cast_default_subtitle);
                        String castImageURL = (!StringUtils.isEmpty(metaCover) && StringUtils.startsWithIgnoreCase(metaCover, "http")) ? metaCover : getString(R.string.cast_default_cover);

                        KonsoleCastMedia castMedia = new KonsoleCastMedia.Builder(url)
                                .setTitle(title)
                                .setSubTitle(subtitle)
                                .setCoverUrl(castImageURL)
                                .setStartPos(position)
                                .setStreamType(-1)
                                .setContentType(KonsoleCastMedia.Builder.ContentType.Audio)
                                .build();

                        KonsoleCast.getInstance().playCastMedia(castMedia);

                        if (metaData.playBundle != null) {
                            metaData.playBundle.putBoolean("isCastPlay", true);
                        }
                        Player.getInstance().updateMetaData(metaData);
                        rememberPlayerState = false;
                    } else {
                        Player.getInstance().setup(MainActivity.this, null, null, 1);
                        Player.PlayerPlayData playerPlayData = new Player.PlayerPlayData(getApplicationContext(), url, null, playerTag, false, metaData, trackingData, adswizzConfig, position, positionDTTS, playbackSpeed, maxBitrateKbps, playlist, startNow);
                        Player.getInstance().playStream(playerPlayData);
                    }

                    // Saved state is keyed by the MD5 of the original URL. For a download, the
                    // original url from its document is used instead of the local path, so local
                    // and streamed plays share one entry.
                    if (rememberPlayerState) {

                        // download case...
                        if (downloadedFileInfo != null) {
                            url = downloadedFileInfo.second;
                        }

                        if (StringUtils.isEmpty(url)) {
                            return true;
                        }

                        // An empty url after the download swap ends the handling without saving
                        // state.
                        String urlHash = Utils.convertUrlToMD5(url);

                        Map data1 = Utils.bundleToMap(data);
                        data1.put("id", urlHash);
                        data1.put("typ", Constants.CURRENT_PLAYER_MEDIA_INFO);
                        data1.put("ts", Utils.getUnixTimestamp());
                        data1.remove("rememberLastPos");

                        // rememberTimeout is renamed to timeout in the saved map, and
                        // rememberLastPos is left out.
                        if (data1.containsKey("rememberTimeout")) {
                            data1.put("timeout", data1.get("rememberTimeout"));
                            data1.remove("rememberTimeout");
                        }

                        metaData.urlHash = urlHash;
                        PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(getApplicationContext(), data1, null);
                    }
                } break;

                // Player stop
                case Constants.ACTION_PLAYER_STOP: {

                    // While a cast device is connected, stop pauses the cast media instead.
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().pause();
                    } else {
                        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                            Player.getInstance().stopStream();
                        }
                    }
                } break;

                // Player pause
                case Constants.ACTION_PLAYER_PAUSE: {

                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().pause();
                    } else {
                        Player.getInstance().pauseStream();
                    }
                } break;

                // Player resume
                case Constants.ACTION_PLAYER_RESUME: {

                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().resume();
                    } else {
                        // Resume sets the player up first when setup has not been done.
                        if (!Player.getInstance().isPlayerSetupDone()) {
                            Player.getInstance().setup(MainActivity.this, null, null, 1);
                        }
                        Player.getInstance().resumeStream(MainActivity.this);
                    }
                } break;

                // Player seek
                case Constants.ACTION_PLAYER_SEEK: {
                    Bundle data = message.getData();
                    int seekToPosition = data.getInt("toTime", -1);
                    int seekToRelativePosition = data.getInt("relative", 0);
                    long unixTimestampMs = data.getLong("toDTTS", -1);
                    // Order of precedence: toDTTS (unix ms, local player only), then toTime in
                    // absolute seconds, then relative seconds. Example: toTime 90 seeks to 90000
                    // ms, and relative -15 moves back 15000 ms. A relative 0 with no other key
                    // does not seek.
                    if (unixTimestampMs > 0) {
                        if (!KonsoleCast.getInstance().isConnected()) {
                            Player.getInstance().seekToUnixTimestampMs(unixTimestampMs);
                            sendPlayerPositionToWebView();
                        }
                    } else if (seekToPosition >= 0) {
                        // A cast session with a current media item receives the seek instead of
                        // the local player.
                        if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
                            KonsoleCast.getInstance().seek(false, seekToPosition * 1000L);
                        } else {
                            Player.getInstance().seekTo(false, seekToPosition * 1000);
                        }
                    } else if (seekToRelativePosition != 0) {
                        if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
                            KonsoleCast.getInstance().seek(true, seekToRelativePosition * 1000L);
                        } else {
                            Player.getInstance().seekTo(true, seekToRelativePosition * 1000);
                        }
                    }
                    // After any seek message the saved position is refreshed: through the service
                    // while playing, otherwise from the player's position and duration in seconds.
                    // A missing url hash skips the save.
                    if (Player.getInstance().isPlaying()) {
                        // update playerState only if were are playing =)
                        PlayerSaveStateHelper.getInstance().forceUpdateCurrentPlayInfoNow(MainActivity.this);
                    } else {
                        String urlHash = Player.getInstance().getCurrentMetadataUrlHash();

                        if (StringUtils.isEmpty(urlHash)) {
                            return true;
                        }

                        long currentPlayerPosition = Player.getInstance().getCurrentPosition();
                        long currentPlayerDuration = Player.getInstance().getDuration();

                        double playerTimeInSeconds = currentPlayerPosition / 1000D;
                        double playerDurationInSeconds = currentPlayerDuration / 1000D;
                        PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), urlHash, playerTimeInSeconds, playerDurationInSeconds);
                    }
                } break;

                // Send player position to the WebView
                case Constants.ACTION_CALL_PLAYER_POS_JS_FUNC: {
                    // Only the local player reports here. Live streams report only when they can
                    // seek and are buffering or ready.
                    if (!KonsoleCast.getInstance().isPlaying()) {
                        Player player = Player.getInstance();
                        int playerState = player.getPlayerState();

                        boolean hasPlayingOrBufferingState =
                                (playerState == androidx.media3.common.Player.STATE_BUFFERING) || (playerState == androidx.media3.common.Player.STATE_READY);

                        boolean isExoLivePlaying = player.isLiveStream() && player.canSeek() && hasPlayingOrBufferingState;

                        if ((player.isPlaying() && !player.isLiveStream()) || isExoLivePlaying) {
                            String playerTag = player.getCurrentMediaInfos() != null ? player.getCurrentMediaInfos().getTag() : "";
                            ExoPlayerService.LiveStreamData liveStreamData = player.getCurrentLiveStreamData();
                            JavaScriptDispatcher.getInstance()
                                    .dispatchPlayerPositionFunction(
                                            player.getCurrentPosition(),
                                            player.getDuration(),
                                            playerTag,
                                            player.getBufferedDuration(),
                                            player.getBufferedPosition(),
                                            player.hasNext(),
                                            player.hasPrevious(),
                                            liveStreamData.currentPositionInUnixTimeMs
                                    );
                        }
                    }
                    // The message reposts itself every 10 s whether or not a position was sent;
                    // onStop removes it.
                    playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 10000);
                } break;

                // Open the fullscreen video player
                case Constants.ACTION_VIDEO_PLAYER_PLAY: {

                    // playlist starts as an empty list and is replaced only by a non-null value,
                    // so the extras block below always runs.
                    List<Map<String, Object>> playlist = new ArrayList<>();

                    Bundle data = message.getData();

                    if (data.getSerializable("playlist") != null) {
                        playlist = (List<Map<String, Object>>) data.getSerializable("playlist");
                    }

                    String url = data.getString("url");
                    String tag = data.getString("tag");

                    // The audio stream stops, the service is unbound and ExoPlayerService is
                    // stopped before FullscreenVideoPlayerActivity opens.
                    if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                        Player.getInstance().stopStream();
                    }

                    Player.getInstance().unBindService(MainActivity.this);
                    serviceBound = false;

                    // stop ExoPlayerService
                    Intent serviceIntent = new Intent(MainActivity.this, ExoPlayerService.class);
                    stopService(serviceIntent);

                    String appTitle = getString(R.string.app_name);

                    Intent intent = new Intent(MainActivity.this, FullscreenVideoPlayerActivity.class);

                    // An empty playlist passes url and tag; a non-empty one passes the playlist
                    // together with url.
                    if (playlist != null) {

                        if (playlist.isEmpty()) {
                            intent.putExtra("streamURL", url);
                            intent.putExtra("tag", tag);

                        } else {
                            intent.putExtra("playlist", (Serializable) playlist);

                            intent.putExtra("streamURL", url);
                        }

                        String videoSubtitle = data.getString("subtitle");
                        intent.putExtra("subtitle", videoSubtitle);

                        String videoTitle = StringUtils.isNotEmpty(data.getString("metaTitle")) ? data.getString("metaTitle") : appTitle;
                        intent.putExtra("title", videoTitle);
                        intent.putExtra("tag", tag);

                        String matomoParameter = data.getString("matomoParameter", "");
                        if (StringUtils.isNotEmpty(matomoParameter)) {
                            intent.putExtra("matomoParameter", matomoParameter);
                        }

                        String trackingTitle = StringUtils.isNotEmpty(data.getString("trackingTitle")) ? data.getString("trackingTitle") : null;
                        intent.putExtra("trackingTitle", trackingTitle);

                        String infonlineCategory = StringUtils.isNotEmpty(data.getString("trackingIVWCategory")) ? data.getString("trackingIVWCategory") : null;
                        intent.putExtra("trackingIVWCategory", infonlineCategory);

                        // The whole message bundle is copied into a one-item list under
                        // playBundle.
                        ArrayList<Bundle> playBundleList = new ArrayList<>();
                        Bundle playBundle = new Bundle(data);
                        playBundleList.add(playBundle);
                        intent.putExtra("playBundle", playBundleList);
                    }

                    startActivity(intent);
                } break;

                // Show the cast dialogs
                case Constants.ACTION_PLAYER_SHOW_CAST_DIALOG: {

                    // A connected session opens the controller dialog; otherwise the connection
                    // dialog appears.
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().showCastControllerDialog(MainActivity.this);
                    } else {
                        KonsoleCast.getInstance().showCastConnectionDialog(MainActivity.this);
                    }
                } break;

                // Add to playlist
                case Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM: {

                    Bundle data = message.getData();
                    List<PlaylistMediaItem> playlist = (List<PlaylistMediaItem>) data.getSerializable("playlist");
                    int position = data.getInt("position");

                    // The player is set up before adding, so adding works even when nothing has
                    // played yet.
                    Player.getInstance().setup(MainActivity.this, null, null, 1);
                    Player.getInstance().addAudioToPlaylist(playlist, position);
                } break;

                // Remove playlist item
                case Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM: {

                    Bundle data = message.getData();
                    int position = data.getInt("position");

                    Player.getInstance().removePlaylistItem(position);
                } break;

                // Clear playlist
                case Constants.ACTION_PLAYER_CLEAR_PLAYLIST: {

                    Player.getInstance().clearPlaylist(MainActivity.this);
                } break;

                // Move playlist item
                case Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM: {

                    Bundle data = message.getData();
                    int itemPosition = data.getInt("itemPosition");
                    int targetPosition = data.getInt("targetPosition");

                    Player.getInstance().movePlaylistItem(itemPosition, targetPosition);
                } break;

                // Next playlist item
                case Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM: {

                    Player.getInstance().playNextPlaylistItem();
                } break;

                // Previous playlist item
                case Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM: {

                    // Previous restarts the current item when more than 5000 ms have played.
                    // Example: at 7 s it seeks to 0, and at 3 s it moves to the previous item.
                    if (Player.getInstance().getCurrentPosition() > 5_000) {
                        Player.getInstance().seekTo(0);
                    } else {
                        Player.getInstance().playPreviousPlaylistItem();
                    }
                } break;

                // Play specific playlist item
                case Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM: {

                    Bundle data = message.getData();

                    int position;

                    // Only an Integer position starts an item; other types are ignored.
                    if (data.get("position") instanceof Integer) {
                        position = data.getInt("position");

                        Player.getInstance().startSpecificPlaylistItem(MainActivity.this, position);

                    }

                } break;

                // Playback speed
                case Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED: {

                    // message.obj must be a Float; any other value throws.
                    float speed = (Float) message.obj;

                    Player.getInstance().setPlaybackSpeed(speed);
                } break;

                // Set the sleep timer
                case Constants.ACTION_PLAYER_SET_SLEEP_TIMER: {

                    // arg1 carries timerSeconds. The page hears about the new timer 100 ms later.
                    int timerSeconds = message.arg1;
                    TimerManager.getInstance().setPlayerTimer(MainActivity.this.getApplicationContext(), timerSeconds);
                    sendPlayerSleepTimerToWebView();

                } break;

                // Remove the sleep timer
                case Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER: {
                    TimerManager.getInstance().removePlayerTimer(MainActivity.this.getApplicationContext());
                    sendPlayerSleepTimerToWebView();

                } break;

                // Send the sleep timer state to the WebView
                case Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC: {
                    // Queued copies are removed so only this chain repeats. Without an active
                    // timer and a state other than ELAPSING, the state is sent with 0 and the
                    // chain stops.
                    playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);
                    //Check for timer state and then fetch for remaining time
                    boolean sleepTimerActive = TimerManager.getInstance().isPlayerTimerActive(MainActivity.this.getApplicationContext());
                    String state = SettingsHelper.getString(MainActivity.this, "player.sleep.timer.state", "NO_TIMER");

                    if (!sleepTimerActive && !StringUtils.equals(state, "ELAPSING")) {

                        JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(state, 0);
                        return true;
                    }
                    // Remaining time is the stored end time minus now, e.g. an end of
                    // 1,000,600,000 and now 1,000,000,000 give 600000 ms.
                    long currentTimeStampMillis = System.currentTimeMillis();
                    long timerTimeStampMillis = TimerManager.getInstance().getTimerFromSharedPrefs(MainActivity.this);
                    long remainingSleepTimerTimeInMS = timerTimeStampMillis - currentTimeStampMillis;
                    JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(state, remainingSleepTimerTimeInMS);
                    // update the webview about every 30 seconds
                    playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 29_500);
                } break;

                // Go live
                case Constants.ACTION_PLAYER_GO_LIVE: {
                    if (Player.getInstance().isLiveStream()) {
                        Player.getInstance().goLive();
                    }
                } break;

                // Max bitrate
                case Constants.ACTION_PLAYER_SET_MAX_BITRATE: {
                    int maxBitrateKbps = message.arg1;
                    Player.getInstance().setMaxBitrate(maxBitrateKbps);
                } break;


            }

            return true;
        }
    }

    /**
     * Handles the messages sent from JS to the native app.
     */
    class MainMessageHandler implements Handler.Callback {

        private void onReviewFlowComplete(Task<Void> task) {
        }

        /**
         * The review flow starts only when the request succeeded. Its completion leads to no
         * further action.
         */
        private void launchReviewFlowIfSuccessful(ReviewManager manager, Task<ReviewInfo> task) {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(task2 -> onReviewFlowComplete(task2));
            } else {
                tag();
                new StringBuilder().append("Problem requesting ReviewInfo: ").append((task.getException() != null && task.getException().getMessage() != null) ? task.getException().getMessage() : "null");
            }
        }

        @Override
        public boolean handleMessage(Message mMessage) {

            // Most commands read the data bundle. Downloads, billing and the privacy second layer
            // read message.obj, which must have the type that the case casts to or checks.
            Bundle bundle = mMessage.getData();

            switch (mMessage.what) {

                case Constants.ACTION_SYSTEM_OPEN_BROWSER:
                    openUrlExternally(bundle);
                    break;

                case Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER:
                    showInAppWebView(bundle);
                    break;

                case Constants.ACTION_SYSTEM_SHARE_SHEET:
                    shareContent(bundle);
                    break;

                case Constants.ACTION_SYSTEM_SHOW_DIALOG:
                    showInfoDialogFromBundle(bundle);
                    break;

                case Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW:
                    openNativeView(bundle);
                    break;

                case Constants.ACTION_SYSTEM_EXIT_APP:
                    // Exit runs the base back handling, bypassing the WebView back logic.
                    superOnBackPressed(bundle);
                    break;

                case Constants.ACTION_SYSTEM_CLOSE_KEYBOARD:
                    Utils.hideSoftInput(MainActivity.this);
                    break;

                // Usercentrics second layer
                case Constants.ACTION_SYSTEM_OPEN_USERCENTRICS: {
                    String tcDataString = "";
                    // A non-empty TC data string reaches the second layer as the view's tag;
                    // otherwise the tag is cleared.
                    if (mMessage.obj instanceof String) {
                        tcDataString = (String) mMessage.obj;
                    }

                    if (StringUtils.isNotEmpty(tcDataString)) {
                        binding.userCentricsView.setTag(tcDataString);
                    } else {
                        binding.userCentricsView.setTag(null);
                    }

                    Application.getInstance().getUsercentrics().showSecondLayer(binding.userCentricsView, MainActivity.this.getApplicationContext());

                }
                break;

                case Constants.ACTION_SYSTEM_CLOSE_INAPP_BROWSER:
                    closeAppBrowser();
                    break;

                // In-app review
                case Constants.ACTION_SYSTEM_OPEN_STORE_REVIEW: {
                    // The review request completes asynchronously, and
                    // launchReviewFlowIfSuccessful runs when it does.
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);

                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> launchReviewFlowIfSuccessful(manager, task));
                }
                break;

                // File downloads
                case Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE:
                    downloadFile((Map) mMessage.obj, bundle);
                    break;

                // is-downloaded and delete requests need no work in this handler.
                case Constants.ACTION_DOWNLOAD_IS_DOWNLOADED:
                case Constants.ACTION_DOWNLOAD_DELETE_FILE:
                    break;

                case Constants.ACTION_DOWNLOAD_UPDATE_STATUS:
                    // Also triggered from onResume on every resume.
                    refreshDownloadStatuses();
                    break;

                case Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES:
                    startFileListDownloadsFromMap((Map) mMessage.obj);
                    break;

                case Constants.ACTION_DOWNLOAD_DOWNLOAD_AND_OPEN_FILE:
                    startDownload(bundle);
                    break;

                // Media
                case Constants.ACTION_MEDIA_SELECT_MEDIA:
                    requestMediaGallery(bundle);
                    break;

                case Constants.ACTION_MEDIA_SELECT_IMAGE:
                    requestImageGallery(bundle);
                    break;

                case Constants.ACTION_MEDIA_SELECT_VIDEO:
                    requestVideoGallery(bundle);
                    break;

                case Constants.ACTION_MEDIA_TAKE_PICTURE:
                    requestCameraImage(bundle);
                    break;

                case Constants.ACTION_MEDIA_TAKE_VIDEO:
                    requestVideoRecording(bundle);
                    break;

                case Constants.ACTION_MEDIA_UPLOAD_MEDIA:
                    uploadMedia(bundle);
                    break;

                case Constants.ACTION_MEDIA_RECORD_AUDIO_START:
                    startAudioRecording(bundle);
                    break;

                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP:
                    resumeAfterAudioRecording(bundle);
                    break;

                case Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY:
                    startAudioRecordedPlayback(bundle);
                    break;

                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK:
                    stopAudioRecordedPlayback();
                    break;

                case Constants.ACTION_FETCH_ADVERTISING_ID:
                    Application.getInstance().getAdexInterface().fetchAndroidAdvertisingId(MainActivity.this);
                    break;

                case Constants.ACTION_RELOAD_WEBVIEW:
                    //Show the reload snackbar on the root layout and reload the WebView.
                    Application.getResourceHelper().getReloadSnackbar(MainActivity.this, rootLayout);
                    reloadLocalWebView();
                    break;

                case Constants.ACTION_ANALYTICS_MATOMO_PAGEVIEW:
                    trackPageView(bundle);
                    break;

                // Billing Module
                case Constants.ACTION_BILLING_GET_AVAILABLE_PRODUCTS:
                    // Billing commands check obj's type and otherwise ignore the message.
                    if (mMessage.obj instanceof List) {
                        Application.getInstance().getBillingInterface().getAvailableBillingProducts(MainActivity.this, (List) mMessage.obj);
                    }
                    break;

                case Constants.ACTION_BILLING_START_PURCHASE_FLOW:
                    // The purchase flow needs the product as a String in obj; the callback comes
                    // from the data bundle and defaults to an empty string.
                    if (mMessage.obj instanceof String) {
                        String callback = mMessage.getData().getString("callback", "");
                        Application.getInstance().getBillingInterface().launchBillingFlow(MainActivity.this, (String) mMessage.obj, callback);
                    }
                    break;

                case Constants.ACTION_BILLING_GET_ACTIVE_PURCHASES:
                    Application.getInstance().getBillingInterface().getActivePurchases(MainActivity.this);
                    break;

                // AdMob
                case Constants.ACTION_SHOW_BANNER:
                    showAdMob(mMessage.getData());
                    break;

                case Constants.ACTION_HIDE_BANNER:
                    hideAdMob(mMessage.getData());
                    break;

                case Constants.ACTION_HIDE_ALL_BANNERS:
                    hideAllAdMob();
                    break;

                case Constants.ACTION_PRINT_FILE:
                    printContent(bundle);
                    break;

                // Geolocation
                case Constants.ACTION_GET_USER_LOCATION:
                    requestNonPeriodicGeoLocation(bundle);
                    break;

                case Constants.ACTION_GET_USER_LOCATION_PERIODICALLY:
                    requestPeriodicGeoLocation(bundle);
                    break;

                // Reached through showStatusMessage, which packs status and message into the data
                // bundle.
                case Constants.ACTION_SEND_ERROR_LOCATION_MESSAGE:
                    sendGeoLocationError(bundle.getInt("status"), bundle.getString("message"));
                    break;

                default:
                    tag();
                    StringBuilder builder = new StringBuilder();
                    builder.append("MISSING MESSAGE TYPE HANDLING: ").append(mMessage.what);
                    break;
            }
            return true;
        }
    }

    /**
     * Callback for the handler JavaScriptDispatcher was initialized with. What 0 marks the
     * dispatcher ready, which onPause checks through isReady, and what 1 loads the String in obj
     * into the main WebView.
     */
    class JsCallsHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {

            StringBuilder builder = new StringBuilder();
            builder.append("JsCallsHandler - JS Function :: (what  = ").append(message.what).append(") ").append((String) message.obj);
            switch (message.what) {

                // JS ready
                case 0:
                    // The ready flag is set only when a dispatcher instance exists.
                    if (JavaScriptDispatcher.getInstance() != null)
                        JavaScriptDispatcher.getInstance().setReady();
                    break;

                // Load the given URL in the main WebView
                case 1:

                    // obj must be a String URL.
                    binding.localWebview.loadUrl((String) message.obj);

                    break;
            }

            return true;
        }
    }

    /**
     * Pages come from ResourceHelper, and each real page gets the shared close listener. The
     * adapter keeps no other state.
     */
    private static class OnBoardingPagerAdapter extends FragmentStatePagerAdapter {


        private final View.OnClickListener clickListener;

        public OnBoardingPagerAdapter(FragmentManager fm, int behavior, View.OnClickListener clickListener) {
            super(fm, behavior);
            this.clickListener = clickListener;
        }

        @Override
        public int getCount() {
            // The count is the array length including null entries, so a null slot still counts as
            // a page.
            return Application.getResourceHelper().getOnBoardingPages().length;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions inside the array with a non-null page return that page. Any other position
            // gets a default page whose background is the notification large icon.
            if (Application.getResourceHelper().getOnBoardingPages().length > position && Application.getResourceHelper().getOnBoardingPages()[position] != null) {

                OnBoardingPage page = Application.getResourceHelper().getOnBoardingPages()[position];
                page.setCloseBtnClickListener(clickListener);
                return page;
            }

            OnBoardingBackgroundImage imageArgs = new OnBoardingBackgroundImage(Application.getResourceHelper().getNotificationLargeIcon());

            return new OnBoardingPage.Builder(imageArgs)
                    .build();
        }
    }

}
