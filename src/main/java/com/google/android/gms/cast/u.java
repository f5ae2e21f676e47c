/*
 * Media operation that sends queue items, a start index and custom data through zzw on the object
 * returned by RemoteMediaPlayer.c. The three remaining arguments are fixed values.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class u extends s0_2
{
	final RemoteMediaPlayer w;
	final int u;
	final JSONObject v;
	final MediaQueueItem[] t;
	u(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final MediaQueueItem[] items, final int startIndex, final JSONObject customData) {
		super(player, googleApiClient);
		this.w = player;
		this.t = items;
		this.u = startIndex;
		this.v = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			// The fixed arguments are 0, -1 and -1L. For comparison, v_2 passes 0, 0 and a
			// caller-supplied long to the same zzw.
			RemoteMediaPlayer.c(w).zzw(e(), t, u, 0, -1, -1L, v);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
