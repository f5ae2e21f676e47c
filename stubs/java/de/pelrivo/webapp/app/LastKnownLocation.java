package de.pelrivo.webapp.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;
import de.pelrivo.webapp.library.interfaces.location.GeoPosListeners;

/**
 * Stand-in for the location module (Google Play services' fused location cannot run here), over
 * Android's own LocationManager: it needs the fine and the coarse location permission, location
 * services are on as LocationManager says, and a position is the device's newest last known one
 * of its enabled providers, or the error 491 when it knows none.
 */
public class LastKnownLocation implements GeoLocationInterface {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isLocationServicesEnabled() {
        return Application.getInstance().getSystemService(LocationManager.class).isLocationEnabled();
    }

    @Override
    public String[] getManifestLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public void getPositionLatLng(Activity activity, GeoPosListeners listeners, Bundle arguments) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                newest = known;
            }
        }
        if (newest == null) {
            listeners.geoPosLatLngError(491, "location not available");
        } else {
            listeners.geoPosLatLng(newest.getLatitude(), newest.getLongitude(), newest.getAltitude());
        }
    }
}
