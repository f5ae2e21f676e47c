/*
 * Builds the plain Cast client. The options are cast to Api.ApiOptions.NoOptions and not used
 * further, and a zzcf is created from the context, looper, settings and both callbacks.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class f1_2 extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
    // The cast throws ClassCastException for any other options type.
    Api.ApiOptions.NoOptions noOptions = (Api.ApiOptions.NoOptions)options;
    return new com.google.android.gms.internal.cast.zzcf(context, looper, settings, callbacks, listener);
  }
}
