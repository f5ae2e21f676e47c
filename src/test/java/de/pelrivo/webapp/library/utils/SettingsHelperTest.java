/*
 * Checks SettingsHelper's set of strings kept under one key as a single string, with each entry
 * enclosed by # marks, as in #a#ab#. add and remove return whether they changed the set, and
 * contains matches only whole entries.
 */
package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void valueSetKeepsWholeEntriesOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SettingsHelper.add(context, "set", "a"));
        assertTrue(SettingsHelper.add(context, "set", "ab"));
        assertFalse(SettingsHelper.add(context, "set", "a"));
        assertEquals("#a#ab#", SettingsHelper.getString(context, "set"));
        // b is only a part of the entry ab, so it is not contained.
        assertFalse(SettingsHelper.contains(context, "set", "b"));

        assertTrue(SettingsHelper.remove(context, "set", "ab"));
        assertFalse(SettingsHelper.remove(context, "set", "ab"));
        assertTrue(SettingsHelper.contains(context, "set", "a"));
        assertFalse(SettingsHelper.contains(context, "set", "ab"));

        // an entry that ends like the removed one stays whole
        assertTrue(SettingsHelper.add(context, "set", "ba"));
        assertTrue(SettingsHelper.remove(context, "set", "a"));
        // Removing a takes out the whole entry a only, so the a at the end of ba stays.
        assertEquals("#ba#", SettingsHelper.getString(context, "set"));
    }
}
