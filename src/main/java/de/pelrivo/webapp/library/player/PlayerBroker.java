/*
 * Lets any thread read player data by running the read on the main thread and waiting for it. Each
 * public getter builds a PlayerRequest with a one-count latch, posts it to the executor set by
 * init, waits up to 900 ms and returns the map the request filled, or a value derived from it.
 * Every getter takes syncLock, so only one request is in flight at a time. Before init or after
 * clean, getters return an empty map at once, which the scalar getters turn into 0.0 or -1.
 */
package de.pelrivo.webapp.library.player;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PlayerBroker {
	private final String tag = "PlayerBroker";

	public static PlayerBroker getInstance() {
		return INSTANCE;
	}

	private Executor executor = null;
	private static final PlayerBroker INSTANCE = new PlayerBroker();
	private final String syncLock = "Player-Broker-SYNC";

	enum RequestType {
		TYP_GET_POSITION,
		TYP_GET_DURATION,
		TYP_GET_IS_PLAYING,
		TYP_GET_BUFFERED_POS,
		TYP_CAN_SEEK,
		TYP_GET_STATUS,
		TYP_GET_STATE,
		TYP_GET_PLAYBACK_SPEED,
		TYP_GET_PLAYLIST_SIZE,
		TYP_GET_CURRENT_PLAYLIST_ITEM,
		TYP_GET_PLAYLIST_ITEMS,
		TYP_GET_PLAYLIST_ITEM_AT;
	}

	private PlayerBroker() {
	}

	/**
	 * The map holds canSeek as 1 or 0 and length in seconds.
	 */
	synchronized public Map<String, Object> canSeek() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_CAN_SEEK);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public void clean() {
		synchronized (syncLock) {
			executor = null;
		}
	}

	synchronized public Map<String, Object> getBufferedPosition() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_BUFFERED_POS);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public Map<String, Object> getCurrentPlaylistItem() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_CURRENT_PLAYLIST_ITEM);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public double getCurrentPositionInSeconds() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_POSITION);
			executeAndAwait(request, latch);
			Map<String, Object> res = request.getData();

			// An empty map means no executor, a timeout or a player call that threw, and all of
			// these fall back to 0.0.
			if (res.isEmpty() || !res.containsKey("position")) {
				return 0.0;
			}

			return (res.get("position") != null) ? ((double) res.get("position")) : 0.0;
		}
	}

	synchronized public Map<String, Object> getPlaybackSpeed() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_PLAYBACK_SPEED);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public Map<String, Object> getPlayerDuration() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_DURATION);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	/**
	 * isPlaying is stored as the String true or false, and it is true while buffering as well.
	 */
	synchronized public Map<String, Object> getPlayerIsPlaying() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_IS_PLAYING);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public Map<String, Object> getPlayerPlaylist() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_PLAYLIST_ITEMS);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public Map<String, Object> getPlayerPosition() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_POSITION);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	/**
	 * An index with no item leaves the map empty. When an item is found, the index is echoed back
	 * as position.
	 */
	synchronized public Map<String, Object> getPlaylistItemAt(int index) {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_PLAYLIST_ITEM_AT, index);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	synchronized public int getPlaylistSize() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_PLAYLIST_SIZE);
			executeAndAwait(request, latch);
			Map<String, Object> res = request.getData();

			// -1 tells the caller that the size could not be read, which keeps it apart from an
			// empty playlist of 0.
			if (res.isEmpty() || !res.containsKey("size")) {
				return -1;
			}
			return (int) res.get("size");
		}
	}

	/**
	 * Unlike most getters this one locks only syncLock, not the broker instance, yet it still runs
	 * one at a time with the others.
	 */
	public Map<String, Object> getState() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_STATE);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	public Map<String, Object> getStatus() {
		synchronized (syncLock) {
			CountDownLatch latch = new CountDownLatch(1);
			PlayerRequest request = new PlayerRequest(latch, RequestType.TYP_GET_STATUS);
			executeAndAwait(request, latch);
			return request.getData();
		}
	}

	/**
	 * Must run before any getter. The main executor posts requests to the main thread.
	 */
	public synchronized void init(Context context) {
		synchronized (syncLock) {
			this.executor = ContextCompat.getMainExecutor(context);
		}
	}

	private static class PlayerRequest implements Runnable {
		private final RequestType type;
		private final CountDownLatch latch;

		/**
		 * A ConcurrentHashMap, because the main thread may still write into it after the caller's
		 * wait has ended and the caller is reading it.
		 */
		private final Map data;
		private final Object argument;

		PlayerRequest(CountDownLatch latch, RequestType type) {
			this.latch = latch;
			this.type = type;
			data = new ConcurrentHashMap<>();
			argument = null;
		}

		PlayerRequest(CountDownLatch latch, RequestType type, Object argument) {
			this.latch = latch;
			this.type = type;
			data = new ConcurrentHashMap<>();
			this.argument = argument;
		}

		/**
		 * Returns the live map, so after a timeout it can still gain entries from a late run.
		 */
		public synchronized Map getData() {
			return data;
		}

		/**
		 * The order of the checks decides the result: idle first, then buffering, then playing,
		 * then ready with playWhenReady off, which counts as paused. A state of 0 or below, or
		 * ready with playWhenReady on while not playing, stays UNKNOWN.
		 */
		private PlayerState resolveState(Player player) {
			int playerState = player.getPlayerState();
			PlayerState resultState = PlayerState.UNKNOWN;

			// player states: 1 = idle, 3 = ready
			if (playerState > 0) {
				if (playerState == androidx.media3.common.Player.STATE_IDLE) {
					resultState = PlayerState.IDLE;
				} else if (player.isBuffering()) {
					resultState = PlayerState.BUFFERING;
				} else if (player.isPlaying()) {
					resultState = PlayerState.PLAYING;
				} else if ((playerState == androidx.media3.common.Player.STATE_READY) && (!player.getPlayWhenReady())) {
					resultState = PlayerState.PAUSED;
				}
			}

			return resultState;
		}

		@Override
		public void run() {
			Player player;

			switch (type) {
				case TYP_GET_POSITION:
					// Times come in milliseconds and are divided by 1000, so 12500 becomes 12.5
					// seconds.
					data.put("position", Player.getInstance().getCurrentPosition() / 1000D);
					break;
				case TYP_GET_DURATION:
					data.put("length",  Player.getInstance().getDuration() / 1000D);
					break;
				case TYP_GET_IS_PLAYING:
					data.put("isPlaying", String.valueOf(Player.getInstance().isPlaying() || Player.getInstance().isBuffering()));
					break;
				case TYP_GET_BUFFERED_POS:
					data.put("position", Player.getInstance().getCurrentPosition() / 1000D);
					// bufferLength is the buffered time ahead in seconds (as in the player events),
					// clamped so a negative value becomes 0.
					data.put("bufferLength", Math.max(0.0D,  Player.getInstance().getBufferedDuration() / 1000D));
					break;
				case TYP_CAN_SEEK:
					data.put("canSeek",  Player.getInstance().canSeek() ? 1 : 0);
					data.put("length",  Player.getInstance().getDuration() / 1000D);
					break;
				case TYP_GET_STATUS:
					player =  Player.getInstance();
					data.put("length", player.getDuration() / 1000D);
					data.put("state", resolveState(player));
					break;
				case TYP_GET_STATE:
					player = Player.getInstance();

					data.put("state", resolveState(player));

					data.put("length", player.getDuration() / 1000D);
					data.put("pos", player.getCurrentPosition() / 1000D);

					break;
				case TYP_GET_PLAYBACK_SPEED:
					data.put("playbackSpeed", Player.getInstance().getPlaybackSpeed());
					break;
				case TYP_GET_PLAYLIST_SIZE:
					data.put("size",  Player.getInstance().getPlaylistSize());
					break;
				case TYP_GET_CURRENT_PLAYLIST_ITEM:
					ExoPlayerService.MediaInfos item =  Player.getInstance().getCurrentPlaylistItem();

					// With no current item the map stays empty, which the caller cannot tell apart
					// from a timeout.
					if (item != null) {
						data.put("item", Utils.bundleToMap(item.getPlayBundle()));
						data.put("position",  Player.getInstance().getCurrentPlaylistItemPosition());
					}
					break;
				case TYP_GET_PLAYLIST_ITEMS:
					List<ExoPlayerService.MediaInfos> list = Player.getInstance().getPlaylist();
					List<Map<String, Object>> mapList = new ArrayList<>();

					if (list != null) {
						for (ExoPlayerService.MediaInfos info : list) {
							mapList.add(Utils.bundleToMap(info.getPlayBundle()));
						}
					}

					data.put("playlist", mapList);
					break;
				case TYP_GET_PLAYLIST_ITEM_AT:
					// Without an argument the index is -1, which is passed to the player as it is.
					int position = -1;

					if (argument != null) {
						position = (int) argument;
					}
					ExoPlayerService.MediaInfos temp = Player.getInstance().getPlaylistItemForPosition(position);

					if (temp != null) {
						data.put("item", Utils.bundleToMap(temp.getPlayBundle()));
						data.put("position", position);
					}
					break;
			}
			// Reached only when the switch completes. If a player call throws, the caller waits
			// out its full 900 ms and gets whatever was stored.
			latch.countDown();
		}
	}

	private void executeAndAwait(PlayerRequest request, CountDownLatch latch) {
		if (executor == null) return;

		executor.execute(request);

		try {
			// The result of await is not checked, so after 900 ms the caller goes on with the map
			// as it is. Called on the main thread itself, the request cannot run until the caller
			// returns, so the caller waits the full time and returns before the map is filled.
			latch.await(900, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
