/*
 * Media operation that passes queue items, two int values, a long and custom data to zzx on the
 * object returned by RemoteMediaPlayer.c, with e() supplying the reply callback.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class t_2 extends s0_2
{
	final RemoteMediaPlayer y;
	final int v;
	final long w;
	final int u;
	final JSONObject x;
	final MediaQueueItem[] t;
	t_2(final RemoteMediaPlayer player, final GoogleApiClient googleApiClient, final MediaQueueItem[] items, final int insertIndex, final int position, final long playPosition, final JSONObject customData) {
		super(player, googleApiClient);
		this.y = player;
		this.t = items;
		this.u = insertIndex;
		this.v = position;
		this.w = playPosition;
		this.x = customData;
	}

	@Override
	protected final void zza(final com.google.android.gms.cast.internal.zzw client) {
		// This override has no rethrow wrapper. Any exception from zzx still reaches
		// s0_2.doExecute and gets the same handling there.
		RemoteMediaPlayer.c(y).zzx(e(), t, u, v, w, x);
	}
}
