/*
 * A RemoteMediaPlayer request whose zza sends a single zzA call, with fixed arguments plus the
 * stored JSON, to the client returned by RemoteMediaPlayer.c.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class a0_2 extends s0_2 {

  a0_2(
      RemoteMediaPlayer player, GoogleApiClient client, JSONObject json) {
    super(player, client);
    this.u = player;
    this.t = json;
  }

  @Override
  protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
    try {
      RemoteMediaPlayer.c(u).zzA(e(), 0, -1L, null, 1, false, null, t);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so no throws clause is needed. The cast
    // is erased, so the original throwable propagates unchanged.
    throw (T) thrown;
  }

  final RemoteMediaPlayer u;

  final JSONObject t;

}
