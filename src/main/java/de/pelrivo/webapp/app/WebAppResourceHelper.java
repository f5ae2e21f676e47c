/*
 * Supplies this app's resource choices to the library through the ResourceHelper interface. Fixed
 * resources come straight from R, and URLs are read as strings through the stored context. Most
 * other answers are delegated to ResourceHelperDefaults with this instance passed in, so those
 * defaults can call back into the values set here. The onboarding pages are built on the first
 * request and then kept in a field.
 */
package de.pelrivo.webapp.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.ResourceHelperDefaults;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButton;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButtonImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingHorizontalButtonPosition;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingVerticalButtonPosition;

/**
 * This app's resources; what it does not set comes from {@link ResourceHelperDefaults}.
 */
public class WebAppResourceHelper implements ResourceHelper {

    /**
     * Context given at construction and used for strings and colours; methods that receive their
     * own context use that one instead.
     */
    private final Context context;
    /**
     * Null until getOnBoardingPages first runs; after that, the same array is returned on each
     * call.
     */
    private OnBoardingPage[] onBoardingPages;

    public WebAppResourceHelper(Context context) {
        this.context = context;
    }

    @Override
    public int getSplashAnimation() {
        return R.raw.splash;
    }

    @Override
    public SplashAnimationCycle getSplashAnimationCycle() {
        return ResourceHelperDefaults.getSplashAnimationCycle(this);
    }

    @Override
    public Snackbar getReloadSnackbar(Context context, View view) {
        // The context parameter shadows the field, so the snackbar is made with the caller's
        // context and view.
        return ResourceHelperDefaults.createSnackbar(this, context, view);
    }

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification_small;
    }

    @Override
    public int getJWTKeyResource() {
        return R.string.jwt_key;
    }

    @Override
    public String getMetadataCoverKey() {
        return ResourceHelperDefaults.getCoverKey(this);
    }

    @Override
    public String getMetadataArtistKey() {
        return ResourceHelperDefaults.getArtistKey(this);
    }

    @Override
    public String getMetadataTitleKey() {
        return ResourceHelperDefaults.getTitleKey(this);
    }

    @Override
    public String getMainURL() {
        return context.getString(R.string.main_url);
    }

    @Override
    public String getDataSyncURL() {
        return context.getString(R.string.data_sync_url);
    }

    @Override
    public String getImageSyncURL() {
        return context.getString(R.string.image_sync_url);
    }

    @Override
    public long getBGSyncInterval() {
        return ResourceHelperDefaults.getUpdateIntervalMillis(this);
    }

    @Override
    public boolean hasOnBoardingPages() {
        return ResourceHelperDefaults.hasOnBoardingPages(this);
    }

    @Override
    public OnBoardingPage[] getOnBoardingPages() {
        if (onBoardingPages == null) {
            // Two pages, each built from the colour and string resources that share its number.
            onBoardingPages = new OnBoardingPage[]{
                    page(R.color.onboarding_page_1, R.string.onboarding_page_1),
                    page(R.color.onboarding_page_2, R.string.onboarding_page_2)};
        }
        return onBoardingPages;
    }

    private OnBoardingPage page(int color, int text) {
        // Color.valueOf turns the resolved ARGB int into a Color for the background. A single
        // button is placed centred horizontally at the PERCENT_50 vertical position, with an image
        // built from the resolved text and null as its last argument.
        return new OnBoardingPage.Builder(new OnBoardingBackgroundImage(Color.valueOf(context.getColor(color))))
                .addButton(new OnBoardingButton(OnBoardingHorizontalButtonPosition.CENTER,
                        OnBoardingVerticalButtonPosition.PERCENT_50,
                        new OnBoardingButtonImage(context.getString(text)), null))
                .build();
    }

    @Override
    public OnBoardingPage getOnBoardingPageAt(int position) {
        return ResourceHelperDefaults.getOnBoardingPage(this, position);
    }

    @Override
    public PodcastUpdateChecker getAppPodcastUpdateChecker() {
        return ResourceHelperDefaults.createUpdateChecker(this);
    }

    @Override
    public String getCustomUserAgent(Context context) {
        // Null is returned for both the user agent and the download id, whatever the arguments
        // are.
        return null;
    }

    @Override
    public String getCustomDownloadID(String appId) {
        return null;
    }

    @Override
    public boolean disableAutomaticNotificationPermissionRequest() {
        // This returns false, and so does dependOnSystemCommandDomIsReady below, so this app turns
        // neither switch on.
        return false;
    }

    @Override
    public boolean dependOnSystemCommandDomIsReady() {
        return false;
    }
}
