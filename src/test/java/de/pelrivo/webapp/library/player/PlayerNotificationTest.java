package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The buttons of the media notification reach the player service as media keys, and its session
 * pauses and resumes the stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerNotificationTest {

    /** Presses the media notification's button with the given title and returns the key the player service gets. */
    private static int press(PlayerPage page, String title) throws Exception {
        NotificationManager manager = (NotificationManager) page.session.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] found = new Notification.Action[1];
        // the notification shows the button once the player's state reached it
        page.session.await(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    if (title.contentEquals(action.title)) {
                        found[0] = action;
                    }
                }
            }
            return found[0] != null;
        }, 20000);
        Notification.Action button = found[0];
        assertNotNull("no button " + title, button);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        button.actionIntent.send();
        page.settle(200);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ExoPlayerService.class.getName(), started.getComponent().getClassName());
        page.session.deliverStartedServices();
        return ((KeyEvent) started.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
    }

    @Test
    public void theNotificationButtonsPauseAndResumeTheStream() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            page.call("player.play", "{\"url\":\"" + server.url("show", 30) + "\",\"tag\":\"show\",\"metaTitle\":\"Show\"}");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"");
            assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, press(page, "Pause"));
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"");
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, press(page, "Play"));
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"");

            // a stream the page marks as not seekable gets a stop button
            page.call("player.play", "{\"url\":\"" + server.url("radio", 30) + "\",\"tag\":\"radio\",\"isSeekable\":false}");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"", "\"tag\":\"radio\"");
            // (the session takes the stop key only for a live stream, which a file is not)
            assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, press(page, "Stop"));
        }
    }
}
