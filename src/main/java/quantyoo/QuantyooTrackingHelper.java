package quantyoo;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;

/**
 * Default behaviour of a QuantyooTracking, which each method receives first.
 */
public abstract class QuantyooTrackingHelper {
    /**
     * The Quantyoo settings (e.g. qyPlatformTokenUrl) live in the base configuration document.
     */
    public static String getQuantyooConfigDocId(QuantyooTracking tracker){
        return "baseCfg";
    }

    public static void onQuantyooLogin(QuantyooTracking tracker, Context ctx){
        // Nothing to prepare.
    }

    public static void onQuantyooLogout(QuantyooTracking tracker, Context ctx){
        // Nothing to clear.
    }

    public static void onBaseConfigDocUpdated(QuantyooTracking tracker){
        // No settings are cached, so nothing needs reloading.
    }

    public static void updateCommonPayloadFields(QuantyooTracking tracker, Context ctx){
        // No payload is kept by default.
    }

    /**
     * Removes the credentials document from the local data store, if the tracker names one.
     */
    public static void deleteQuantyooCredentials(QuantyooTracking tracker, Context ctx){
        String docId = tracker.getQuantyooCredentialsDocId();
        if (docId == null) {
            return;
        }
        LocalDocumentStore localDataStore = DocumentStoreManager.getLocalDataStore();
        if (localDataStore != null) {
            localDataStore.deleteData(docId);
        }
    }

    /**
     * The interface gives no identifiers (pkey, env, listenerId, qyuuid, tcstring) to add, so the
     * URL is returned unchanged, with or without CMP consent.
     */
    public static String decorateUrlWithIdentifiers(QuantyooTracking tracker, String url){
        return url;
    }

    public static String decorateUrlWithIdentifiers(QuantyooTracking tracker, String url, boolean useCmpConsent){
        return url;
    }
}
