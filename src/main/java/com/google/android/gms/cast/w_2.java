/*
 * Media operation that sends queue items and custom data through zzA on the object returned by
 * RemoteMediaPlayer.c. The other six arguments are fixed.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class w_2 extends s0_2
{
	final RemoteMediaPlayer v;
	final JSONObject u;
	final MediaQueueItem[] t;
	w_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final MediaQueueItem[] items, final JSONObject customData) {
		super(player, googleApiClient);
		this.v = player;
		this.t = items;
		this.u = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			// Around the items, the fixed arguments are 0, -1L, 0, false and null. z_2 calls the
			// same zzA with null items and -1 where this passes 0.
			RemoteMediaPlayer.c(v).zzA(e(), 0, -1L, t, 0, false, null, u);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
