/*
 * Supplies fallback settings for a ResourceHelper as static methods that each take the helper
 * instance. Only hasOnBoardingPages reads that instance. Every other method ignores it and returns
 * a fixed answer: disabled flags, null overrides, pages and snackbars, resource id zero, fixed
 * metadata keys, a three-hour interval, a single splash cycle, or a new general podcast update
 * checker.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import de.pelrivo.webapp.library.podcasts.GeneralPodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

public abstract class ResourceHelperDefaults {

    public static boolean isAutoPlayEnabled(ResourceHelper inst) {

        return false;
    }

    public static boolean isDownloadEnabled(ResourceHelper inst) {

        return false;
    }

    public static PodcastUpdateChecker createUpdateChecker(ResourceHelper inst) {

        // A new checker is built on every call, so callers never share one instance through this
        // method.
        return new GeneralPodcastUpdateChecker();
    }

    /**
     * Worked out as 3 × 60 × 60 × 1000 milliseconds.
     */
    public static long getUpdateIntervalMillis(ResourceHelper inst) {

        // three hours
        return 10800000L;
    }

    public static String getOverrideString(ResourceHelper inst, String id) {

        return null;
    }

    public static int getDefaultResId(ResourceHelper inst) {

        return 0;
    }

    /**
     * The three key methods return fixed lowercase keys no matter which helper is passed.
     */
    public static String getArtistKey(ResourceHelper inst) {

        return "artist";
    }

    public static String getCoverKey(ResourceHelper inst) {

        return "cover";
    }

    public static String getTitleKey(ResourceHelper inst) {

        return "title";
    }

    public static OnBoardingPage getOnBoardingPage(ResourceHelper inst, int index) {

        return null;
    }

    public static Snackbar createSnackbar(ResourceHelper inst, Context context, View view) {

        return null;
    }

    public static ResourceHelper.SplashAnimationCycle getSplashAnimationCycle(ResourceHelper inst) {

        return ResourceHelper.SplashAnimationCycle.ONCE;
    }

    public static boolean hasOnBoardingPages(ResourceHelper inst) {

        OnBoardingPage[] onBoardingPages = inst.getOnBoardingPages();
        // Null and zero-length arrays both count as having no pages. inst must be non-null because
        // it is dereferenced here.
        return onBoardingPages != null && onBoardingPages.length > 0;
    }
}
