/*
 * Media channel result that pairs a status with optional custom data. q0_2 builds it from a reply
 * and passes null custom data when the reply carries no zzao payload.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class t0_2 implements RemoteMediaPlayer.MediaChannelResult
{
	private final JSONObject b;
	private final Status a;

	t0_2(final Status status, final JSONObject customData) {
		this.a = status;
		this.b = customData;
	}

	@Override
	public final JSONObject getCustomData() {
		return this.b;
	}

	@Override
	public final Status getStatus() {
		return a;
	}
}
