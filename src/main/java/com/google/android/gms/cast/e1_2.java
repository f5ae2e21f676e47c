/*
 * Builds the remote-display client. The options object is cast to CastRemoteDisplayOptions, its
 * field c is put into a Bundle under "configuration", and a zzch is created from that bundle, the
 * option fields a and b, the context, looper, settings and both callbacks.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class e1_2
    extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
    // Any other options type makes this cast throw ClassCastException.
    CastRemoteDisplay.CastRemoteDisplayOptions displayOptions = (CastRemoteDisplay.CastRemoteDisplayOptions)options;
    Bundle bundle = new Bundle();
    bundle.putInt("configuration", displayOptions.c);
    return new com.google.android.gms.internal.cast.zzch(context, looper, settings, displayOptions.a, bundle, displayOptions.b, callbacks, listener);
  }
}
