/*
 * Listener that relays four player-client events to RemoteMediaPlayer and ignores the rest. zzc,
 * zzd, zzk and zzm call the static hooks e, f, g and h on the held player. Every other callback is
 * an empty no-op, so those events are dropped here without being stored or forwarded.
 */
package com.google.android.gms.cast;

import java.util.List;

final class b0_2 implements com.google.android.gms.cast.internal.zzam {

  b0_2(RemoteMediaPlayer player) {
    this.a = player;
  }

  @Override
  public final void zza() {}

  @Override
  public final void zzb(MediaError error) {}

  @Override
  public final void zzc() {
    RemoteMediaPlayer.e(a);
  }

  @Override
  public final void zzd() {
    RemoteMediaPlayer.f(a);
  }

  @Override
  public final void zze(int[] itemIds) {}

  @Override
  public final void zzf(int[] itemIds, int index) {}

  @Override
  public final void zzg(MediaQueueItem[] items) {}

  @Override
  public final void zzh(int[] itemIds) {}

  @Override
  public final void zzi(List first, List second, int value) {}

  @Override
  public final void zzj(int[] itemIds) {}

  @Override
  public final void zzk() {
    RemoteMediaPlayer.g(a);
  }

  @Override
  public final void zzl() {}

  @Override
  public final void zzm() {
    RemoteMediaPlayer.h(a);
  }

  final RemoteMediaPlayer a;
}
