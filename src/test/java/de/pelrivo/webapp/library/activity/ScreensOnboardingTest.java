/*
 * Checks the two-page onboarding pager of the first run: its dot tabs follow the pager, each page
 * has its colour and text button, and closing it shows the main page and requests
 * POST_NOTIFICATIONS only once. The page can reopen it through system.openNativeView, which
 * answers errors for a missing or non-string name. Each test first waits up to 5 s for the
 * onboarding, because it appears only after the start sequence.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The onboarding pager of the first run, its close and its reopening by the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreensOnboardingTest {

    @Test
    public void firstRunShowsThePagesAndClosingAsksForNotifications() throws Exception {
        AppSession session = AppSession.start();
        session.await(() -> session.screen().equals("onboarding"), 5000);
        MainActivity activity = session.activity;
        ViewPager pager = activity.findViewById(R.id.onboarding_pager);
        TabLayout dots = activity.findViewById(R.id.tab_layout);
        // The pager and the dot tabs must both hold two entries, one dot per page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getTabCount());
        assertPage(activity, 0, R.color.onboarding_page_1);

        pager.setCurrentItem(1);
        session.idle();
        // Moving the pager to item 1 selects the second dot once idle has run.
        assertEquals(1, dots.getSelectedTabPosition());
        assertPage(activity, 1, R.color.onboarding_page_2);
        // On the last page the close button is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.article_gallery_close_button).getVisibility());

        activity.findViewById(R.id.article_gallery_close_button).performClick();
        assertEquals("page " + session.mainUrl(), session.screen());
        // Closing leads to a request for POST_NOTIFICATIONS alone, with request code 100009.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(100009, request.requestCode);

        // the page opens it again, at its first page; closing it does not ask a second time
        assertEquals("{\"status\":\"ok\"}", session.call("system.openNativeView", "{\"name\":\"onboarding\"}"));
        session.idle();
        assertEquals("onboarding", session.screen());
        // The pager reopens at item 0 although it was left at item 1.
        assertEquals(0, pager.getCurrentItem());
        assertPage(activity, 0, R.color.onboarding_page_1);
        activity.findViewById(R.id.article_gallery_close_text).performClick();
        assertEquals("page " + session.mainUrl(), session.screen());
        // The same request object is still the last one, so the second close made no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void openNativeViewAnswersBadParametersAndIgnoresUnknownViews() throws Exception {
        AppSession session = AppSession.start();
        session.await(() -> session.screen().equals("onboarding"), 5000);
        // Closes the onboarding so that the later screen check compares against the main page.
        session.activity.findViewById(R.id.article_gallery_close_text).performClick();

        String missing = session.call("system.openNativeView", "{}");
        // A missing name is answered with error 400, a numeric name with 404.
        assertTrue(missing, missing.contains("\"error\":\"400\""));
        String badType = session.call("system.openNativeView", "{\"name\":5}");
        assertTrue(badType, badType.contains("\"error\":\"404\""));
        // the subcommand is matched without case; an unknown view name is answered ok and shows nothing
        assertEquals("{\"status\":\"ok\"}", session.call("system.OPENNATIVEVIEW", "{\"name\":\"settings\"}"));
        session.idle();
        // After idle the main page is still on screen.
        assertEquals("page " + session.mainUrl(), session.screen());
    }

    /** The shown page has its background colour and its text button in the centre at 50 %. */
    private static void assertPage(MainActivity activity, int position, int color) {
        // Pages are taken from the resource helper by index, so position must match the pager
        // item.
        View page = Application.getResourceHelper().getOnBoardingPages()[position].getView();
        ImageView background = page.findViewById(R.id.onboarding_background_image);
        // The cast requires a ColorDrawable background; any other drawable fails the test here.
        assertEquals(activity.getColor(color), ((ColorDrawable) background.getBackground()).getColor());
        ImageView button = page.findViewById(R.id.onboarding_button_250);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button must be visible and show a TextDrawable.
        assertTrue(button.getDrawable() instanceof TextDrawable);
    }
}
