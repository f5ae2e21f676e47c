/*
 * Location stub: init and getPositionLatLng do nothing, and getManifestLocationPermissions returns
 * an empty array, while the services check is handed to GeoLocationPermissions.
 */
package de.pelrivo.webapp.library.interfaces.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import location.GeoLocationPermissions;

public class GeoLocationEmptyImpl implements GeoLocationInterface {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isLocationServicesEnabled() {
        // Returns whatever GeoLocationPermissions.isPermissionNeeded gives for this instance; the
        // class reads nothing itself.
        return GeoLocationPermissions.isPermissionNeeded(this);
    }

    @Override
    public String[] getManifestLocationPermissions() {
        return new String[0];
    }

    /**
     * listeners is never invoked, so a caller waiting on it gets no position.
     */
    @Override
    public void getPositionLatLng(Activity activity, GeoPosListeners listeners, Bundle arguments) {

    }
}
