/*
 * Cast call without arguments that invokes the client's zzN, passing itself to receive the result.
 * An IllegalStateException completes it with status 2001.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzab;
import com.google.android.gms.common.api.GoogleApiClient;

final class z0_2 extends zzab
{
	z0_2(final zzm castApi, final GoogleApiClient googleApiClient) {
		super(googleApiClient);
	}

	@Override
	public final void doExecute(final com.google.android.gms.cast.internal.zzw client) throws RemoteException {
		try {
			client.zzN(this);
			return;
		} catch (IllegalStateException ex) {
			zzc(2001);
		}
	}
}
