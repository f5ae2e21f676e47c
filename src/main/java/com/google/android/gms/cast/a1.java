/*
 * A Cast API call that asks the client's zzV for an empty string, passing itself as the callback.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzab;
import com.google.android.gms.common.api.GoogleApiClient;

final class a1 extends zzab {

  a1(zzm api, GoogleApiClient client) {
    super(client);
  }

  @Override
  public final void doExecute(com.google.android.gms.cast.internal.zzw castClient)
      throws RemoteException {
    try {
      castClient.zzV("", this);
    } catch (IllegalStateException illegalStateException) {
      // An IllegalStateException from the client becomes a result with code 2001 through zzc
      // instead of propagating.
      zzc(2001);
    }
  }
}
