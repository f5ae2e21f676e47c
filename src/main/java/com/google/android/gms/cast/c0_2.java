/*
 * A player request that issues a single zzA call, like a0_2. It passes 0 and the stored itemId in
 * the slots where a0_2 passes 1 and null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class c0_2 extends s0_2 {

  c0_2(
      RemoteMediaPlayer player, GoogleApiClient client, int itemId, JSONObject json) {
    super(player, client);
    this.v = player;
    this.t = itemId;
    this.u = json;
  }

  @Override
  protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
    try {
      RemoteMediaPlayer.c(v).zzA(e(), 0, -1L, null, 0, false, this.t, u);
    } catch (Throwable thrown) {
      // Any throwable from the client is rethrown as-is, using the same unchecked trick as a0_2.
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  final RemoteMediaPlayer v;

  final int t;

  final JSONObject u;
}
