/*
 * Parcelable value holding three floats, written as SafeParcelable fields 2, 3 and 4, which the
 * creator zzaq reads back. Field 1 is reserved and never written. equals compares all three
 * floats, and hashCode combines the same three values.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@SafeParcelable.Reserved(1)
@SafeParcelable.Class(creator = "EqualizerBandSettingsCreator")
public final class zzap extends AbstractSafeParcelable
{
	public static final Parcelable.Creator<zzap> CREATOR = new zzaq();
	/**
	 * The constructor stores each float as given, without any range check.
	 */
	private final float a;
	private final float b;
	private final float c;

	@SafeParcelable.Constructor
	public zzap(@SafeParcelable.Param(id = 2) final float centerFrequency, @SafeParcelable.Param(id = 3) final float gain, @SafeParcelable.Param(id = 4) final float qFactor) {
		this.a = centerFrequency;
		this.b = gain;
		this.c = qFactor;
	}

	@Override
	public final boolean equals(@Nullable final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof zzap)) {
			return false;
		}
		final zzap equalizerBandSettings = (zzap)o;
		// Each field is compared as a primitive float with ==, in constructor order.
		return this.a == equalizerBandSettings.a && this.b == equalizerBandSettings.b && this.c == equalizerBandSettings.c;
	}

	@Override
	public final int hashCode() {
		// The floats are boxed into the array, so the hash is built from each value's Float hash.
		return Objects.hashCode(new Object[] { this.a, this.b, this.c });
	}

	@Override
	public final void writeToParcel(final Parcel parcel, final int flags) {
		// beginObjectHeader returns the position that finishObjectHeader needs in order to record
		// the object's length. All fields must be written between those two calls.
		final int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
		// The IDs 2, 3 and 4 must match the @Param ids on the constructor, so that the creator can
		// rebuild the object.
		SafeParcelWriter.writeFloat(parcel, 2, this.a);
		SafeParcelWriter.writeFloat(parcel, 3, this.b);
		SafeParcelWriter.writeFloat(parcel, 4, this.c);
		SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
	}
}
