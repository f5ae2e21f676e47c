/*
 * Media operation that wraps one queue item into a one-element array. It sends that array through
 * zzw on the object returned by RemoteMediaPlayer.c, along with an index, a long position and
 * custom data.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class v_2 extends s0_2
{
	final RemoteMediaPlayer x;
	final long v;
	final JSONObject w;
	final MediaQueueItem t;
	final int u;
	v_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final MediaQueueItem item, final int index, final long position, final JSONObject customData) {
		super(player, googleApiClient);
		this.x = player;
		this.t = item;
		this.u = index;
		this.v = position;
		this.w = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			// This is the same zzw that u calls, but with 0, 0 and the caller's long in place of
			// 0, -1 and -1L. e() supplies the callback that receives the reply.
			RemoteMediaPlayer.c(x).zzw(e(), new MediaQueueItem[] { t }, u, 0, 0, v, w);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
