/*
 * Abstract base for Cast calls that declares zza for subclasses to implement and supplies the
 * failure result.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

abstract class d1_2 extends com.google.android.gms.cast.internal.zzc {

  public d1_2(GoogleApiClient client) {
    super(client);
  }

  @Override
  public final Result createFailedResult(Status status) {
    // Failures become a c1_2, which exposes only the status; all of its other accessors return
    // null or false.
    return new c1_2(this, status);
  }

  public abstract void zza(com.google.android.gms.cast.internal.zzw castClient) throws RemoteException;
}
