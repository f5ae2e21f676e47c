/*
 * Checks what MainActivity shows from launch: the splash animation, the sync screen with its
 * progress and no-internet icon, and the onboarding that follows. Because these screens change
 * during startup, onSplash registers lifecycle callbacks before AppSession.start(), so a test can
 * hook listeners onto the splash's Lottie view right after onCreate. shown() samples which start
 * views are visible at a given moment. CyclingApp swaps in a resource helper whose splash repeats
 * until the first sync ends.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.app.WebApp;
import de.pelrivo.webapp.app.WebAppResourceHelper;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Splash, sync screen and the no-internet icon from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreensStartTest {

    /** The app with a splash that loops until the first sync ends, with progress. */
    public static class CyclingApp extends WebApp {
        @Override
        protected ResourceHelper getResourceHelperInternal() {
            return new WebAppResourceHelper(this) {
                @Override
                public SplashAnimationCycle getSplashAnimationCycle() {
                    return SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS;
                }
            };
        }
    }

    @Test
    public void splashPlaysOnceThenTheOnboardingShows() throws Exception {
        // Only onAnimationStart adds to this list, so its size counts how often the splash
        // started.
        List<String> events = new ArrayList<>();
        onSplash((activity, lottie) -> lottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                events.add("start " + shown(activity));
            }
        }));
        AppSession session = AppSession.start();
        // Waits up to 5 s until no splash screen is shown any more.
        session.await(() -> !session.screen().startsWith("splash"), 5000);

        LottieAnimationView lottie = session.activity.findViewById(R.id.animation_view);
        assertNotNull(lottie.getComposition());
        // The loaded composition ends at frame 30, within a tolerance of 0.1.
        assertEquals(30f, lottie.getComposition().getEndFrame(), 0.1f);
        assertFalse(lottie.isAnimating());
        // the splash ran before the onboarding, which shows once it has ended
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("start splash") && !events.get(0).contains("onboarding"));
        assertEquals("onboarding", session.screen());
        // Read with default false, so true here means that showing the onboarding stored the flag.
        assertTrue(SettingsHelper.getBoolean(session.activity, "pref_onboarding_shown", false));
    }

    @Test
    @Config(application = CyclingApp.class)
    public void splashLoopsWithProgressUntilTheFirstSyncEnds() throws Exception {
        List<String> events = new ArrayList<>();
        // Right after creation, records whether the splash and the sync progress views are
        // visible.
        onSplash((activity, lottie) -> {
            events.add("created splash " + (activity.findViewById(R.id.animation_splash).getVisibility() == View.VISIBLE)
                    + " progress " + (activity.findViewById(R.id.animation_sync_progress).getVisibility() == View.VISIBLE));
            lottie.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Records the first_sync_status preference at cancel time, to show that the
                    // sync had ended before the splash stopped.
                    events.add("cancel synced " + SettingsHelper.getBoolean(activity, "first_sync_status", false));
                }
            });
        });
        AppSession session = AppSession.start();
        session.idle();

        LottieAnimationView lottie = session.activity.findViewById(R.id.animation_view);
        // The cycling mode sets an infinite repeat count on the Lottie view.
        assertEquals(ValueAnimator.INFINITE, lottie.getRepeatCount());
        // stopped by the end of the first sync, whether it had begun to play or not
        assertEquals("[created splash true progress true, cancel synced true]", events.toString());
        assertFalse(lottie.isAnimating());
        // the cancelled splash goes on to the onboarding of the first run
        assertEquals("onboarding", session.screen());
    }

    @Test
    public void offlineFirstStartShowsTheNoInternetIconUntilTheNetworkComes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current active network is kept so that it can be restored later; setting null then
        // makes the start offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        List<String> seen = new ArrayList<>();
        // After 3000 ms on the main looper, this samples the visible screens once and then
        // restores the network.
        onSplash((activity, lottie) -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            seen.add(shown(activity));
            // the network comes back: Android tells the registered receivers
            shadowOf(cm).setActiveNetworkInfo(network);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }, 3000));

        AppSession session = AppSession.start();
        // offline: sync screen with the no-internet icon, no progress, the splash and onboarding done
        assertEquals("[sync no-internet onboarding]", seen.toString());
        assertTrue(session.pageLoaded());
        // At the end only the onboarding remains: removing "onboarding" from "onboarding" leaves
        // "".
        assertEquals("", shown(session.activity).replace("onboarding", "").trim());
    }

    /** Runs the action on the splash's Lottie view once MainActivity is created. */
    private static void onSplash(SplashAction action) {
        ((android.app.Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(
                new android.app.Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                        // Runs after onCreate, so the content view exists and findViewById can
                        // find the Lottie view.
                        action.run(activity, activity.findViewById(R.id.animation_view));
                    }

                    // The remaining callbacks must be implemented and have nothing to do here.
                    @Override public void onActivityCreated(Activity a, Bundle b) { }
                    @Override public void onActivityStarted(Activity a) { }
                    @Override public void onActivityResumed(Activity a) { }
                    @Override public void onActivityPaused(Activity a) { }
                    @Override public void onActivityStopped(Activity a) { }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                    @Override public void onActivityDestroyed(Activity a) { }
                });
    }

    /**
     * Receives the created activity and its splash animation view.
     */
    private interface SplashAction {
        void run(Activity activity, LottieAnimationView lottie);
    }

    /** The start screens that are shown, top first. */
    private static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        // The ids and the names are parallel arrays: index i in both describes the same view, so a
        // new view needs an entry in each.
        int[] ids = {R.id.animation_splash, R.id.animation_sync_progress, R.id.sync_screen, R.id.sync_progress,
                R.id.no_internet_icon, R.id.onboarding};
        String[] names = {"splash", "progress", "sync", "sync-progress", "no-internet", "onboarding"};
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            // isShown is true only if the view and all its ancestors are visible; ids missing from
            // the layout give null and are skipped.
            if (view != null && view.isShown()) {
                // The space is added only between names, e.g. "sync no-internet".
                out.append(out.length() > 0 ? " " : "").append(names[i]);
            }
        }
        return out.toString();
    }
}
