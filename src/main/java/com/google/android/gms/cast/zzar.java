/*
 * Parcelable pair of zzap values, either of which may be null, written as SafeParcelable fields 2
 * and 3 and read back by the creator zzas. Field 1 is reserved. equals compares each slot through
 * CastUtils.zzh, and hashCode combines both slots.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.internal.CastUtils;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@SafeParcelable.Reserved(1)
@SafeParcelable.Class(creator = "EqualizerSettingsCreator")
public final class zzar extends AbstractSafeParcelable
{
	public static final Parcelable.Creator<zzar> CREATOR = new zzas();
	private final zzap a;
	private final zzap b;

	@SafeParcelable.Constructor
	public zzar(@Nullable @SafeParcelable.Param(id = 2) final zzap lowBand, @Nullable @SafeParcelable.Param(id = 3) final zzap highBand) {
		this.a = lowBand;
		this.b = highBand;
	}

	@Override
	public final boolean equals(@Nullable final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof zzar)) {
			return false;
		}
		final zzar equalizerSettings = (zzar)o;
		// Both slots must match for equality, and the first slot is checked before the second.
		return CastUtils.zzh(this.a, equalizerSettings.a) && CastUtils.zzh(this.b, equalizerSettings.b);
	}

	@Override
	public final int hashCode() {
		// Both slots feed the hash, so instances that are equal through zzh should also share a
		// hash for the pair to work as a map key.
		return Objects.hashCode(new Object[] { this.a, this.b });
	}

	@Override
	public final void writeToParcel(final Parcel parcel, final int flags) {
		// The header position returned here must reach finishObjectHeader after both fields are
		// written, so that the object's length is recorded.
		final int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
		// Because the last argument is false, a null slot writes nothing for its field ID instead
		// of an explicit null entry.
		SafeParcelWriter.writeParcelable(parcel, 2, this.a, flags, false);
		SafeParcelWriter.writeParcelable(parcel, 3, this.b, flags, false);
		SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
	}
}
