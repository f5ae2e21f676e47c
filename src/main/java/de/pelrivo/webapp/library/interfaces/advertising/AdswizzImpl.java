/*
 * Satisfies Adswizz with no behavior: every void method has an empty body and only the two
 * value-returning methods give fixed results. getAdswizzAdServer returns an empty string rather
 * than null.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

import de.pelrivo.webapp.library.interfaces.advertising.data.AdswizzZoneIdsData;
import de.pelrivo.webapp.library.interfaces.advertising.data.PlaybackData;

/**
 * Clean default implementation of {@link Adswizz} that does nothing.
 */
public class AdswizzImpl implements Adswizz {
    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public boolean isAdswizzEnabled() {
        // Always false, so any check on this flag reports the feature as off.
        return false;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void setServerSideCompanionZone(String zoneId, View companionView) {

    }

    /**
     * The interface marks this method deprecated; here it is empty like the rest.
     */
    @Override
    public void updateAdswizzConsent(Context context) {

    }

    @Override
    public String getAdswizzAdServer(Context context) {
        return "";
    }

    @Override
    public void requestClientSideAdSpots(AdswizzZoneIdsData adswizzZoneIdsData, KonsolePlayer adsPlayer, @NonNull PlaybackData adswizzData) {

    }

    @Override
    public void setCompanionBannerLayout(@Nullable View layout) {

    }

    @Override
    public void onVolumeChanged(Double volume) {

    }

    @Override
    public void prepareServerSidePlayer(KonsolePlayer player) {

    }

    @Override
    public void clearServerSideCompanionConfig() {

    }


}
