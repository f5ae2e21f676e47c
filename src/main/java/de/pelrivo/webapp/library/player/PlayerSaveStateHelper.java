/*
 * Keeps the playback progress of the media player service saved in a local document store, via one
 * shared instance. Tracking starts when a play info map is set and updateTask is posted on the
 * handler; the task binds to ExoPlayerService, and once the connection callback reposts it, it
 * writes position, length, a completion flag and a timestamp under the map's "id". Each save
 * unbinds the service, so every later run binds again before saving, every 59 seconds, or every 3
 * minutes for live streams. Tracking ends on ended or idle playback, on a pending stop, or when
 * the map is empty.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.query.QueryResult;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlayerSaveStateHelper {

    /**
     * Created lazily by getInstance; the field is not synchronized.
     */
    private static PlayerSaveStateHelper instance;
    /**
     * bindRequested marks a bind that is still waiting for onServiceConnected, so unbinding is
     * still allowed before the connection arrives.
     */
    private boolean serviceConnected = false, bindRequested = false;
    private ExoPlayerService playerService = null;
    /**
     * The no-argument Handler uses the looper of the thread that first calls getInstance, and
     * updateTask and every repost run there.
     */
    private Handler handler = new Handler();
    /**
     * The tracked stream's data; its "id" entry is the key of the document it is saved under, and
     * an empty map stops updateTask.
     */
    private Map playInfo = new HashMap();
    private LocalDocumentStore documentStore = null;
    private boolean updateRunning = false;
    private File storeFile = null;
    private Context context = null;
    /**
     * Set when a stop is requested before the service is bound, so the next task run saves once
     * more and then ends tracking.
     */
    private boolean stopPending = false;
    /**
     * Key of a media entry whose progress is saved once more under its own document; cleared after
     * one use.
     */
    private String recentMediaKey = null;

    private PlayerSaveStateHelper() { }

    /**
     * This function is responsible for deleting the expired player state information.
     */
    public static void deleteExpiredPlayInfoStates(Context context, LocalDocumentStore documentStore) {

        // Finds every player state document by its "typ"; one counts as expired when more seconds
        // than its "timeout" value have passed since its "ts", e.g. ts 1000, timeout 3600, now
        // 5000 gives diff 4000 and it is deleted.
        Map<String, Object> selector = new HashMap<String, Object>();
        selector.put("typ", Constants.CURRENT_PLAYER_MEDIA_INFO);

        // A missing store is opened here, so callers may pass null.
        if(documentStore == null) {
            File file = Utils.getCloudantStoreFile(context);
            documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, file);
        }

        try {

            QueryResult result = documentStore.getDocumentStore().query().find(selector);

            if (result != null && result.size() > 0) {
                for(DocumentRevision docRev : result) {

                    Map<String, Object> body = docRev.getBody().asMap();

                    // Documents whose ts or timeout is not a Double are skipped and kept.
                    if(body.containsKey("timeout") && body.get("ts") instanceof Double
                            && body.get("timeout") instanceof Double) {
                        int unixTimestamp = (int) ((Double) body.get("ts")).doubleValue();
                        int timeOut = (int) ((Double) body.get("timeout")).doubleValue();
                        long diff = Utils.getUnixTimestamp() - unixTimestamp;

                        if(diff > timeOut) {
                            // A failed delete is only logged, so the loop goes on to the other
                            // documents.
                            try {
                                documentStore.getDocumentStore().database().delete(docRev);
                            } catch (ConflictException e) {
                                e.printStackTrace();
                            } catch (DocumentNotFoundException e) {
                                e.printStackTrace();
                            } catch (DocumentStoreException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static PlayerSaveStateHelper getInstance() {
        if(instance == null)
            instance = new PlayerSaveStateHelper();
        return instance;
    }

    private void bindPlayerService(Context context) {
        // Only asks for a bind; playerService is set later in onServiceConnected.
        if (!serviceConnected) {
            Intent serviceIntent = new Intent(context, ExoPlayerService.class);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }
    }

    private boolean isConnected() {
        return serviceConnected;
    }

    private void saveLatestPlayInfoToDB() {
        // Returns early only when both the flag is false and no service is held.
        if(!isConnected() && playerService == null)
            return;

        playInfo.put("ts", Utils.getUnixTimestamp());

        // Stays -1 when the service is paused and has no current media infos.
        long position = -1, length = -1;

        // While playing, progress comes from the player; otherwise from the saved media infos of
        // the current item.
        if(playerService.isPlaying()) {
            position = playerService.getCurrentPosition();
            length = playerService.getDuration();
        } else {
            ExoPlayerService.MediaInfos mediaInfos = playerService.getCurrentMediaInfos();
            if(mediaInfos != null) {
                position = mediaInfos.getPlayProgressPosition();
                length = mediaInfos.getTrackDuration();
            }
        }

        // Treat the track as complete when less than a second is left
        if(length > 0 && position > 0 && length - position <= 1000) {
            playInfo.put("complete", 1);
        } else {
            playInfo.put("complete", 0);
        }

        // Milliseconds become seconds, e.g. position 179500 and length 180000 store pos 179.5 and
        // length 180.0, and since 500 ms are left, complete is 1.
        playInfo.put("pos", position / 1000.0);
        playInfo.put("length", length / 1000.0);

        String docId = (String)playInfo.get("id");
        // The copy drops "id" so it is not written into the body, while playInfo keeps it for
        // later saves.
        Map<String, Object> clone = new HashMap<String, Object>(playInfo);
        clone.remove("id");

        String json = JSONUtils.mapToJSON(clone);

        // A new store is opened for each save and released after it.
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        documentStore.insertData(json, docId);

        // Must run before the unbind below, which sets playerService to null.
        saveRecentPlayedMediaProgress(documentStore, playerService);

        // Unbinding after each save means the next task run binds again first.
        unbindPlayerService(context.getApplicationContext());
        handler.removeCallbacks(updateTask);
        documentStore = null;
    }

    private void saveRecentPlayedMediaProgress(LocalDocumentStore documentStore, ExoPlayerService playerService) {

        // Runs at most once per tracking start, since the key is cleared right after lookup.
        if(StringUtils.isEmpty(recentMediaKey)) {
            return;
        }

        ExoPlayerService.MediaInfos userRecentMediaInfos = playerService.getMediaInfos(recentMediaKey);
        recentMediaKey = null;

        if(userRecentMediaInfos == null || userRecentMediaInfos.getPlayBundle() == null) {
            return;
        }

        Bundle bundle = userRecentMediaInfos.getPlayBundle();

        boolean rememberLastPosition = bundle.getBoolean("rememberLastPos", false);

        if(rememberLastPosition) {

            // The document key is the MD5 of the media URL, so each URL has one progress document.
            String docId = bundle.getString("url", null);
            if(StringUtils.isEmpty(docId))
                return;

            docId = Utils.convertUrlToMD5(docId);
            Map<String, Object> saveInfoMap = Utils.bundleToMap(bundle);
            saveInfoMap.put("typ", Constants.CURRENT_PLAYER_MEDIA_INFO);
            // Stamped one second before the current time.
            saveInfoMap.put("ts", Utils.getUnixTimestamp() - 1);

            long currPosition = userRecentMediaInfos.getPlayProgressPosition();
            long durationTotal = userRecentMediaInfos.getTrackDuration();

            if(durationTotal > 0 && currPosition > 0 && durationTotal - currPosition <= 1000)
                saveInfoMap.put("complete", 1);
            else
                saveInfoMap.put("complete", 0);

            saveInfoMap.put("pos", currPosition / 1000.0);

            saveInfoMap.put("length", durationTotal / 1000.0);


            saveInfoMap.remove("rememberLastPos");

            // Renamed to "timeout", the key that deleteExpiredPlayInfoStates reads.
            if(saveInfoMap.containsKey("rememberTimeout")) {
                saveInfoMap.put("timeout", saveInfoMap.get("rememberTimeout"));
                saveInfoMap.remove("rememberTimeout");
            }

            documentStore.insertData(JSONUtils.mapToJSON(saveInfoMap), docId);
        }
    }

    private void unbindPlayerService(Context context) {
        // Resets all connection state, since the binder is no longer valid after unbinding.
        if (serviceConnected || bindRequested) {
            context.unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
            playerService = null;
        }
    }

    public void forceUpdateCurrentPlayInfoNow(Context context) {

        this.context = context;

        // Does nothing unless tracking is running.
        if(!updateRunning)
            return;

        // Removing first keeps a single queued run, and the waiting delayed one is replaced by an
        // immediate one.
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    public Map<String, Object> getCurrentPlayInfo() {
        // Shallow copy, so callers cannot change the tracked map itself.
        return new HashMap<String, Object>(playInfo);
    }

    public boolean isPlayerStateUpdateRunning() {
        return updateRunning;
    }

    public void startPlayerStateUpdate(Context context, String fragmentName) {

        if(StringUtils.isEmpty(fragmentName))
            return;

        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        // fragmentName is used as a document id; tracking starts only if that document exists and
        // is not empty, with no recent media key.
        Map<String, Object> mediaInfo = documentStore.getDoc(fragmentName);
        documentStore = null;

        if(mediaInfo != null && mediaInfo.size() > 0) {
            updatePlayerStateForThisStream(context, mediaInfo, null);
        }
    }

    public void stopPlayerStateUpdate(Context context) {

        if(!updateRunning)
            return;

        if (serviceConnected && playerService != null) {
            if(isConnected()) {
                updateRunning = false;
                // Saving unbinds the service, and clearing the map makes any queued task run
                // return at once.
                saveLatestPlayInfoToDB();
                playInfo.clear();
            }
        } else {
            // Bind first; the update task finishes the stop once connected
            bindPlayerService(context);
            stopPending = true;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, so only a local bind to
            // ExoPlayerService is expected here.
            ExoPlayerService.LocalBinder localBinder = (ExoPlayerService.LocalBinder) service;
            playerService = localBinder.getService();
            serviceConnected = true;
            bindRequested = false;

            handler.removeCallbacks(updateTask);
            // The task runs 50 ms after connecting, and that run does the actual save.
            handler.postDelayed(updateTask, 50);
            updateRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
            bindRequested = false;
            playerService = null;
        }
    };

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {

            // An empty map ends the cycle without rescheduling.
            if(playInfo.size() <= 0)
                return;

            if(serviceConnected && playerService != null) {
                updateRunning = true;

                // Read before saving, because saving unbinds and sets playerService to null.
                int state = playerService.getPlaybackState();
                boolean isLive = playerService.isLiveStream();

                saveLatestPlayInfoToDB();

                // 4 = ended, 1 = idle
                if(state == androidx.media3.common.Player.STATE_ENDED || state == androidx.media3.common.Player.STATE_IDLE || stopPending) {
                    handler.removeCallbacks(updateTask);
                    updateRunning = false;
                    stopPending = false;
                    playInfo.clear();
                    return;
                }

                if(!isLive)
                    handler.postDelayed(updateTask, 1000L * 59);
                else
                    handler.postDelayed(updateTask, 1000L * 60 * 3);
            }
            else {
                // Not bound: bind and return; onServiceConnected reposts this task once connected.
                bindPlayerService(context.getApplicationContext());
                return;
            }
        }
    };


    public void updatePlayerStateForThisStream(Context context, Map<String, Object> playInfo, String mediaKey) {
        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        // The caller's map object itself is kept, so later clear calls empty it too.
        this.playInfo = playInfo;
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
        updateRunning = true;
        stopPending = false;
        recentMediaKey = mediaKey;
    }

    /**
     * Updates an existing document directly from given seconds without the service; if no document
     * has docId, nothing is written.
     */
    public void updatePlayerStateWithoutServiceConnection(Context context, String docId, double posSeconds, double totalSeconds) {
        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        Map<String, Object> doc = documentStore.getDoc(docId);

        if(doc != null && !doc.isEmpty()) {
            doc.put("ts", Utils.getUnixTimestamp());
            doc.put("pos", posSeconds);
            doc.put("length", totalSeconds);
            documentStore.insertData(JSONUtils.mapToJSON(doc), docId);
            documentStore = null;
        }
    }

}
