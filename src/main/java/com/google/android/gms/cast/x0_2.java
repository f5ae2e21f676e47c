/*
 * Cast call that launches an application by ID through the client's zzM, using LaunchOptions
 * supplied by the caller. The call object receives the outcome.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class x0_2 extends d1_2
{
	final String q;
	final LaunchOptions r;
	x0_2(final zzm castApi, final GoogleApiClient googleApiClient, final String applicationId, final LaunchOptions options) {
		super(googleApiClient);
		this.q = applicationId;
		this.r = options;
	}

	@Override
	public final void doExecute(final Api.AnyClient anyClient) throws RemoteException {
		// This cast throws unless the framework client is a zzw.
		this.zza((com.google.android.gms.cast.internal.zzw)anyClient);
	}

	@Override
	public final void zza(final com.google.android.gms.cast.internal.zzw client) throws RemoteException {
		try {
			client.zzM(q, r, this);
		} catch (IllegalStateException ex) {
			this.zzc(2001);
		}
	}
}
