/*
 * A player request that issues zzA with an item id and a start position, but only when the id is
 * known. Like d0_2, it first asks RemoteMediaPlayer.a about the id and completes at once with
 * status 0 when that returns -1.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class e0 extends s0_2 {

  e0(
      RemoteMediaPlayer player,
      GoogleApiClient client,
      int itemId,
      long position,
      JSONObject json) {
    super(player, client);
    this.w = player;
    this.t = itemId;
    this.u = position;
    this.v = json;
  }

  @Override
  protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
    try {
      Status status;
      if (RemoteMediaPlayer.a(w, t) == -1) {
        status = new Status(0);
        setResult(new r0_2(this, status));
      } else {
        // The item id and position go into the slots that a0_2 and c0_2 fill with 0 and -1L, and
        // the JSON goes in the last slot.
        RemoteMediaPlayer.c(w).zzA(e(), t, u, null, 0, false, null, v);
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  final RemoteMediaPlayer w;

  final int t;

  final JSONObject v;

  final long u;

}
