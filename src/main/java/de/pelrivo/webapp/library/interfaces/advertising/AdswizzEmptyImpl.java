/*
 * Implements AdswizzInterface without any ad behavior. Its void ad methods do nothing, queries
 * report false or null, and decorateURL passes its input through. The two app-state callbacks are
 * the only methods that do work: they forward this object to AppStateCallbacks.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import appstate.AppStateCallbacks;

public class AdswizzEmptyImpl implements AdswizzInterface {

    @Override
    public void addCompanionViewLayout(ViewGroup newView) {
        // not active
    }

    @Override
    public void adswizzOnMetadata(String metaData, String metadataType) {
        // not active
    }

    @Override
    public String decorateURL(String url) {
        // not active
        return url;
    }

    @Override
    public String getCurrentAdURL() {
        // not active
        return null;
    }

    @Override
    public boolean hasClientSideAdResponseData() {
        // not active
        return false;
    }

    @Override
    public boolean hasClientSideInsertion() {
        // not active
        return false;
    }

    @Override
    public boolean hasServerSideInsertion() {
        // not active
        return false;
    }

    @Override
    public void init(Context appContext) {
        // not active
    }

    @Override
    public boolean isAdswizzEnabled() {
        // not active
        return false;
    }

    @Override
    public void onAppEnteredBackground () {
        // Passes this instance on, even though no ads are active.
        AppStateCallbacks.onAppEnteredBackground(AdswizzEmptyImpl.this) ;
    }

    @Override
    public void onAppEnteredForeground () {
        AppStateCallbacks.onAppEnteredForeground(AdswizzEmptyImpl.this) ;
    }

    @Override
    public void onPlayerStarted(String playerURL) {
        // not active
    }

    @Override
    public void onPlayerStopped(String playerURL) {
        // not active
    }

    @Override
    public void requestClientSideAdswizzAd(Bundle metaData, Handler handler, String timeToFinish) {
        // not active
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {
        // not active
    }
}
