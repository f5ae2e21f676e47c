/*
 * Contract for Firebase analytics: instance setup, a do-not-track switch, named events with an
 * optional Bundle, and start and stop hooks for streams, with separate car variants.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

public interface FirebaseAnalyticsModuleInterface {

    void initFirebaseInstance(Context ctx);
    void setFirebaseDoNotTrack(Context ctx, boolean isDoNotTrackEnabled);

    void trackEvent(String eventName, @Nullable Bundle event);

    void onStreamStart(String url);
    void onStreamStop(String url);
    void onStreamStartCar(String url);
    void onStreamStopCar(String url);
}
