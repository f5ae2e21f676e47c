/*
 * Holds a snapshot of one media router route in public fields. The values are copied from the
 * RouteInfo once, when the object is built, so later changes to the route do not show up here.
 */
package de.pelrivo.chromecast.model;

import androidx.mediarouter.media.MediaRouter;

public class DiscoveredDevice {
    public String deviceId;
    public String deviceName;
    public String iconUri;
    public int deviceType;

    public boolean isConnected;
    public boolean isEnabled;

    public DiscoveredDevice(MediaRouter.RouteInfo info) {
        this.deviceId = info.getId();
        this.deviceName = info.getName();
        this.deviceType = info.getDeviceType();
        // A route may have no icon URI, so iconUri is left null instead of calling toString on a
        // missing value.
        this.iconUri = info.getIconUri() != null ? info.getIconUri().toString() : null;
        // Only the connected state counts, so a route that is still connecting leaves isConnected
        // false.
        this.isConnected = info.getConnectionState() == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED;
        this.isEnabled = info.isEnabled();

    }

    public DiscoveredDevice() {
    }
}
