/*
 * Builds the Cast client for the Google API framework. The framework calls buildClient with the
 * options given when the API was added, and those options must be a Cast.CastOptions.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

final class u0 extends Api.AbstractClientBuilder
{
	@Override
	public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings clientSettings, final Object o, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
		// Options are mandatory. A null value fails here with the given message, before the cast
		// is reached.
		Preconditions.checkNotNull(o, "Setting the API options is required.");
		// Any options object of another type makes this cast throw ClassCastException.
		final Cast.CastOptions castOptions = (Cast.CastOptions)o;
		// Four CastOptions fields are forwarded in the order a, d, b, c, together with the
		// framework's context, looper, settings and both callbacks.
		return new com.google.android.gms.cast.internal.zzw(context, looper, clientSettings, castOptions.a, castOptions.d, castOptions.b, castOptions.c, connectionCallbacks, onConnectionFailedListener);
	}
}
