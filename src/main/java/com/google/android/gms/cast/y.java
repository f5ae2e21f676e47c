/*
 * Media operation that sends item IDs, an int value and custom data through zzz on the object
 * returned by RemoteMediaPlayer.c. e() provides the reply callback.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class y extends s0_2
{
	final RemoteMediaPlayer w;
	final int[] t;
	final JSONObject v;
	final int u;
	y(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final int[] itemIds, final int newIndex, final JSONObject customData) {
		super(player, googleApiClient);
		this.w = player;
		this.t = itemIds;
		this.u = newIndex;
		this.v = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			RemoteMediaPlayer.c(w).zzz(e(), t, u, v);
		} catch (Throwable thrown) {
			// The rethrow keeps the original type, so s0_2.doExecute still separates
			// IllegalArgumentException from other failures.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
