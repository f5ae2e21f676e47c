/*
 * Firebase analytics stub whose every method, including event and stream tracking, has an empty
 * body, so nothing is initialised, recorded or sent.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class FirebaseAnalyticsImpl implements FirebaseAnalyticsModuleInterface {
    @Override
    public void initFirebaseInstance(Context context) {

    }

    @Override
    public void setFirebaseDoNotTrack(Context context, boolean doNotTrack) {

    }

    @Override
    public void trackEvent(String eventName, @Nullable @org.jetbrains.annotations.Nullable Bundle bundleEvent) {

    }

    @Override
    public void onStreamStart(String streamUrl) {

    }

    @Override
    public void onStreamStop(String streamUrl) {

    }

    @Override
    public void onStreamStartCar(String streamUrl) {

    }

    @Override
    public void onStreamStopCar(String streamUrl) {

    }
}
