package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.AnimRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.google.android.material.snackbar.Snackbar;

import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

/**
 * implement this interface to provide resources for all classes included in this library
 */
public interface ResourceHelper {

    /**
     * resource value of an animation for the splash screen
     *
     * @return
     */
    @AnimRes
    int getSplashAnimation();

    /**
     * get the command for parsing the animation files
     *
     * @return
     */
    SplashAnimationCycle getSplashAnimationCycle();

    /**
     * get show info dialog after loading resources from offline cache
     *
     * @param context
     * @param view
     * @return
     */
    Snackbar getReloadSnackbar(Context context, View view);

    /**
     * resource value of the large icon for a push notifications
     *
     * @return
     */
    @DrawableRes
    int getNotificationLargeIcon();

    /**
     * get resource value of the small icon of a push notification
     *
     * @return
     */
    @DrawableRes
    int getNotificationSmallIcon();

    /**
     * get resource id of the JWT key
     *
     * @return
     */

    @RawRes
    int getJWTKeyResource();

    /**
     * get url of a metadata value to use as lock screen cover for music on internal player
     *
     * @return
     */
    String getMetadataCoverKey();

    /**
     * get the url of a metadata value to use as lock screen artist name for music on internal player
     *
     * @return
     */
    String getMetadataArtistKey();

    /**
     * get the url of a metadata value to use as lock screen title for music on internal player
     *
     * @return
     */
    String getMetadataTitleKey();

    /**
     * get the main url of for online app
     *
     * @return the url or null if the flavor is not a online flavor
     */
    @Nullable
    String getMainURL() throws UnsupportedBuildFlavorException;

    /**
     * Endpoint for document sync; unlike getMainURL, no null contract is declared for it.
     */
    String getDataSyncURL();

    String getImageSyncURL();

    /**
     * This interface does not fix the unit of the interval, so implementations and callers must
     * agree on it.
     */
    long getBGSyncInterval();

    /**
     * check if application has onboarding screens
     *
     * @return true if onboarding screens are available
     */
    boolean hasOnBoardingPages();

    /**
     * get an array of onboarding pages
     *
     * @return and array of entries
     */
    OnBoardingPage[] getOnBoardingPages();

    /**
     * get a specific onboarding page
     *
     * @param position position of the page in the array
     * @return the onboarding page at the specific position or null if there is no such entry
     */
    OnBoardingPage getOnBoardingPageAt(int position);

    /**
     * this control the splash screen animation.
     */
    enum SplashAnimationCycle {
        /**
         * Appending new constants keeps the ordinals of the existing ones unchanged.
         */
        ONCE, CYCLE_UNTIL_SYNC_END, CYCLE_UNTIL_SYNC_END_WITH_PROGRESS
    }

    PodcastUpdateChecker getAppPodcastUpdateChecker();

    String getCustomUserAgent(Context context);

    String getCustomDownloadID(String appId);

    /**
     * Read as a switch by the library; each implementation decides its value.
     */
    boolean disableAutomaticNotificationPermissionRequest();

    boolean dependOnSystemCommandDomIsReady();
}
