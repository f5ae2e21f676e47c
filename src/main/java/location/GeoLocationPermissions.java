package location;

import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;

/**
 * Location permission questions answered from a GeoLocationInterface.
 */
public abstract class GeoLocationPermissions {
    /**
     * True when the module asks for location permissions, i.e. when it can deliver a location at
     * all. A module that names none (the empty one) needs none.
     */
    public static boolean isPermissionNeeded(GeoLocationInterface geoLocation){
        return geoLocation.getManifestLocationPermissions().length > 0;
    }
}
