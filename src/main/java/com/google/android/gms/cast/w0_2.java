/*
 * Cast call that launches an application by ID through the client's zzM. It uses fresh
 * LaunchOptions whose relaunch flag is false, and the call itself receives the outcome.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class w0_2 extends d1_2
{
	final String q;
	w0_2(final zzm castApi, final GoogleApiClient googleApiClient, final String applicationId) {
		super(googleApiClient);
		this.q = applicationId;
	}

	@Override
	public final void doExecute(final Api.AnyClient anyClient) throws RemoteException {
		// The framework client must be a zzw, otherwise this cast throws. The work then happens in
		// zza.
		this.zza((com.google.android.gms.cast.internal.zzw)anyClient);
	}

	@Override
	public final void zza(final com.google.android.gms.cast.internal.zzw client) throws RemoteException {
		try {
			final String applicationId = this.q;
			final LaunchOptions launchOptions = new LaunchOptions();
			// A fresh LaunchOptions with relaunch disabled is used here. x0_2 instead passes
			// options supplied by the caller.
			launchOptions.setRelaunchIfRunning(false);
			client.zzM(applicationId, launchOptions, this);
		} catch (IllegalStateException ex) {
			this.zzc(2001);
		}
	}
}
