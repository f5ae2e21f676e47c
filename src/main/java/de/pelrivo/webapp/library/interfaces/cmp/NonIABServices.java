package de.pelrivo.webapp.library.interfaces.cmp;

/**
 * Definition of keys that can be used for non-IAB services and linked consent.
 */
public interface NonIABServices {

    /**
     * Keys that identify non-IAB services when looking up their linked consent.
     */
    String FIREBASE_SERVICE_KEY = "firebase";
    String MATOMO_SERVICE_KEY = "matomo";
}
