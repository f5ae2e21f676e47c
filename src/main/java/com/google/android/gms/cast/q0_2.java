/*
 * Callback that turns a reply or a failure for a media request into a result on the owning s0_2
 * operation. Each operation creates it once through s0_2.e() and passes it to every channel call
 * it makes.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class q0_2 implements com.google.android.gms.cast.internal.zzar
{
	final s0_2 a;

	q0_2(final s0_2 operation) {
		this.a = operation;
	}

	@Override
	public final void zza(final long requestId, final int statusCode, Object data) {
		final JSONObject customData = null;
		// Only a zzao payload carries custom data. Any other payload, or null, is treated as
		// absent, so the result gets null custom data.
		if (true != data instanceof com.google.android.gms.cast.internal.zzao) {
			data = null;
		}
		try {
			a.setResult(new t0_2(new Status(statusCode), (data != null) ? ((com.google.android.gms.cast.internal.zzao) data).zza : customData));
		} catch (IllegalStateException ex) {}
	}

	@Override
	public final void zzb(final long requestId) {
		try {
			final s0_2 operation = a;
			// zzb reports the request with status 2103 and no custom data. Here and in zza, an
			// IllegalStateException thrown by setResult is swallowed rather than passed to the
			// caller.
			Status status = new Status(2103);
			operation.setResult(new r0_2(operation, status));
		} catch (IllegalStateException ex) {}
	}
}
