/*
 * Media operation that sends a TextTrackStyle through zzH on the object returned by
 * RemoteMediaPlayer.c, with the shared reply callback from e().
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

final class s_2 extends s0_2
{
	final RemoteMediaPlayer u;
	final TextTrackStyle t;
	s_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final TextTrackStyle style) {
		super(player, googleApiClient);
		this.u = player;
		this.t = style;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		try {
			RemoteMediaPlayer.c(u).zzH(e(), t);
		} catch (Throwable thrown) {
			// The rethrow keeps the original type. An IllegalArgumentException therefore still
			// escapes s0_2.doExecute, while any other throwable becomes a status 2100 result.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
