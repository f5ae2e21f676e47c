/*
 * Abstract base for zzci callbacks in which zzb, zzc, zze and zzf all throw
 * UnsupportedOperationException. Subclasses override only the calls they expect to receive.
 */
package com.google.android.gms.cast;

import android.view.Surface;

abstract class c extends com.google.android.gms.internal.cast.zzci {

  /**
   * The owner argument is ignored and not stored.
   */
  c(zzaa owner) {}

  @Override
  public void zzb(int first, int second, Surface surface) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void zzc() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void zze(boolean flag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void zzf() {
    throw new UnsupportedOperationException();
  }
}
