package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

import de.pelrivo.webapp.library.interfaces.advertising.data.AdswizzZoneIdsData;
import de.pelrivo.webapp.library.interfaces.advertising.data.PlaybackData;

/**
 * Ad operations used by the app. AdswizzImpl implements every method as a no-op.
 */
public interface Adswizz {
    void cleanUp();

    void setUserConsent(Context context, boolean consent);

    /**
     * Checks if adswizz is enabled
     */
    boolean isAdswizzEnabled();

    /**
     * Initializes the ads
     * @param context current application context
     */
    void init(Context context);

    /**
     * Sets the given zone id to the given companion view.
     * @param zoneId id of the banner / companion adspot
     * @param companionView view to show the banner/companion in
     */
    void setServerSideCompanionZone(String zoneId, View companionView);

    /**
     * Deprecated. setUserConsent takes the consent value explicitly instead of reading it from the
     * context.
     */
    @Deprecated
    void updateAdswizzConsent(Context context);

    String getAdswizzAdServer(Context context);

    /**
     * Hands the request of client side ad spots over to Adswizz.
     *
     * @param adswizzZoneIdsData zone ids
     * @param adsPlayer          player to play the ads with
     */
    void requestClientSideAdSpots(AdswizzZoneIdsData adswizzZoneIdsData, KonsolePlayer adsPlayer, @NonNull PlaybackData adswizzData);

    /**
     * Set the actual layout used to show the adswizz companion banner in
     */
    void setCompanionBannerLayout(@Nullable View layout);

    /**
     * The volume is a boxed Double with no nullness annotation, so implementations should not
     * assume it is non-null.
     */
    void onVolumeChanged(Double volume);

    void prepareServerSidePlayer(KonsolePlayer player);

    void clearServerSideCompanionConfig();
}
