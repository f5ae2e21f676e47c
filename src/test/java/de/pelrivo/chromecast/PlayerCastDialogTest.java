/*
 * Checks that while the app leaves casting off, the cast manager stays uninitialised and the
 * page's request for the cast dialog is refused. The refusal is the error "400", and no dialog
 * appears. The player page is closed by try-with-resources.
 */
package de.pelrivo.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.pelrivo.webapp.library.player.PlayerPage;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PlayerCastDialogTest {

    @Test
    public void theCastDialogIsRefusedWhileTheAppLeavesCastingOff() throws Exception {
        try (PlayerPage page = PlayerPage.start()) {
            assertFalse(KonsoleCast.getInstance().isCastFeatureEnabled());
            assertFalse(KonsoleCast.getInstance().isInitialized());
            assertEquals("{\"error\":\"400\"}", page.call("player.showCastDialog", "{}"));
            // The refusal is answered at once; the wait afterwards gives any posted dialog time to
            // appear before ShadowDialog is checked.
            page.settle(300);
            assertNull(ShadowDialog.getLatestDialog());
            // with no cast device a play stays on the phone
            assertFalse(KonsoleCast.getInstance().isConnected());
        }
    }
}
