/*
 * Base for media requests that runs each request under a lock taken from the player. doExecute
 * lends the live GoogleApiClient to the object from RemoteMediaPlayer.b, then calls the subclass's
 * zza to send the request. Replies come back through the single q0_2 callback returned by e(),
 * which sets this operation's result. If the client has been collected, or zza throws anything
 * other than IllegalArgumentException, the result is set at once with status 2100.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

abstract class s0_2 extends com.google.android.gms.cast.internal.zzc
{
	private com.google.android.gms.cast.internal.zzar q;
	final RemoteMediaPlayer s;
	/**
	 * The client is held weakly, so this operation does not keep it reachable. doExecute fails the
	 * request if the reference has been cleared.
	 */
	protected final WeakReference r;

	s0_2(final RemoteMediaPlayer remoteMediaPlayer, final GoogleApiClient googleApiClient) {
		super(googleApiClient);
		this.s = remoteMediaPlayer;
		this.r = new WeakReference(googleApiClient);
	}

	@Override
	public final Result createFailedResult(final Status status) {
		return new r0_2(this, status);
	}

	@Override
	protected final void doExecute(final Api.AnyClient anyClient) {
		final com.google.android.gms.cast.internal.zzw castClient = (com.google.android.gms.cast.internal.zzw)anyClient;
		synchronized (RemoteMediaPlayer.d(s)) {
			final GoogleApiClient googleApiClient = (GoogleApiClient)r.get();
			if (googleApiClient == null) {
				final Status status = new Status(2100);
				this.setResult(new r0_2(this, status));
				return;
			}
			// The client is lent only for the duration of zza. The finally block passes null
			// again, so it is reset even when zza throws.
			RemoteMediaPlayer.b(s).a(googleApiClient);
			try {
				this.zza(castClient);
			} catch (IllegalArgumentException ex) {
				throw ex;
			} catch (Throwable t) {
				final Status status = new Status(2100);
				this.setResult(new r0_2(this, status));
			} finally {
				RemoteMediaPlayer.b(s).a(null);
			}
		}
	}

	// Lazily creates the callback that delivers results to this operation.
	protected final com.google.android.gms.cast.internal.zzar e() {
		// Repeated calls return the same instance, so every request sent by one operation reports
		// to the same q0_2.
		if (this.q == null) {
			this.q = new q0_2(this);
		}
		return this.q;
	}

	abstract void zza(final com.google.android.gms.cast.internal.zzw client);
}
