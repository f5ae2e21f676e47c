/*
 * Checks the push library's key-value configuration and its channel list on the singleton that the
 * app's start has already set up. The first test registers a listener, then writes and removes
 * entries. It shows that "dk" reads and writes the Application's device key instead of a separate
 * entry, so that key is in every map a listener receives. The second test feeds names through the
 * list, array and single-name entry points. It checks insertion order, dropped duplicates, the
 * empty name becoming "DEF", and full clearing.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;

import de.pelrivo.webapp.library.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The configuration store and the channel list of the push library, as set up by the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushConfigurationTest {

    @Test
    public void configurationEntriesAreStoredAndTheDeviceKeyIsTheAppsOne() {
        BreakingPush push = BreakingPush.getInstance();
        assertTrue(push.isInitialized());
        List<Map<String, String>> updates = new ArrayList<>();
        PushConfigurationUpdateListener listener = updates::add;
        // The instance is shared by every test in the process, so the listener is removed in the
        // finally block; otherwise later tests would keep adding to this list.
        push.registerConfigurationChangeListener(listener);
        try {
            assertNull(push.getConfiguration("uc"));
            push.addConfiguration("uc", "user-1");
            assertEquals("user-1", push.getConfiguration("uc"));
            // listeners get every entry, the device key included
            Map<String, String> last = updates.get(updates.size() - 1);
            assertEquals("user-1", last.get("uc"));
            assertEquals(Application.getInstance().getDeviceKey(), last.get("dk"));

            // "dk" is the device key the app keeps
            assertEquals(Application.getInstance().getDeviceKey(), push.getConfiguration("dk"));
            // Writing "dk" goes through to the Application, so the library and the app cannot hold
            // different device keys.
            push.addConfiguration("dk", "device-2");
            assertEquals("device-2", Application.getInstance().getDeviceKey());

            push.removeConfiguration("uc");
            assertNull(push.getConfiguration("uc"));
            // The update sent after a removal is the whole map without the key, not a message
            // naming the removed key.
            assertFalse(updates.get(updates.size() - 1).containsKey("uc"));
            assertEquals("device-2", push.getConfiguration("dk"));
        } finally {
            push.unregisterConfigurationChangeListener(listener);
        }
    }

    @Test
    public void channelListsTakeEmptyNamesAsTheDefaultChannelAndHoldEachOnce() {
        BreakingPush push = BreakingPush.getInstance();
        // Expects an empty list at the start, so it relies on no earlier test leaving channels;
        // this test clears them at the end with unSubscribeAll.
        assertEquals(Collections.emptyList(), push.getSubscribedChannels());
        // Trace: "a" is added, "" becomes "DEF" and the second "a" is dropped; null then adds
        // nothing new, and "b" is appended, giving a, DEF, b in insertion order.
        push.subscribeToPushChannels(Arrays.asList("a", "", "a"));
        push.subscribe(null);
        push.subscribeToPushChannels(new String[]{"b"});
        assertEquals(Arrays.asList("a", "DEF", "b"), push.getSubscribedChannels());

        push.unsubscribeToPushChannels(new String[]{"a"});
        // unSubscribe("") removes "DEF", matching how the empty name was added.
        push.unSubscribe("");
        assertEquals(Collections.singletonList("b"), push.getSubscribedChannels());
        // An empty array and an unknown name both leave the list as it was and raise nothing.
        push.subscribeToPushChannels(new String[0]);
        push.unsubscribeToPushChannels(Arrays.asList("unknown"));
        assertEquals(Collections.singletonList("b"), push.getSubscribedChannels());

        push.unSubscribeAll();
        assertEquals(Collections.emptyList(), push.getSubscribedChannels());
    }
}
