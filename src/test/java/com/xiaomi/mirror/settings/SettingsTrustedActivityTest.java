/*
 * The trusted-devices settings page is checked against the shared TrustedTerminalManager
 * singleton. One terminal is registered and confirmed before the activity is built, so the page's
 * list holds exactly one row when it first fills. The test then drives that row's delete action
 * through its confirm dialog and checks that the manager and the page both lose the terminal.
 */
package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.xiaomi.mirror.connection.TrustedTerminalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sub-pages: the trusted-devices page lists each trusted terminal, and its delete action,
 * once confirmed, removes the terminal and the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTrustedActivityTest {

    @Test
    public void listsTrustedTerminalAndDeletesIt() {
        // How a PC becomes trusted: added when the user trusts it, confirmed with its key.
        TrustedTerminalManager.getInstance().addTerminal("pc-1", "Desk PC");
        // confirmTerminal is called only after requestReconfirm has passed in the key. The
        // activity is built after both calls, so the page lists the terminal when it first loads.
        TrustedTerminalManager.getInstance().requestReconfirm("pc-1", "key");
        TrustedTerminalManager.getInstance().confirmTerminal("pc-1");
        SettingsTrustedActivity activity = Robolectric.buildActivity(SettingsTrustedActivity.class).setup().get();
        // Idling the main looper runs work posted during setup, so the preference category is
        // filled before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTrustedFragment page = activity.mSettingsTrustedFragment;
        assertEquals(1, page.mPreferenceCategory.getPreferenceCount());
        SettingsHomeDevicePreference row = (SettingsHomeDevicePreference) page.mPreferenceCategory.getPreference(0);
        assertEquals("Desk PC", row.mBossName.toString());

        // Calling the row's action listener opens the confirm dialog, which ShadowDialog then
        // returns as the latest dialog shown.
        row.mActionClickListener.onClick(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal work posted by the positive button runs here, before the manager and the list
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TrustedTerminalManager.getInstance().isTrusted("pc-1"));
        assertEquals(0, page.mPreferenceCategory.getPreferenceCount());
        // With no rows left, the empty-state preference becomes visible.
        assertTrue(page.mEmptyPreference.isVisible());
    }
}
