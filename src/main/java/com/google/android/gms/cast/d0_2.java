/*
 * A player request that sends one zzy call for a single item id, but only when RemoteMediaPlayer.a
 * resolves that id. Otherwise it completes at once with an r0_2 holding status 0, and nothing
 * reaches the client.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class d0_2 extends s0_2 {

  d0_2(
      RemoteMediaPlayer player, GoogleApiClient client, int itemId, JSONObject json) {
    super(player, client);
    this.v = player;
    this.t = itemId;
    this.u = json;
  }

  @Override
  protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
    try {
      Status status;
      // Any value other than -1 sends the id as a one-element array together with the stored JSON.
      if (RemoteMediaPlayer.a(v, t) == -1) {
        status = new Status(0);
        setResult(new r0_2(this, status));
      } else {
        RemoteMediaPlayer.c(v).zzy(e(), new int[] {t}, this.u);
      }
    } catch (Throwable thrown) {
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
