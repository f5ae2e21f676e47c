/*
 * Runnable that passes the given status code to onApplicationDisconnected on the listener returned
 * by zzbp.z for the zzbp held in the session's field a.
 */
package com.google.android.gms.cast;

public final class zzbh implements Runnable
{
	public final o_2 zza;
	public final int zzb;
	public zzbh(final o_2 session, final int statusCode) {
		this.zza = session;
		this.zzb = statusCode;
	}

	@Override
	public final void run() {
		final o_2 session = this.zza;
		final int statusCode = this.zzb;
		zzbp.z(session.a).onApplicationDisconnected(statusCode);
	}
}
