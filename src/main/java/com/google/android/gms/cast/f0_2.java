/*
 * A player request that moves one queue item to a new index. It sends a zzz call with the item's
 * id and the id of a second item found at an adjusted target position. Checks run first, in order:
 * unknown item, negative index, unchanged position and missing media status. Each of them can end
 * the request with an r0_2 result and no client call.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.Locale;

import org.json.JSONObject;

final class f0_2 extends s0_2 {

  f0_2(
      RemoteMediaPlayer player,
      GoogleApiClient client,
      int itemId,
      int newIndex,
      JSONObject json) {
    super(player, client);
    this.w = player;
    this.t = itemId;
    this.u = newIndex;
    this.v = json;
  }

  @Override
  protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
    try {
      Status status;
      int currentIndex = RemoteMediaPlayer.a(w, t);
      // When a returns -1 for the id, the request completes with status 0.
      if (currentIndex == -1) {
        status = new Status(0);
        setResult(new r0_2(this, status));
        return;
      }

      // A negative target is rejected with code 2001 and the index in the message, formatted with
      // Locale.ROOT so the digits do not depend on the device locale.
      if (this.u < 0) {
        status =
            new Status(
                2001,
                String.format(
                    Locale.ROOT,
                    "Invalid request: Invalid newIndex %d.",
                    Integer.valueOf(u)));
        setResult(new r0_2(this, status));
        return;
      }

      // Moving an item to the index it already has completes with status 0 and sends nothing.
      if (currentIndex == this.u) {
        status = new Status(0);
        setResult(new r0_2(this, status));
        return;
      }

      MediaStatus mediaStatus = w.getMediaStatus();
      if (mediaStatus == null) {
        status = new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid MediaStatus"));
        setResult(new r0_2(this, status));
        return;
      }

      int queueIndex = u;
      // A forward move looks up one slot past the target: with the item at 2 and newIndex 4,
      // queueIndex becomes 5. A backward move from 4 to 1 looks up index 1 unchanged.
      if (queueIndex > currentIndex) {
        queueIndex += 1;
      }

      MediaQueueItem queueItem = mediaStatus.getQueueItem(queueIndex);
      // If getQueueItem returns null, 0 is sent in place of an item id; the id passes through long
      // and back to int unchanged.
      long targetItemId = queueItem != null ? (long)queueItem.getItemId() : 0;

      RemoteMediaPlayer.c(w).zzz(e(), new int[] {this.t}, ((int) targetItemId), v);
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

  final int u;

}
