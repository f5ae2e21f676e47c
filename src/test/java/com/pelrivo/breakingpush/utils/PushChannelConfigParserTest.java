/*
 * Checks the notification channel config parser. It reads the app's channel XML into the library's
 * own NotificationChannel objects, turns the default one into an Android channel, and picks the
 * default from a list. NotificationChannel without a package is the library's type from this
 * package. The Android class is written out in full wherever it is meant.
 */
package com.pelrivo.breakingpush.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.pelrivo.breakingpush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushChannelConfigParserTest {

    @Test
    public void theAppsChannelConfigGivesItsDefaultChannel() {
        // Parsing the app's resource must give exactly one channel, and it must be marked default.
        List<NotificationChannel> channels =
                NotificationChannelConfigParser.parse(RuntimeEnvironment.getApplication(), R.xml.channel_config);
        assertEquals(1, channels.size());
        NotificationChannel channel = channels.get(0);
        assertEquals("breaking_push_default", channel.getId());
        assertEquals("News", channel.getName());
        assertEquals("Breaking news and updates", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.isDefault());

        // The Android channel carries the same id, name, description and importance; its name is a
        // CharSequence, hence toString().
        android.app.NotificationChannel android =
                NotificationChannelConfigParser.getDefaultAndroidNotificationChannel(channels);
        assertEquals("breaking_push_default", android.getId());
        assertEquals("News", android.getName().toString());
        assertEquals("Breaking news and updates", android.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, android.getImportance());
    }

    @Test
    public void theDefaultIsTheMarkedChannelElseTheFirst() {
        NotificationChannel first = new NotificationChannel("a", "A", null, NotificationManager.IMPORTANCE_LOW, false);
        NotificationChannel marked = new NotificationChannel("b", "B", null, NotificationManager.IMPORTANCE_LOW, true);
        NotificationChannel other = new NotificationChannel("c", "C", null, NotificationManager.IMPORTANCE_LOW, false);
        // Trace: with b marked among a, b, c the result is b; with no mark among a and c it falls
        // back to the first, a; an empty list and null both give null instead of throwing.
        assertEquals(marked, NotificationChannelConfigParser.getDefaultChannel(Arrays.asList(first, marked, other)));
        assertEquals(first, NotificationChannelConfigParser.getDefaultChannel(Arrays.asList(first, other)));
        assertNull(NotificationChannelConfigParser.getDefaultChannel(Collections.emptyList()));
        assertNull(NotificationChannelConfigParser.getDefaultChannel(null));
    }
}
