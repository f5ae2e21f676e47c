/*
 * Media operation that sends an array of track IDs through the object returned by
 * RemoteMediaPlayer.c. The operation's shared callback from e() receives the reply, and
 * s0_2.doExecute calls zza while holding the player's lock.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

final class q_2 extends s0_2
{
	final RemoteMediaPlayer u;
	final long[] t;
	q_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final long[] trackIds) {
		super(player, googleApiClient);
		this.u = player;
		this.t = trackIds;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			RemoteMediaPlayer.c(u).zzD(e(), t);
		} catch (Throwable thrown) {
			// The throwable keeps its own type, so s0_2.doExecute can still tell an
			// IllegalArgumentException apart from other failures.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
