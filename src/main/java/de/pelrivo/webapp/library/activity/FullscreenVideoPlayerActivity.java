/*
 * Plays one video stream full screen through the object returned by Player.getInstance(). onCreate
 * copies the launch extras into fields: URL, titles, tracking values, playlist and an optional
 * Bundle. onStart binds the player service and posts a task that retries every 200 ms until the
 * service reports bound; the task then registers this activity as listener and sends a play
 * request carrying the saved position. onPause saves the position, pauses, unregisters, unbinds
 * and cancels any pending retry, so the next onStart passes that position on. The orientation
 * listener and the fullscreen button both request sensor landscape or portrait, and stream
 * completion closes the activity.
 */
package de.pelrivo.webapp.library.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.OrientationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FullscreenVideoPlayerActivity extends AppCompatActivity implements ExoPlayerService.ExoVideoPlayerListener, ExoPlayerService.ExoPlayerListener, OrientationManager.OrientationChangeListener {

    private static final String logTag = "FullscreenVideoPlayerActivity";

    private Player player;
    private PlayerView playerView;
    FrameLayout mainContainer;
    /**
     * Handed to every play request; stays an empty list unless the launch extras carry a
     * "playlist" entry.
     */
    private List playlist = new ArrayList();
    /**
     * Position sent with each play request; reset to 0 in onCreate and refreshed on pause, on
     * stream pause and on stream error.
     */
    private long position;
    private String streamUrl;
    private String title;
    private String subtitle;
    private String trackingTitle;
    private String matomoParameter;
    private String tag;
    /**
     * True only between a successful bind in onStart and the unbind in onPause.
     */
    private boolean serviceBound = false;
    /**
     * Set in onCreate and cleared once the first play request is built, so only the first start
     * after creation sends true and later restarts send false.
     */
    private boolean playStarted = false;
    /**
     * Copy of the first element of the "playBundle" extra, or null when that extra is missing or
     * empty.
     */
    private Bundle playBundle;
    /**
     * Runs the delayed play task and is cleared in onPause, so a retry still waiting cannot start
     * playback after the activity has paused.
     */
    private Handler handler;
    private String trackingIvwCategory;

    @Override
    public void onBackPressed() {

        // Stops the stream before the default back handling; the toolbar navigation icon and the
        // home menu item both route through here as well.
        Player.getInstance().stopStream();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);
        // Must exist before onStart posts the play task and before onPause clears it.
        handler = new Handler();

        OrientationManager orientationManager = OrientationManager.getInstance(this);
        orientationManager.setOrientationChangedListener(this);
        // This activity gets onOrientationChanged calls until onDestroy removes the listener and
        // disables the manager.
        orientationManager.enable();

        playStarted = true;
        position = 0;
        playerView = findViewById(R.id.fullscreen_player_view);
        mainContainer = findViewById(R.id.fullscreen_main_container);

        // The fullscreen button passes true for sensor landscape and false for sensor portrait.
        playerView.setFullscreenButtonClickListener(this::applyFullscreenOrientation);
        // Keeps the action bar in step with the playback controls: shown while they are visible,
        // hidden otherwise.
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (getSupportActionBar() != null) {
                    if (visibility == View.VISIBLE) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            }
        });

        // Only fast-forward and rewind are offered; previous and next stay hidden.
        configureControls();

        Toolbar toolbar = findViewById(R.id.fullscreen_toolbar);
        // The toolbar has to become the support action bar before the action bar calls below and
        // in onStart can affect it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Without extras everything below is skipped, leaving every string field null and the
        // playlist empty.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("playlist") != null) {
                this.playlist = (List) getIntent().getExtras().getSerializable("playlist");
            }
            this.streamUrl = getIntent().getExtras().getString("streamURL");
            // StringUtils.isEmpty is true for both null and "", so either one falls back to the
            // "videoURL" extra, which may itself be null.
            if (StringUtils.isEmpty(this.streamUrl)) {
                this.streamUrl = getIntent().getExtras().getString("videoURL");
            }
            this.title = getIntent().getExtras().getString("title");
            this.subtitle = getIntent().getExtras().getString("subtitle");
            this.trackingTitle = getIntent().getExtras().getString("trackingTitle");
            this.trackingIvwCategory = getIntent().getExtras().getString("trackingIVWCategory");
            this.matomoParameter = getIntent().getExtras().getString("matomoParameter");
            this.tag = getIntent().getExtras().getString("tag");

            // Only the first element is read, and it must be a Bundle for the cast to succeed; a
            // null or empty list leaves playBundle null.
            List playBundle= (List) getIntent().getSerializableExtra("playBundle");
            if (playBundle != null && playBundle.size() > 0){
                this.playBundle = new Bundle((android.os.Bundle) playBundle.get(0));
            }
        }
    }

    private void configureControls() {
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
    }

    private void applyFullscreenOrientation(boolean isFullScreen) {
        Log.d(logTag, "onFullScreenButton Click ::" + isFullScreen);
        // Sensor landscape or portrait fixes the orientation but still lets the device flip
        // between the two directions of that orientation.
        if (isFullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        OrientationManager orientationManager = OrientationManager.getInstance(this);
        // The listener is removed before the manager is disabled, so no orientation callback
        // reaches the destroyed activity.
        orientationManager.setOrientationChangedListener(null);
        orientationManager.disable();
        super.onDestroy();

        // Reset the player unless an audio stream is playing
        if (!Player.getInstance().isStreamTypeAudio()) {
            player.reset();
        }
        // Dropped so the destroyed activity keeps no reference to the player.
        player = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onOrientationChanged(int screenOrientation) {

        Log.d(logTag, "onOrientationChanged :: " + screenOrientation);

        // A value of 2 requests sensor landscape and 1 requests sensor portrait; any other value
        // leaves the requested orientation unchanged.
        if (screenOrientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (screenOrientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read before pausing so the next play request sent from onStart continues from this
        // point.
        position = Player.getInstance().getCurrentPosition();
        Player.getInstance().pauseStream();

        // stop listening
        Player.getInstance().unregisterVideoListener(this);
        Player.getInstance().unregisterPlayerListener(this);

        // Unbinds only when the bindService call in onStart reported success, then clears the flag
        // so a second pause cannot unbind again.
        if (serviceBound) {
            player.unBindService(this);
            serviceBound = false;
        }
        // Cancels a play task still waiting for the service, which would otherwise register
        // listeners and start playback while the activity is paused.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onResume() {
        super.onResume();

        //set fullscreen
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN

        );
        // Keeps the display awake while this window is shown and colours the status bar from the
        // player's colour resource.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.videoplayer_statusbar));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Obtained here rather than in onCreate, so onPause and onDestroy use the instance from
        // the latest start.
        player = Player.getInstance();
        // The result decides whether onPause unbinds.
        serviceBound = player.bindService(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(this.title);
        }

        // Attaches the player to this activity's PlayerView before the play task runs.
        player.setup(this, playerView, null, 2);

        final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                // Each miss reposts this same Runnable 200 ms later, so an unbound service keeps
                // it retrying until onPause removes it from the handler.
                if (!Player.getInstance().isServiceBound()) {
                    Log.w(logTag, "Service not bound, run this again after 200....");
                    handler.postDelayed(this, 200);
                    return;
                }

                // AppCast
                String defaultCastAppName = getString(R.string.app_name);

                // Media Info
                Player.MetaData mediaInfos = new Player.MetaData(title, defaultCastAppName, null, null, true, playBundle);
                // The tracking title fills both title fields; the category is set only when
                // non-empty, so a null or "" extra leaves it unset.
                Player.TrackingData trackingData = new Player.TrackingData();
                trackingData.setAtinternetTitle(trackingTitle);
                trackingData.setFirebaseTitle(trackingTitle);
                if (StringUtils.isNotEmpty(trackingIvwCategory)) {
                    trackingData.setIvwCategory(trackingIvwCategory);
                }
                trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(trackingTitle, title, defaultCastAppName, "", false));
                trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(matomoParameter));

                // Registered only once the service is bound and removed again in onPause, so each
                // start and pause pair registers and unregisters once.
                Player.getInstance().registerVideoListener(FullscreenVideoPlayerActivity.this);
                Player.getInstance().registerPlayerListener(FullscreenVideoPlayerActivity.this);

                // Combines the extras read in onCreate with the saved position and the playStarted
                // flag into a single play request.
                Player.PlayerPlayData playerPlayData = new Player.PlayerPlayData(
                        FullscreenVideoPlayerActivity.this.getApplicationContext(),
                        streamUrl,
                        subtitle,
                        tag, true,
                        mediaInfos,
                        trackingData,
                        new Player.AdswizzConfig(),
                        position,
                        -1L,
                        1.0F,
                        Integer.MIN_VALUE,
                        playlist,
                        playStarted
                );
                playStarted = false;

                Player.getInstance().playStream(playerPlayData);
            }
        };
        // The first attempt runs 10 ms later on the thread whose looper the handler took in
        // onCreate.
        handler.postDelayed(playRunnable, 10);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAudioTrackCreated(AudioTrack audioTrack) {

    }

    @Override
    public void onMetaDataUpdate(String source, String metaData) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onStreamStart() {

    }

    @Override
    public void onStreamStop() {

    }

    @Override
    public void onStreamBuffering() {

    }

    @Override
    public void onStreamPause() {
        // Keeps the position current, so the next play request starts from the paused point.
        position = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onStreamComplete() {
        // Closes the activity at the end of the stream; onPause and onDestroy then release the
        // listeners, the service and the player.
        finish();
    }

    @Override
    public void onStreamError(Exception exception) {
        Log.e(logTag, "onStreamError - error:" + exception.getMessage());
        // Saves the position where the failure happened, so the next start passes it to the play
        // request.
        position = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        Log.d(logTag, "onMediaItemTransition :: " + mediaItem.mediaId);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }
}
