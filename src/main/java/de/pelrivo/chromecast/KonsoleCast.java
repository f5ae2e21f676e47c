/*
 * A single shared instance wraps the Google Cast framework and androidx MediaRouter to find
 * devices that support remote playback, follow the active cast session and control media on it.
 * The static feature flag must be on before init(context) builds the CastContext, MediaRouter and
 * route selector. After that, setKonsoleCastListener attaches route, session and media callbacks,
 * and removeKonsoleCastListener detaches them. Session callbacks, router callbacks, a delayed
 * route refresh and a progress listener all write the shared fields castSession,
 * discoveredDevices, castDeviceConnected, streamPosition and streamDuration, and forward events to
 * one listener. Most playback methods first check for a connected session and a RemoteMediaClient,
 * and return -1 or false, or do nothing, when either is missing.
 */
package de.pelrivo.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.chromecast.utils.CastPlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KonsoleCast
{

	/**
	 * init reads this flag, so it has to be set before init; isConnected and the guarded public
	 * methods also read it on every call.
	 */
	public static void enableCastFeature(boolean enable)
	{
		castFeatureEnabled = enable;
	}


	/**
	 * With the default of false, init only marks the instance uninitialized.
	 */
	private static boolean castFeatureEnabled = false;
	private static final KonsoleCast sharedInstance = new KonsoleCast();

	private CastContext castContext;
	/**
	 * Keyed by DiscoveredDevice.deviceId, so a route reported again replaces its entry instead of
	 * adding a duplicate. init replaces this map with a new one, dropping any earlier entries.
	 */
	private Map discoveredDevices = new HashMap<String, DiscoveredDevice>();
	/**
	 * Created in init with the no-argument Handler constructor, so it is bound to the Looper of
	 * the thread that calls init; registerRouteCallback posts the refresh task on it.
	 */
	private Handler handler;
	private boolean initialized = false;
	/**
	 * Only one listener at a time; while it is null, every event is dropped.
	 */
	private KonsoleCastListener listener;
	private MediaRouter mediaRouter;
	private MediaRouteSelector routeSelector;

	private CastSession castSession;
	/**
	 * Cached flag: set true on session start or resume, or when the refresh task finds a connected
	 * session, and set false on end, suspend or a failed start or resume. isConnected asks the
	 * session directly instead.
	 */
	private boolean castDeviceConnected = false;
	/**
	 * -1 means unknown. The progress listener updates both fields, onSessionEnding captures the
	 * last position, and both are reset after a disconnect is reported.
	 */
	private long streamPosition = -1L;
	private long streamDuration = -1L;

	/**
	 * onSessionStarted and onSessionResumed store the session they are given; every other callback
	 * except onSessionStarting re-reads the current session from the session manager, which may be
	 * null once the session has gone.
	 */
	private final SessionManagerListener sessionListener = new SessionManagerListener()
	{
		public void onSessionEnded(Session session, int error)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			if (listener != null)
			{
				// Reports PAUSED with PLAYING as the previous state, using the last cached
				// duration and position, before reporting the disconnect. This lets the listener
				// show where playback stopped; unlike a suspend, the duration is kept afterwards.
				listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(),
						CastPlayerState.PLAYING.ordinal(), streamDuration, streamPosition);
				listener.onCastDeviceDisconnected(new KonsoleCastDevice(((CastSession) session).getCastDevice()), streamPosition);
			}

			streamPosition = -1L;
			castDeviceConnected = false;
		}

		public void onSessionEnding(Session session)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			RemoteMediaClient client = ((CastSession) session).getRemoteMediaClient();

			// This position, read while the session is still ending, is what onSessionEnded later
			// reports with the disconnect.
			if (client != null)
				streamPosition = client.getApproximateStreamPosition();

			// The connecting, disconnecting and connection-error events always pass null instead
			// of a device.
			if (listener != null) listener.onCastDeviceDisconnecting(null);
		}

		public void onSessionResumeFailed(Session session, int error)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			if (listener != null) listener.onCastDeviceConnectionError(null);

			castDeviceConnected = false;
		}

		public void onSessionResumed(Session session, boolean wasSuspended)
		{
			castSession = (CastSession) session;

			if (listener != null)
				listener.onCastDeviceConnected(new KonsoleCastDevice((castSession).getCastDevice()));

			castDeviceConnected = true;
		}

		public void onSessionResuming(Session session, String sessionId)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			if (listener != null) listener.onCastDeviceConnecting(null);
		}

		public void onSessionStartFailed(Session session, int error)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			if (listener != null) listener.onCastDeviceConnectionError(null);

			castDeviceConnected = false;
		}

		public void onSessionStarted(Session session, String sessionId)
		{
			castSession = (CastSession) session;

			if (listener != null)
				listener.onCastDeviceConnected(new KonsoleCastDevice((castSession).getCastDevice()));

			castDeviceConnected = true;
		}

		public void onSessionStarting(Session session)
		{
			// Unlike the other callbacks, this one leaves castSession unchanged.
			if (listener != null) listener.onCastDeviceConnecting(null);
		}

		public void onSessionSuspended(Session session, int reason)
		{
			castSession = (CastSession) castContext.getSessionManager().getCurrentCastSession();

			if (listener != null)
			{
				// Same report as onSessionEnded, but streamDuration is also reset below.
				listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(),
						CastPlayerState.PLAYING.ordinal(), streamDuration, streamPosition);
				listener.onCastDeviceDisconnected(new KonsoleCastDevice(((CastSession) session).getCastDevice()), streamPosition);
			}

			streamPosition = -1L;
			streamDuration = -1L;
			castDeviceConnected = false;
		}
	};

	// Callback for system events of the currently playing media
	private final RemoteMediaClient.Callback remoteMediaCallback = new RemoteMediaClient.Callback()
	{
		@Override
		public void onMetadataUpdated()
		{
			// Metadata updates are not forwarded to the listener.
			super.onMetadataUpdated();
		}

		@Override
		public void onStatusUpdated()
		{
			super.onStatusUpdated();
			// Each status change from the receiver is mapped and forwarded through
			// playerStateChangeUpdate.
			playerStateChangeUpdate();
		}
	};

	/**
	 * Routes without the remote playback category are ignored. Every add, change or remove of a
	 * tracked route sends the listener the full current device list.
	 */
	private final MediaRouter.Callback routerCallback = new MediaRouter.Callback()
	{

		@Override
		public void onRouteAdded(@NonNull MediaRouter router, RouteInfo route)
		{
			super.onRouteAdded(router, route);

			if (!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
				return;

			DiscoveredDevice d = new DiscoveredDevice(route);
			// put overwrites the entry with the same id, so onRouteChanged replaces the earlier
			// snapshot of that device.
			discoveredDevices.put(d.deviceId, d);

			if (listener != null)
				listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
		}

		@Override
		public void onRouteChanged(@NonNull MediaRouter router, RouteInfo route)
		{
			super.onRouteChanged(router, route);

			if (!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
				return;

			DiscoveredDevice d = new DiscoveredDevice(route);
			discoveredDevices.put(d.deviceId, d);

			if (listener != null)
				listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
		}

		@Override
		public void onRouteRemoved(@NonNull MediaRouter router, RouteInfo route)
		{
			super.onRouteRemoved(router, route);

			if (!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
				return;

			// A DiscoveredDevice is built here only to get the same deviceId key that was used
			// when the route was added.
			DiscoveredDevice d = new DiscoveredDevice(route);
			discoveredDevices.remove(d.deviceId);

			if (listener != null)
				listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
		}
	};


	// Cast Progress Listener
	RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener()
	{
		@Override
		public void onProgressUpdated(long progressMs, long durationMs)
		{
			// These cached values are what the session end and suspend callbacks report.
			streamPosition = progressMs;
			streamDuration = durationMs;

			if (listener != null) listener.onStreamProgressUpdate(progressMs, durationMs);
		}
	};

	/**
	 * Runs once, 1300 ms after each registerRouteCallback. It rebuilds the device map from every
	 * route the router knows, reports the connection state and device list, pushes the player
	 * state and re-attaches the progress listener when playing. If the router is null or lists no
	 * routes, it returns and leaves the map as it is.
	 */
	private final Runnable routeRefreshTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (mediaRouter == null)
				return;

			List<RouteInfo> routes = mediaRouter.getRoutes();

			if (routes == null || routes.size() <= 0)
				return;

			// The map is cleared before refilling, so routes that disappeared without a removal
			// callback drop out.
			discoveredDevices.clear();

			for (RouteInfo routeInfo : routes)
			{
				if (!routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
					continue;

				DiscoveredDevice d = new DiscoveredDevice(routeInfo);
				discoveredDevices.put(d.deviceId, d);
			}

			castSession = castContext.getSessionManager().getCurrentCastSession();

			// Discover active cast device
			if (castSession != null && castSession.isConnected())
			{
				if (listener != null)
					listener.onCastDeviceConnected(new KonsoleCastDevice(castSession.getCastDevice()));

				castDeviceConnected = true;
			}
			else
			{
				// With no connected session, a disconnect is reported with an empty device and
				// position -1, even if no device was connected before.
				if (listener != null)
					listener.onCastDeviceDisconnected(new KonsoleCastDevice(), -1L);
			}

			if (listener != null)
				listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));

			playerStateChangeUpdate();

			if (castSession != null && isPlaying())
			{
				RemoteMediaClient client = castSession.getRemoteMediaClient();
				if (client != null)
				{
					// Removing first keeps repeated refreshes from adding the listener twice; the
					// interval is 10000 ms.
					client.removeProgressListener(progressListener);
					client.addProgressListener(progressListener, 10000L);
				}
			}
		}
	};

	public static KonsoleCast getInstance()
	{
		return sharedInstance;
	}

	KonsoleCast()
	{
	}

	private void addSessionListener()
	{
		// Does nothing before init has set castContext.
		if (castContext == null) return;

		castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
	}

	/**
	 * Returns true only with a connected session, a current item and a stream duration above zero.
	 * A duration of zero or less counts as not seekable, which is exactly the case isLiveStream
	 * reports as true. The feature flag is not checked.
	 */
	public boolean canSeek()
	{
		boolean result = false;
		if (castSession != null && castSession.isConnected())
		{
			RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
			if (remoteMediaClient == null) return false;

			if (remoteMediaClient.getCurrentItem() == null) return false;

			result = remoteMediaClient.getStreamDuration() > 0;
		}

		return result;
	}

	/**
	 * Clears references and marks the instance uninitialized; the handler and listener are kept.
	 * removeKonsoleCastListener returns early once initialized is false, so it detaches callbacks
	 * only if it runs before this method.
	 */
	public void clean()
	{
		initialized = false;
		discoveredDevices.clear();
		mediaRouter = null;
		routeSelector = null;
		castSession = null;
		castContext = null;
	}

	public long getCurrentPosition()
	{
		// Returns -1 when not connected or when there is no client; otherwise the client's
		// estimate in milliseconds.
		if (!isConnected()) return -1L;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return -1L;

		return remoteMediaClient.getApproximateStreamPosition();
	}

	public long getDuration()
	{
		if (!isConnected()) return -1L;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return -1L;

		return remoteMediaClient.getStreamDuration();
	}

	public boolean hasCurrentMediaItem()
	{
		// Locks the instance; isConnected takes the same lock again, which is allowed because Java
		// monitors are reentrant.
		synchronized (this)
		{
			if (!isConnected()) return false;

			RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
			if (remoteMediaClient == null) return false;

			return remoteMediaClient.getCurrentItem() != null;
		}
	}

	/**
	 * With the feature disabled, only initialized is set to false. Otherwise the shared
	 * CastContext, any session that already exists and the MediaRouter are taken from the given
	 * context.
	 */
	public void init(Context context)
	{
		if (isCastFeatureEnabled())
		{
			discoveredDevices = new HashMap();
			handler = new Handler();
			castContext = CastContext.getSharedInstance(context);

			// Get current cast session
			castSession = castContext.getSessionManager().getCurrentCastSession();

			mediaRouter = MediaRouter.getInstance(context);

			// Limits discovery to remote playback routes; registerRouteCallback uses this
			// selector.
			routeSelector = new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();

			initialized = true;
		}
		else
		{
			initialized = false;
		}
	}

	public boolean isCastDeviceConnected()
	{
		synchronized (this)
		{
			// Returns the cached flag from the callbacks, so it can differ from isConnected for a
			// while.
			if (!initialized) return false;
			return castDeviceConnected;
		}
	}


	public boolean isCastFeatureEnabled()
	{
		return castFeatureEnabled;
	}

	public boolean isConnected()
	{
		synchronized (this)
		{
			if (!castFeatureEnabled) return false;
			if (!initialized) return false;
			if (castSession == null || !castSession.isConnected()) return false;

			return true;
		}
	}


	public boolean isInitialized()
	{
		return initialized;
	}

	public boolean isLiveStream()
	{
		if (!isConnected()) return false;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return false;

		if (remoteMediaClient.getCurrentItem() == null) return false;

		// True only when an item is loaded and its duration is zero or less; with no item, the
		// result is false.
		return remoteMediaClient.getStreamDuration() <= 0;
	}

	public boolean isPlaying()
	{
		if (!isConnected()) return false;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return false;

		return remoteMediaClient.isPlaying();
	}

	public void pause()
	{
		if (!castFeatureEnabled || !initialized) return;
		if (castSession == null || !castSession.isConnected()) return;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient != null) remoteMediaClient.pause();
	}

	/**
	 * Returns true as soon as the load request is sent and does not wait for its result. The media
	 * callback is re-registered first, so status updates for the new item reach the listener.
	 */
	public boolean playCastMedia(KonsoleCastMedia media)
	{
		if (!castFeatureEnabled || !initialized) return false;
		if (castSession == null || !castSession.isConnected()) return false;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return false;

		registerMediaCallback();

		MediaMetadata mediaMetadata = new MediaMetadata();
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
		mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getSubTitle());

		// A missing or blank cover URL adds no image; for example "  " trims to length 0 and is
		// skipped.
		if (media.getCoverUrl() != null && media.getCoverUrl().trim().length() > 0)
			mediaMetadata.addImage(new WebImage(Uri.parse(media.getCoverUrl())));

		MediaInfo mediaInfo = new MediaInfo.Builder(media.getContentUrl())
				.setStreamType(media.getStreamType())
				.setContentType(media.getContentType())
				.setMetadata(mediaMetadata).build();

		MediaLoadRequestData.Builder requestBuilder = new MediaLoadRequestData.Builder()
				.setMediaInfo(mediaInfo)
				.setAutoplay(true);

		// A start position of 0 or less leaves the current time unset, so the receiver uses its
		// own default.
		if (media.getStartPos() > 0) requestBuilder.setCurrentTime(media.getStartPos());

		remoteMediaClient.load(requestBuilder.build());
		// Remove-then-add keeps a single progress listener, updated every 10000 ms.
		remoteMediaClient.removeProgressListener(progressListener);
		remoteMediaClient.addProgressListener(progressListener, 10000);
		return true;
	}

	/**
	 * LOADING and BUFFERING both map to BUFFERING, and an SDK value not listed stays UNKNOWN. The
	 * previous state is always reported as UNKNOWN. States travel as enum ordinals, so reordering
	 * CastPlayerState changes the numbers the listener receives.
	 */
	public void playerStateChangeUpdate()
	{
		if (!isConnected()) return;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return;

		// Notify Konsole Player State has been changed
		int newState = CastPlayerState.UNKNOWN.ordinal();

		// Convert Google Cast SDK player type to Konsole player type
		switch (remoteMediaClient.getPlayerState())
		{
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				newState = CastPlayerState.UNKNOWN.ordinal();
				break;

			case MediaStatus.PLAYER_STATE_IDLE:
				newState = CastPlayerState.IDLE.ordinal();
				break;

			case MediaStatus.PLAYER_STATE_PLAYING:
				newState = CastPlayerState.PLAYING.ordinal();
				break;

			case MediaStatus.PLAYER_STATE_PAUSED:
				newState = CastPlayerState.PAUSED.ordinal();
				break;

			case MediaStatus.PLAYER_STATE_LOADING:
			case MediaStatus.PLAYER_STATE_BUFFERING:
				newState = CastPlayerState.BUFFERING.ordinal();
				break;
		}

		if (listener != null)
			listener.onPlayerStateChanged(newState, CastPlayerState.UNKNOWN.ordinal(),
					remoteMediaClient.getStreamDuration(), remoteMediaClient.getApproximateStreamPosition());
	}

	public void removeKonsoleCastListener()
	{
		// Ignored when the feature is disabled or the instance is not initialized, which also
		// covers the case after clean().
		if (!castFeatureEnabled || !initialized) return;

		listener = null;

		removeRouteCallback();
		removeSessionListener();
		unregisterMediaCallback();
	}

	private void removeRouteCallback()
	{
		if (mediaRouter != null) mediaRouter.removeCallback(routerCallback);
	}

	private void removeSessionListener()
	{
		if (castContext == null) return;

		castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
	}

	private void registerMediaCallback()
	{
		// Unregistering first keeps one registration, even if this runs from several methods on
		// the same client.
		if (castSession != null && castSession.getRemoteMediaClient() != null)
		{
			castSession.getRemoteMediaClient().unregisterCallback(remoteMediaCallback);
			castSession.getRemoteMediaClient().registerCallback(remoteMediaCallback);
		}
	}

	/**
	 * Drops any earlier registration, then adds the callback with active discovery for the remote
	 * playback selector. The result of getRoutes is discarded. Each call posts another refresh
	 * run, and earlier posted runs are not cancelled.
	 */
	private void registerRouteCallback()
	{
		if (mediaRouter == null)
			return;

		mediaRouter.removeCallback(routerCallback);
		mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		mediaRouter.getRoutes();

		// Refresh non interactive route data
		handler.postDelayed(routeRefreshTask, 1300L);
	}

	public boolean resume()
	{
		if (!castFeatureEnabled || !initialized) return false;
		if (castSession == null || !castSession.isConnected()) return false;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return false;

		// Play is only sent when an item is loaded; otherwise the method returns false and nothing
		// is registered.
		if (remoteMediaClient.getCurrentItem() == null) return false;

		registerMediaCallback();
		remoteMediaClient.play();
		remoteMediaClient.removeProgressListener(progressListener);
		remoteMediaClient.addProgressListener(progressListener, 10000);

		return true;
	}

	/**
	 * For a relative seek, the target is the current position plus the offset. When the duration
	 * is known, the target is capped at it; for example, at 50000 of 60000 ms, +20000 gives
	 * min(70000, 60000) = 60000. No lower bound is applied. The resume state stays unchanged, so
	 * play or pause is kept. Neither the feature flag nor initialized is checked.
	 */
	public boolean seek(boolean isRelative, long targetPos)
	{
		if (castSession == null || !castSession.isConnected()) return false;

		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null) return false;

		if (remoteMediaClient.getCurrentItem() == null) return false;

		if (remoteMediaClient.getStreamDuration() > 0)
			targetPos = Math.min(isRelative ? remoteMediaClient.getApproximateStreamPosition() + targetPos : targetPos, remoteMediaClient.getStreamDuration());
		else
			targetPos = isRelative ? remoteMediaClient.getApproximateStreamPosition() + targetPos: targetPos;

		remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(targetPos)
				.setResumeState(RemoteMediaClient.RESUME_STATE_UNCHANGED).build());

		return  true;
	}

	/**
	 * Takes effect only after init with the feature enabled, and replaces any earlier listener.
	 * The route callback schedules a refresh, and the media callback is tied to the session that
	 * is current right now.
	 */
	public void setKonsoleCastListener(KonsoleCastListener l)
	{
		if (!castFeatureEnabled || !initialized) return;

		listener = l;

		registerRouteCallback();
		addSessionListener();
		registerMediaCallback();
	}

	public void showCastConnectionDialog(Context context)
	{
		if (!castFeatureEnabled || !initialized) return;

		// This selector is built the same way as routeSelector, with only the remote playback
		// category.
		MediaRouteSelector selector = new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();

		MediaRouteChooserDialog d = new MediaRouteChooserDialog(context);
		d.setRouteSelector(selector);
		d.show();
	}

	public void showCastControllerDialog(Context context)
	{
		if (!castFeatureEnabled || !initialized) return;

		new MediaRouteControllerDialog(context).show();
	}

	public void startIntentSession(Intent intent)
	{
		// Does nothing before init or when the intent is null.
		if (castContext == null || intent == null) return;
		castContext.getSessionManager().startSession(intent);
	}

	public void stop()
	{
		// Only needs a connected session; the feature flag and initialized are not checked.
		if (castSession != null && castSession.isConnected())
		{
			RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
			if (remoteMediaClient != null) remoteMediaClient.stop();
		}
	}

	private void unregisterMediaCallback()
	{
		if (castSession != null && castSession.getRemoteMediaClient() != null)
			castSession.getRemoteMediaClient().unregisterCallback(remoteMediaCallback);
	}

	public void updateCurrentMediaItemMetadata(String title, String subtitle, String coverUrl)
	{
		// Not implemented.
	}
}
