/*
 * Remote call that forwards an application ID and a session ID to zzbp.k. The connected zzx client
 * and the task to complete are passed along with them.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzbf implements RemoteCall
{
	public final zzbp zza;
	public final String zzc;
	public final String zzb;
	public zzbf(final zzbp controller, final String ignored, final String applicationId, final String sessionId) {
		this.zza = controller;
		this.zzb = applicationId;
		this.zzc = sessionId;
	}

	@Override
	public final void accept(final Object remoteClient, final Object completionSource) {
		// Null goes first, then the application and session IDs. The task is handed to k, and this
		// call never completes it itself.
		zza.k(null, zzb, zzc, (zzx)remoteClient, (TaskCompletionSource)completionSource);
	}
}
