package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.HistoryTerminalManager;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.settings.nfc.NFCGuideActivity;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import drariro.setting.SettingHelper;
import settings.SettingsPageFragment;
import java.nio.charset.StandardCharsets;

/** Job 2: the settings sub-pages open by name, show their content and do what their entries say. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubPagesTest {

    @Test
    public void featurePageShowsItsPictureAndTheScannerAsksForTheApp() {
        SettingsFeatureActivity activity = Robolectric.buildActivity(SettingsFeatureActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFeatureFragment);
        activity.findViewById(R.id.scanner_btn).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void handoffPageSwitchFollowsTheStoredSetting() {
        PortraitSettingsHandoffActivity activity = Robolectric.buildActivity(PortraitSettingsHandoffActivity.class).setup().get();
        SettingsHandoffFragment page = (SettingsHandoffFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingsHandoffFragment");
        CheckBoxPreference handoff = page.findPreference(SettingsHandoffFragment.KEY_HANDOFF);
        boolean enabled = SharedPreferencesUtils.isPadHandOffEnabled(activity);
        assertEquals(enabled, handoff.isChecked());
        page.onPreferenceChange(handoff, !enabled);
        assertEquals(!enabled, handoff.isChecked());
    }

    @Test
    public void historyListsConnectedPcsAndClearEmptiesIt() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-history", "Office PC", true)) {
            SettingsHistoryActivity activity = Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            SettingsHistoryFragment page = activity.mSettingsHistoryFragment;
            assertEquals("Office PC", page.mPreferenceScreen.getPreference(0).getTitle().toString());

            activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings_history_clear));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(HistoryTerminalManager.get().getConnectHistoryLogs().isEmpty());
            assertTrue(page.isEmpty());
        }
    }

    @Test
    public void settingsPageSwitchesDesktopModeAndItsSeat() {
        SettingsPageActivity activity = Robolectric.buildActivity(SettingsPageActivity.class).setup().get();
        SettingsPageFragment page = (SettingsPageFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_page_activity_view);
        page.mirrorSwitchPreference.callChangeListener(true);
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(),
                SettingHelper.getInstance().getDesktopModeSettingSwitchKey(), 0));
        assertTrue(page.mirrorSeatPreference.isEnabled());
        page.mirrorSeatPreference.callChangeListener("left");
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "pref_key_mirror_seat", 0));
    }

    @Test
    public void helpPageShowsTheServiceTips() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/help", exchange -> {
            byte[] body = "{\"result\":\"v2_ok\",\"data\":{\"version\":2,\"qa\":[\"{\\\"Pairing\\\":\\\"Scan the PC code\\\"}\"]}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("mirror.help.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/help?local=%s_%s");
        try {
            SettingsMoreHelpActivity activity = Robolectric.buildActivity(SettingsMoreHelpActivity.class).setup().get();
            boolean found = false;
            for (int i = 0; i < 50 && !found; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                found = hasText(activity.getWindow().getDecorView(), "Pairing");
                Thread.sleep(100);
            }
            assertTrue(found);
        } finally {
            System.clearProperty("mirror.help.url");
            server.stop(0);
        }
    }

    @Test
    public void nfcGuidePageShowsTheGuide() {
        NFCGuideActivity activity = Robolectric.buildActivity(NFCGuideActivity.class).setup().get();
        assertNotNull(activity.guideFragment.mNfcPreference);
        assertEquals(RuntimeEnvironment.getApplication().getString(2131821458), activity.getTitle().toString());
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
