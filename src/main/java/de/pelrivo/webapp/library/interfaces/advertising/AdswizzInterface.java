package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

/**
 * This interface contains all the base methods for the adswizz player
 * See {@link AdswizzEmptyImpl} for an implementation that does nothing.
 */
public interface AdswizzInterface {
    /**
     * Fields of an interface are implicitly public static final, so every implementation shares
     * this log tag.
     */
    String TAG = "KonsoleAdswizz";

    void init(Context appContext);

    boolean isAdswizzEnabled();

    void setUserConsent(Context context, boolean consent);

    void adswizzOnMetadata(String metaData, String metadataType);

    void requestClientSideAdswizzAd(Bundle metaData, Handler handler, String timeToFinish);

    String getCurrentAdURL();

    String decorateURL(String url);

    boolean hasClientSideInsertion();

    boolean hasServerSideInsertion();

    void addCompanionViewLayout(ViewGroup newView);

    boolean hasClientSideAdResponseData();

    /**
     * AdswizzEmptyImpl still acts on these two callbacks, while its other methods do nothing.
     */
    void onAppEnteredBackground();

    void onAppEnteredForeground();

    void onPlayerStarted(String stationUrl);

    void onPlayerStopped(String stationUrl);
}
