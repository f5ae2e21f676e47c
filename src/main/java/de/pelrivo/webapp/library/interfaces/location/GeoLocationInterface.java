package de.pelrivo.webapp.library.interfaces.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Location module behind the geo bridge commands.
 * See {@link GeoLocationEmptyImpl} for an implementation that delivers no position.
 */
public interface GeoLocationInterface {

    void init(Context context);

    boolean isLocationServicesEnabled();

    /**
     * The location permissions the module needs; callers read [0] as the fine and [1] as the
     * coarse location permission.
     */
    String[] getManifestLocationPermissions();

    /**
     * The arguments carry callback, enforcepreciselocation and non_periodic. The result goes to
     * the listeners.
     */
    void getPositionLatLng(Activity activity, GeoPosListeners listeners, Bundle arguments);
}
