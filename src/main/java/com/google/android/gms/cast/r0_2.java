/*
 * Media channel result that carries only a status, and getCustomData always returns null. s0_2
 * builds it for status 2100 and for failed results, and q0_2 builds it for status 2103.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class r0_2 implements RemoteMediaPlayer.MediaChannelResult
{
	final Status a;
	r0_2(final s0_2 operation, final Status status) {
		this.a = status;
	}

	@Override
	public final JSONObject getCustomData() {
		return null;
	}

	@Override
	public final Status getStatus() {
		return a;
	}
}
