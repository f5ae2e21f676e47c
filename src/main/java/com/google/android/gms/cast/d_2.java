/*
 * Media router callback that stops CastRemoteDisplayLocalService when the route of its current
 * device is unselected. Each path logs through m, and a route for any other device leaves the
 * service running.
 */
package com.google.android.gms.cast;

import androidx.mediarouter.media.MediaRouter;

final class d_2 extends MediaRouter.Callback {

  d_2(CastRemoteDisplayLocalService service) {
    super();
    this.a = service;
  }

  @Override
  public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
    CastRemoteDisplayLocalService.m(a, "onRouteUnselected");
    // When c returns null there is no current device to compare against, so the event is only
    // logged.
    if (CastRemoteDisplayLocalService.c(a) == null) {
      CastRemoteDisplayLocalService.m(
          a,
          "onRouteUnselected, no device was selected");

    } else {
      CastDevice castDevice =
          CastDevice.getFromBundle(info.getExtras());
      // The route's device is read from its extras bundle. A missing device or a different device
      // id leaves the service running.
      if ((castDevice != null)
          && (castDevice
              .getDeviceId()
              .equals(CastRemoteDisplayLocalService.c(a).getDeviceId()))) {
        CastRemoteDisplayLocalService.stopService();
      } else {
        CastRemoteDisplayLocalService.m(a, "onRouteUnselected, device does not match");
      }
    }
  }

  final CastRemoteDisplayLocalService a;

}
