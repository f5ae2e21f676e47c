/*
 * Cast call that passes an application ID and a session ID to the client's zzL, with null as the
 * third argument. The call object receives the outcome.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class y0_2 extends d1_2
{
	final String q;
	final String r;
	y0_2(final zzm castApi, final GoogleApiClient googleApiClient, final String applicationId, final String sessionId, final zzbq sessionCallbacks) {
		super(googleApiClient);
		this.q = applicationId;
		this.r = sessionId;
	}

	@Override
	public final void doExecute(final Api.AnyClient anyClient) throws RemoteException {
		this.zza((com.google.android.gms.cast.internal.zzw)anyClient);
	}

	@Override
	public final void zza(final com.google.android.gms.cast.internal.zzw client) throws RemoteException {
		try {
			// An IllegalStateException from zzL completes the call with status 2001 rather than
			// propagating.
			client.zzL(q, r, null, this);
		} catch (IllegalStateException ex) {
			this.zzc(2001);
		}
	}
}
