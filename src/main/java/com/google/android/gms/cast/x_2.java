/*
 * Media operation that sends an int array of item IDs, together with custom data, through zzy on
 * the object returned by RemoteMediaPlayer.c.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class x_2 extends s0_2
{
	final RemoteMediaPlayer v;
	final JSONObject u;
	final int[] t;
	x_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final int[] itemIds, final JSONObject customData) {
		super(player, googleApiClient);
		this.v = player;
		this.t = itemIds;
		this.u = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			RemoteMediaPlayer.c(v).zzy(e(), t, u);
		} catch (Throwable thrown) {
			// The throwable is rethrown as is. s0_2.doExecute lets an IllegalArgumentException
			// through and turns any other throwable into a status 2100 result.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
