/*
 * Runnable that handles a status for the zzbp held in the session's field a. It calls zzbp.I,
 * passes 1 to zzbp.p and gives the code to each listener's zzd under the list's lock. It then
 * calls zzbp.c, and last zzbp.C with that zzbp's own field j.
 */
package com.google.android.gms.cast;

import java.util.List;

public final class zzbj implements Runnable
{
	public final o_2 zza;
	public final int zzb;
	public zzbj(final o_2 session, final int statusCode) {
		this.zza = session;
		this.zzb = statusCode;
	}

	@Override
	public final void run() {
		final o_2 session = this.zza;
		final int statusCode = this.zzb;
		zzbp.I(session.a);
		zzbp.p(session.a, 1);
		synchronized (zzbp.D(session.a)) {
			for (final zzq castStatusListener : (List<zzq>) zzbp.D(session.a)) {
				castStatusListener.zzd(statusCode);
			}
		}
		zzbp.c(session.a);
		final zzbp a = session.a;
		// This step runs only after every listener has been told and zzbp.c has been called.
		zzbp.C(a, a.j);
	}
}
