/*
 * A Cast API call like a1, but it passes a caller-supplied session id to zzV.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.cast.internal.zzab;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

final class b1_2 extends zzab {

  b1_2(zzm api, GoogleApiClient client, String sessionId) {
    super(client);
    this.q = sessionId;
  }

  @Override
  public final void doExecute(com.google.android.gms.cast.internal.zzw castClient)
      throws RemoteException {
    // TextUtils.isEmpty is true for null or "". Either case completes at once with status 2001,
    // and the client is never called.
    if (TextUtils.isEmpty(q)) {
      setResult(
          new Status(
              2001,
              "IllegalArgument: sessionId cannot be null or empty",
              null));
    } else {
      try {
        castClient.zzV(q, this);
      } catch (IllegalStateException illegalStateException) {
        // Maps IllegalStateException to code 2001, the same way a1 does.
        zzc(2001);
      }
    }
  }

  final String q;

}
