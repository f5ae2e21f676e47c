/*
 * Callback pair for a position request: a fix with altitude, or a status code and message.
 */
package de.pelrivo.webapp.library.interfaces.location;

/**
 * Receives the result of GeoLocationInterface.getPositionLatLng.
 */
public interface GeoPosListeners {

    void geoPosLatLng(double latitude, double longitude, double altitude);

    void geoPosLatLngError(int statusCode, String message);
}
