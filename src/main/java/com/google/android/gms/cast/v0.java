/*
 * Cast API call that sends a string message on a namespace through the client's zzQ. This call
 * object is passed along to receive the outcome.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzab;
import com.google.android.gms.common.api.GoogleApiClient;

final class v0 extends zzab
{
	final String q;
	final String r;
	v0(final zzm castApi, final GoogleApiClient googleApiClient, final String namespace, final String message) {
		super(googleApiClient);
		this.q = namespace;
		this.r = message;
	}

	@Override
	public final void doExecute(final com.google.android.gms.cast.internal.zzw client) throws RemoteException {
		try {
			client.zzQ(q, r, this);
			return;
		} catch (IllegalArgumentException | IllegalStateException ex) {
			zzc(2001);
		}
	}
}
