/*
 * Remote call that runs on a connected zzx client. It passes the controller's field j to zzj on
 * the client's service, then calls zze on the service, and finally completes the task with a null
 * result.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzae;
import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzay implements RemoteCall
{
	public final zzbp zza;
	public zzay(final zzbp controller) {
		this.zza = controller;
	}

	@Override
	public final void accept(final Object remoteClient, final Object completionSource) throws RemoteException {
		final zzbp controller = zza;
		final zzx client = (zzx)remoteClient;
		final TaskCompletionSource taskCompletionSource = (TaskCompletionSource)completionSource;
		((zzae)client.getService()).zzj(controller.j);
		((zzae)client.getService()).zze();
		// The task completes only after both service calls return. A RemoteException from either
		// call leaves accept before this point.
		taskCompletionSource.setResult(null);
	}
}
