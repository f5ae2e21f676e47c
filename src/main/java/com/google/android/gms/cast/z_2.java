/*
 * Media operation that sends only custom data through zzA on the object returned by
 * RemoteMediaPlayer.c. Every other argument is fixed.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class z_2 extends s0_2
{
	final RemoteMediaPlayer u;
	final JSONObject t;
	z_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final JSONObject customData) {
		super(player, googleApiClient);
		this.u = player;
		this.t = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			// The fixed arguments are 0, -1L, null, -1, false and null. w_2 makes the same call
			// with an items array in place of null and 0 in place of -1.
			RemoteMediaPlayer.c(u).zzA(e(), 0, -1L, null, -1, false, null, t);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
