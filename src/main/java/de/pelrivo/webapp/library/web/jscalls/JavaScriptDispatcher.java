/*
 * Routes native events (billing, ads, casting, player, downloads, uploads, location, media picking
 * and more) through one process-wide dispatcher, as Android Messages for the Handler callback
 * given at init. init builds the singleton with a JSCallsHandler on the given Looper. Most
 * dispatch methods check the jsCallsAllowed flag, have a *JSCalls builder create a Message, and
 * pass it to sendOrQueueMessage, which sends it now once the dispatcher is ready or holds it with
 * the handler's enqueue before that. setReady sets the ready flag and flushes what was held, while
 * onWebViewPause and clean drop queued work. Both flags start false, so allowJSFuncCalls(true)
 * must come before any dispatch succeeds.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.webapp.library.interfaces.billing.BillingProduct;
import de.pelrivo.webapp.library.interfaces.billing.BillingPurchase;

import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

import org.json.JSONObject;

public class JavaScriptDispatcher {

    /**
     * Single shared dispatcher; null until init and again after clean, so callers of getInstance
     * must handle null.
     */
    private static JavaScriptDispatcher instance = null;

    /**
     * Decides in sendOrQueueMessage whether a message is posted straight away or held. Only
     * setReady sets it true; init and clean leave it false.
     */
    private boolean ready;
    /**
     * Created in init from the caller's Looper and callback, so messages are handled on that
     * Looper's thread. It is set to null by clean, after which any method touching it needs a new
     * init first.
     */
    private JSCallsHandler handler;

    /**
     * Checked first by the guarded dispatch methods; while false they return false without
     * building a message, so events in that time are dropped, not queued. Starts false and is
     * turned off again by onWebViewPause.
     */
    private boolean jsCallsAllowed;



    /**
     * Private so instances come only from init.
     */
    private JavaScriptDispatcher() {

        super();

        ready = false;
        jsCallsAllowed = false;
    }

    /**
     * Shared tail of the dispatch methods, always called under the caller's lock on this, so the
     * ready check and the send or enqueue cannot interleave with setReady. Returning true only
     * means the message was handed on (posted or held), not that the callback has handled it.
     */
    private boolean sendOrQueueMessage(Message msg) {

        // A null from a message builder is reported as false and nothing is sent or held.
        if(msg == null) return false;

        if(ready) {

            handler.sendMessage(msg);

        } else {

            // Before setReady the message is held by the handler instead of posted, so it waits
            // until setReady flushes it.
            handler.enqueue(msg);
        }

        return true;
    }

    /**
     * Tears down the singleton: removes every posted callback and message (a null token matches
     * all in Handler.removeCallbacksAndMessages), empties the held store, then releases handler
     * and instance. With no instance it does nothing.
     */
    public static void clean() {

        if(instance != null) {

            // Cleared first so the discarded dispatcher no longer reports ready to anyone still
            // holding a reference.
            instance.ready = false;
            instance.handler.removeCallbacksAndMessages(null);
            instance.handler.clearPending();

            instance.handler = null;

            instance = null;
        }
    }

    /**
     * Returns null before init or after clean.
     */
    public static JavaScriptDispatcher getInstance() {

        return instance;
    }

    /**
     * Builds a fresh dispatcher on every call, replacing the current one; the new one is neither
     * ready nor allowed, so allowJSFuncCalls(true) has to follow before dispatches return true.
     */
    public static void init(Looper looper, Handler.Callback callback) {

        instance = new JavaScriptDispatcher();
        instance.handler = new JSCallsHandler(looper, callback);

        instance.ready = false;
    }

    /**
     * Uses the same monitor as the synchronized dispatch methods, so a toggle never lands between
     * a method's flag check and its send.
     */
    public void allowJSFuncCalls(boolean _allow) {

        synchronized (this) {

            instance.jsCallsAllowed = _allow;
        }
    }

    /**
     * Pattern used by the dispatch methods below: return false while calls are off, otherwise
     * build the Message with a new, single-use builder and send or hold it. Only the builder class
     * changes by topic (billing, ads, system, cast, player, device data, location, push, consent).
     */
    public synchronized boolean dispatchActivePurchaseListMessage(List<BillingPurchase> purchasesList) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new BillingJSCalls()).createActivePurchasesMessage(purchasesList));
    }

    public synchronized boolean dispatchAdsBannerLoadFailed(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new AdMobJsCalls()).createBannerLoadFailed(params));
    }

    public synchronized boolean dispatchAdsBannerLoadFailedRequest(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new AdMobJsCalls()).createBannerLoadFailedRequest(params));
    }

    public synchronized boolean dispatchAdsBannerLoadSuccess(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new AdMobJsCalls()).createBannerLoadSuccess(params));
    }

    public synchronized boolean dispatchAvailableBillingProducts(List<BillingProduct> productsList) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new BillingJSCalls()).createAvailableProductsMessage(productsList));
    }

    public synchronized boolean dispatchBatteryAndSaverStatusChangedMessage(Map<String, Object> props) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new SystemJSCalls()).createBatteryStatusMessage(props));
    }

    public synchronized boolean dispatchCastDevicesAvailableMessage(List<DiscoveredDevice> discoveredDevices) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new CastJSCalls()).createDevicesAvailableMessage(discoveredDevices));
    }

    public synchronized boolean dispatchCurrentPlayerItemChangedMessage(Bundle currentItem, boolean hasNext, boolean hasPrev) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerNextItemStartedMessage(currentItem, hasNext, hasPrev));
    }

    /**
     * The script string is handed to the PlayerJSCalls builder exactly as given; this class makes
     * no checks on it.
     */
    public synchronized boolean dispatchCustomJSCallback(String script) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createRawScriptMessage(script));
    }

    public synchronized boolean dispatchCustomRequestResponseDataCallback(String url, String method, int responseCode, String responseBody) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new SystemJSCalls()).createHttpResponseMessage(url, method, responseCode, responseBody));
    }

    public synchronized boolean dispatchDataChangedFunction(String id) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new DeviceDataJSCalls()).createTypDataChangedMessage(id));
    }

    public synchronized boolean dispatchDeeplinkReceived(String deeplink) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDeeplinkReceivedMessage(deeplink));
    }

    public synchronized boolean dispatchDeviceConnectedMessage(KonsoleCastDevice deviceMeta) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new CastJSCalls()).createDeviceConnectedMessage(deviceMeta));
    }

    public synchronized boolean dispatchDeviceDisconnectedMessage(KonsoleCastDevice deviceMeta) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new CastJSCalls()).createDeviceDisconnectedMessage(deviceMeta));
    }

    public synchronized boolean dispatchDialogButtonClicked(String dialogId, int buttonId) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createButtonPressedMessage(dialogId, buttonId));
    }

    public synchronized boolean dispatchDownloadCanceledFunction(String hash, String path) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDownloadCanceledMessage(hash, path));
    }

    public synchronized boolean dispatchDownloadCompleteFunction(String hash, String path) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDownloadCompleteMessage(hash, path));
    }

    public synchronized boolean dispatchDownloadFailedFunction(String hash, String message) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDownloadFailedMessage(hash, message));
    }

    public synchronized boolean dispatchDownloadPausedFunction(String hash, String message, String path) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDownloadPausedMessage(hash, message, path));
    }

    public synchronized boolean dispatchDownloadProgressFunction(String hash, String message, String path) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createDownloadProgressMessage(hash, message, path));
    }

    public synchronized boolean dispatchGeoLocation(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new GeoLocationJsCalls()).createPositionMessage(params));
    }

    public synchronized boolean dispatchGeoLocationError(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new GeoLocationJsCalls()).createErrorMessage(params));
    }

    public synchronized boolean dispatchMediaUploadCanceled(String uploadId, UploadInfo uploadInfo) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createMediaUploadCanceledMessage(uploadId, uploadInfo));
    }

    public synchronized boolean dispatchMediaUploadCompleted(String uploadId, UploadInfo uploadInfo, ServerResponse serverResponse) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createMediaUploadCompletedMessage(uploadId, uploadInfo, serverResponse));
    }

    public synchronized boolean dispatchMediaUploadError(String uploadId, UploadInfo uploadInfo, ServerResponse serverResponse) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createMediaUploadErrorMessage(uploadId, uploadInfo, serverResponse));
    }

    public synchronized boolean dispatchMediaUploadOnProgress(String uploadId, UploadInfo uploadInfo) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createMediaUploadProgressMessage(uploadId, uploadInfo));
    }

    public synchronized boolean dispatchNetworkStatusChanged(String status) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createNetworkStatusChangedMessage(status));
    }

    public synchronized boolean dispatchNotificationMessage(String message, boolean isUser) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createNotificationMessage(message, isUser));
    }

    public synchronized boolean dispatchOnAppBrowserClosed(String id, String script) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createScriptCallMessage(id, script));
    }

    public synchronized boolean dispatchOnAppBrowserUrlChanged(String id, String url) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new SystemJSCalls()).createQuotedStringMessage(id, url));
    }

    public synchronized boolean dispatchOnAppResumeMessage() {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createOnAppResumeMessage());
    }

    public synchronized boolean dispatchOnConfigChangedMessage(Map<String, String> config) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createOnConfigChangedMessage(config));
    }

    public synchronized boolean dispatchOnSyncSuccessfulFunction() {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new DeviceDataJSCalls()).createSyncSuccessfulMessage());
    }

    public synchronized boolean dispatchPlayerConnectedFunction() {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerConnectedMessage());
    }

    public synchronized boolean dispatchPlayerErrorFunction(String message) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerErrorMessage(message));
    }

    public synchronized boolean dispatchPlayerFinishedFunction(String url, String hash) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerFinishedMessage(url, hash));
    }

    public synchronized boolean dispatchPlayerMetaFunction(String message) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerMetaMessage(message));
    }

    /**
     * Short form for plain position updates, forwarding addPosAsString "", addPos 0,
     * originalDuration 0, playerDuration 0 and no invalidTimegaps. For example (5000, 60000,
     * false, false) becomes the full call (5000, 60000, "", 0, 0, false, false, 0, null).
     */
    public synchronized boolean dispatchPlayerPositionFunction(long currentPos, long duration, boolean isBuffering, boolean nativeGestureActive) {

        return dispatchPlayerPositionFunction(currentPos, duration, "", 0, 0, isBuffering, nativeGestureActive, 0, null);
    }

    /**
     * Same as the full form with invalidTimegaps null; calling a synchronized sibling is allowed
     * because Java monitors are reentrant.
     */
    public synchronized boolean dispatchPlayerPositionFunction(long currentPos, long duration, String addPosAsString, long addPos, long originalDuration, boolean isBuffering, boolean nativeGestureActive, long playerDuration) {

        return dispatchPlayerPositionFunction(currentPos, duration, addPosAsString, addPos, originalDuration, isBuffering, nativeGestureActive, playerDuration, null);
    }

    /**
     * Only this overload checks jsCallsAllowed; the two shorter forms rely on reaching it.
     */
    public synchronized boolean dispatchPlayerPositionFunction(long currentPos, long duration, String addPosAsString, long addPos, long originalDuration, boolean isBuffering, boolean nativeGestureActive, long playerDuration, JSONObject invalidTimegaps) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerPositionMessage(currentPos, duration, addPosAsString, addPos, originalDuration, isBuffering, nativeGestureActive, playerDuration, invalidTimegaps));
    }

    public synchronized boolean dispatchPlayerSleepTimerMessage(String mode, long time) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createSleepTimerMessage(mode, time));
    }

    /**
     * Sends the new and previous PlayerState with the position data in one message. The argument
     * order differs from dispatchPlayerPositionFunction (durations come before addPosAsString), so
     * keep both in step when adding fields.
     */
    public synchronized boolean dispatchPlayerStateChangeFunction(PlayerState mode, PlayerState previousMode, long currentPos, long duration, long originalDuration, long playerDuration, String addPosAsString, boolean isBuffering, boolean nativeGestureActive) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createPlayerChangedStateMessage(mode, previousMode, currentPos, duration, originalDuration, playerDuration, addPosAsString, isBuffering, nativeGestureActive));
    }

    public synchronized boolean dispatchProductPurchaseMessage(BillingPurchase purchase) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new BillingJSCalls()).createNewPurchaseMessage(purchase));
    }

    public synchronized boolean dispatchPushPermission(Bundle params) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PushJSCalls()).createPushPermissionMessage(params));
    }

    public synchronized boolean dispatchSelectMediaClicked(String id, ChosenFile mediaFile) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createChosenFileMessage(id, mediaFile));
    }

    public synchronized boolean dispatchSelectMediaClickedCameraX(String id, Uri value) {

        return sendOrQueueMessage((new PlayerJSCalls()).createChosenPictureMessage(id, value));
    }

    public synchronized boolean dispatchSendAdvertisingIdOnAppStart(String value) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createAdvertisingIdMessage(value));
    }

    public synchronized boolean dispatchStopRecordedAudio(String id) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createStopRecordedAudioMessage(id));
    }

    public synchronized boolean dispatchStreamVolumeChanged(double volume) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createStreamVolumeChangedMessage(volume));
    }

    public synchronized boolean dispatchTakePictureClicked(String id, ChosenImage mediaFile) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createChosenImageMessage(id, mediaFile));
    }

    public synchronized boolean dispatchTakePictureClickedCameraX(String id, Uri value) {

        return sendOrQueueMessage((new PlayerJSCalls()).createChosenUriMessage(id, value));
    }

    public synchronized boolean dispatchTakeVideoClicked(String id, ChosenVideo mediaFile) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createChosenVideoMessage(id, mediaFile));
    }

    public synchronized boolean dispatchUsercentricsConsentsCallback(String id, String value) {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new CmpJSCalls()).createCmpCallMessage(id, value));
    }

    /**
     * Reads the flag under the same lock as its writers, so the value seen is the latest one set.
     */
    public boolean isAllowJSFuncCalls() {

        synchronized (this) {

            return jsCallsAllowed;
        }
    }

    /**
     * Locks the same monitor as setReady, so the answer matches the state sendOrQueueMessage would
     * act on.
     */
    public boolean isReady() {

        synchronized (this) {

            return ready;
        }
    }

    /**
     * Returns false when calls are off or no message was built, so a caller can tell the back
     * press was not forwarded.
     */
    public synchronized boolean onBackPressed() {

        if(jsCallsAllowed == false) return false;

        return sendOrQueueMessage((new PlayerJSCalls()).createOnBackPressedMessage());
    }

    /**
     * Turns calls off first so no new dispatch gets through, then drops everything already posted
     * or held; events until the next allowJSFuncCalls(true) are lost. The ready flag is left as it
     * was, so after resuming, messages are posted directly again.
     */
    public void onWebViewPause() {

        synchronized (this) {

            synchronized(this) {

                allowJSFuncCalls(false);
                removeHandlerMessages();
            }
        }
    }

    /**
     * Removes every pending callback and message from the handler, including any queued message 0,
     * and empties the held store. Needs init to have run without a later clean, since handler is
     * null otherwise.
     */
    public void removeHandlerMessages() {

        synchronized (this) {

            handler.removeCallbacksAndMessages(null);
            handler.clearPending();
        }
    }

    /**
     * Default ready request: message 0 is placed at the front of the queue with no delay.
     */
    public void sendSetReadyMessage() {

        synchronized (this) {

            sendSetReadyMessage(false);
        }
    }

    public void setReady() {

        synchronized (this) {

            // Makes repeat calls no-ops, so the held messages are flushed at most once per
            // dispatcher.
            if(ready == true) return;

            ready = true;

            // Drops any message 0 still queued, for example one scheduled 3500 ms ahead by
            // sendSetReadyMessage(true).
            handler.removeMessages(0);

            // Held messages are flushed before the store is cleared; clearing first would lose
            // them. Because dispatch methods share this lock, none can add to the store during the
            // flush.
            handler.flushPending();

            handler.clearPending();
        }
    }

    // message 0 tells the handler that the JS side is ready
    public void sendSetReadyMessage(boolean shortDelay) {

        // Does nothing once ready is true, so calls after readiness post no message.
        synchronized (this) {

            if(ready == false) {

                // With shortDelay, message 0 waits 3500 ms: called at time t, it arrives about t +
                // 3.5 s unless setReady or removeHandlerMessages removes it first. Otherwise it
                // goes to the front so it is handled before messages already on the Looper.
                if(shortDelay == true)
                    handler.sendEmptyMessageDelayed(0, 3500);
                else
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0));
            }
        }
    }
}
