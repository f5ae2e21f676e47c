/*
 * Runnable that applies a connection outcome to the zzbp held in the session's field a and tells
 * every registered listener. A status of 0 passes 2 to zzbp.p, sets the H and G flags to true and
 * calls each listener's zza. Any other status passes 1 to zzbp.p, hands the code to each
 * listener's zzb, then calls zzbp.c.
 */
package com.google.android.gms.cast;

import java.util.List;

public final class zzbi implements Runnable
{
	public final o_2 zza;
	public final int zzb;
	public zzbi(final o_2 session, final int statusCode) {
		this.zza = session;
		this.zzb = statusCode;
	}

	@Override
	public final void run() {
		final o_2 session = this.zza;
		final int statusCode = this.zzb;
		if (statusCode == 0) {
			zzbp.p(session.a, 2);
			zzbp.H(session.a, true);
			zzbp.G(session.a, true);
			// The loop runs under the list's own lock, so other threads that also lock it cannot
			// change the list while it is being iterated.
			synchronized (zzbp.D(session.a)) {
				for (final zzq castStatusListener : (List<zzq>) zzbp.D(session.a)) {
					castStatusListener.zza();
				}
			}
			// The success path returns here, so zzbp.c runs only for a nonzero status.
			return;
		}
		zzbp.p(session.a, 1);
		synchronized (zzbp.D(session.a)) {
			for (final zzq castStatusListener2 : (List<zzq>) zzbp.D(session.a)) {
				castStatusListener2.zzb(statusCode);
			}
		}
		zzbp.c(session.a);
	}
}
