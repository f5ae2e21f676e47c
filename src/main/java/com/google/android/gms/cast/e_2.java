/*
 * Delayed check on CastRemoteDisplayLocalService: it logs whether s reports the service as started
 * and, if not, stops the service with stopSelf.
 */
package com.google.android.gms.cast;

final class e_2 implements Runnable {

  e_2(CastRemoteDisplayLocalService service) {
    this.a = service;
  }

  @Override
  public final void run() {
    CastRemoteDisplayLocalService service = a;
    boolean started = CastRemoteDisplayLocalService.s(service);
    // 59 is only the initial capacity; the builder grows if the text is longer.
    StringBuilder stringBuilder = new StringBuilder(59);
    stringBuilder.append("onCreate after delay. The local service been started: ");
    stringBuilder.append(started);
    CastRemoteDisplayLocalService.m(service, stringBuilder.toString());
    // s is read again rather than reusing started, so the decision rests on a fresh value.
    if (!CastRemoteDisplayLocalService.s(a)) {
      CastRemoteDisplayLocalService.n(
          a,
          "The local service has not been been started, stopping it");

      a.stopSelf();
    }
  }

  final CastRemoteDisplayLocalService a;

}
