/*
 * Opens each settings sub-page with Robolectric and checks one thing it does: the feature page's
 * image and scanner dialog, and the handoff switch against the stored value. It also covers the
 * history list and its clear action, the desktop-mode switch and seat, and help tips from a local
 * HTTP server or the bundled fallback. The NFC guide and log options pages are checked last. Tests
 * that change process-wide state (system properties, chunk size, a log switch) restore it in
 * finally. The mouse helper builds MouseMessages from protobuf bytes, and hasText searches a view
 * tree for an exact text.
 */
package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.activity.DebugScreensTest;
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
import settings.CapabilityChecker;
import settings.LogOptionsFragment;
import settings.LogTags;
import settings.SettingsPageFragment;
import app.context.PacketRouter;
import app.mirror.util.FusionUtils;
import cast.control.CastStrategyFactory;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.proto.Mouse;
import org.robolectric.android.controller.ActivityController;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The settings sub-pages open by name, show their content and do what their entries say. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubPagesTest {

    @Test
    public void featurePageShowsItsPictureAndTheScannerAsksForTheApp() {
        SettingsFeatureActivity activity = Robolectric.buildActivity(SettingsFeatureActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFeatureFragment);
        DebugScreensTest.assertReachable(activity.findViewById(R.id.preference_image));
        // The scanner button is only checked to show a dialog; its content is not inspected.
        activity.findViewById(R.id.scanner_btn).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void handoffPageSwitchFollowsTheStoredSetting() {
        PortraitSettingsHandoffActivity activity = Robolectric.buildActivity(PortraitSettingsHandoffActivity.class).setup().get();
        SettingsHandoffFragment page = (SettingsHandoffFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingsHandoffFragment");
        CheckBoxPreference handoff = page.findPreference(SettingsHandoffFragment.KEY_HANDOFF);
        // Reads the stored value rather than assuming a default, then flips it through the change
        // callback and checks the box follows.
        boolean enabled = SharedPreferencesUtils.isPadHandOffEnabled(activity);
        assertEquals(enabled, handoff.isChecked());
        page.onPreferenceChange(handoff, !enabled);
        assertEquals(!enabled, handoff.isChecked());
    }

    @Test
    public void historyListsConnectedPcsAndClearEmptiesIt() throws Exception {
        // The joined PC is recorded in connection history under its display name, which becomes
        // the first row on the page.
        try (PeerFixture pc = PeerFixture.joinPc("pc-history", "Office PC", true)) {
            SettingsHistoryActivity activity = Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            SettingsHistoryFragment page = activity.mSettingsHistoryFragment;
            assertEquals("Office PC", page.mPreferenceScreen.getPreference(0).getTitle().toString());

            activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings_history_clear));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming clears the stored history; the main looper is drained so the page refresh
            // runs before both checks.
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
        // callChangeListener runs only the listener, so the check reads the secure setting the
        // listener writes rather than the preference's own value.
        page.mirrorSwitchPreference.callChangeListener(true);
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(),
                SettingHelper.getInstance().getDesktopModeSettingSwitchKey(), 0));
        assertTrue(page.mirrorSeatPreference.isEnabled());
        // Per the assertion, the seat value "left" is stored as 1.
        page.mirrorSeatPreference.callChangeListener("left");
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "pref_key_mirror_seat", 0));
    }

    @Test
    public void helpPageShowsTheServiceTips() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/help", exchange -> {
            // Each qa entry is itself a JSON string, so the inner object is escaped twice; its one
            // key, Pairing, is the text the page must end up showing.
            byte[] body = "{\"result\":\"v2_ok\",\"data\":{\"version\":2,\"qa\":[\"{\\\"Pairing\\\":\\\"Scan the PC code\\\"}\"]}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the help page at the local server; the %s_%s in the query is left for the page to
        // fill.
        System.setProperty("mirror.help.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/help?local=%s_%s");
        try {
            SettingsMoreHelpActivity activity = Robolectric.buildActivity(SettingsMoreHelpActivity.class).setup().get();
            boolean found = false;
            // At most 50 rounds, each 100 ms of looper time plus a 100 ms real sleep, which gives
            // the background fetch time to post its result back to the main thread.
            for (int i = 0; i < 50 && !found; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                found = hasText(activity.getWindow().getDecorView(), "Pairing");
                Thread.sleep(100);
            }
            assertTrue(found);
        } finally {
            // The property is process-wide, so it is cleared for later tests even on failure.
            System.clearProperty("mirror.help.url");
            server.stop(0);
        }
    }

    @Test
    public void helpTipsShowOnceWhenTheRowIsBoundAgain() throws Exception {
        // no help service answers, so each bind's query falls back to the bundled tips
        System.setProperty("mirror.help.url", "http://127.0.0.1:1/help?local=%s_%s");
        try {
            Context context = RuntimeEnvironment.getApplication();
            SettingsMoreHelpPreference tips = new SettingsMoreHelpPreference(context, null);
            PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                    View.inflate(context, R.layout.settings_help_preference, null));
            tips.onBindViewHolder(holder);
            // Binding twice is the case under test: each bind starts a query, and the container
            // must end up with one set of tips, not two.
            tips.onBindViewHolder(holder);
            int count = context.getResources().getStringArray(R.array.settings_tips_title).length;
            // Waits for at least one full set, then gives any late second fill time to land before
            // the exact count check.
            PeerFixture.await("the tips", () -> tips.mContainer.getChildCount() >= count);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(count, tips.mContainer.getChildCount());
        } finally {
            System.clearProperty("mirror.help.url");
        }
    }

    @Test
    public void nfcGuidePageShowsTheGuide() {
        NFCGuideActivity activity = Robolectric.buildActivity(NFCGuideActivity.class).setup().get();
        assertNotNull(activity.guideFragment.mNfcPreference);
        assertEquals(RuntimeEnvironment.getApplication().getString(2131821458), activity.getTitle().toString());
    }

    /**
     * The log options page (pads open it, other devices its portrait twin): its switches write the
     * log categories and the HTTP chunk size; a pad peer's mouse swipe that the app injected shows
     * as its largest delay, and the move entry copies that report.
     */
    @Test
    public void logOptionsPageWritesTheLogSwitchesAndReportsSwipeDelays() throws Exception {
        Mirror app = PeerFixture.startApp();
        Terminal.forId("pad-log").setName("AndroidPad");
        PacketRouter.DeviceMessageHandler pad = new CastStrategyFactory().getRouter()
                .getHandler(FusionUtils.getDeviceTypeCode("pad-log"));
        // the peer's clock says 10 ms between its events; each came 30 ms after the last one here
        pad.onMessage("pad-log", mouse(Mouse.ProtoMouse.Action.LEFT_DOWN, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        pad.onMessage("pad-log", mouse(Mouse.ProtoMouse.Action.MOVE, 5010));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // Relative to the first event, the up arrives 60 ms later here but only 20 ms later on the
        // peer's clock, a 40 ms lag. The move lags 20 ms and the down 0, so 40 is the largest, and
        // the summary must end with it.
        pad.onMessage("pad-log", mouse(Mouse.ProtoMouse.Action.LEFT_UP, 5020));

        Robolectric.buildActivity(SettingsLogOptionsActivity.class).setup();
        assertEquals(PortraitSettingsLogOptionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ActivityController<PortraitSettingsLogOptionsActivity> controller =
                Robolectric.buildActivity(PortraitSettingsLogOptionsActivity.class).setup();
        LogOptionsFragment page = (LogOptionsFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("SettingsLogOptionsFragment");
        // The chunk size is global, so it is saved here and restored in finally.
        int chunkSize = CapabilityChecker.getMaxChunkSize();
        try {
            page.logMessagePreference.performClick();
            assertEquals(page.logMessagePreference.isChecked(), LogTags.isEnabled(LogTags.LogCategory.MESSAGE));
            assertTrue(page.httpBufferPreference.callChangeListener(3));
            // Per this assertion, option value 3 sets a chunk size of 262144 bytes (256 KiB).
            assertEquals(262144, CapabilityChecker.getMaxChunkSize());

            PeerFixture.await("delay report", () -> page.moveInfoPreference.getSummary() != null);
            assertTrue(page.moveInfoPreference.getSummary().toString().endsWith("40"));
            // Clicking the move entry copies its summary text to the clipboard.
            page.moveInfoPreference.performClick();
            assertEquals(page.moveInfoPreference.getSummary().toString(),
                    app.getClipboardManager().getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            // A second click returns the log switch to its state before the test.
            page.logMessagePreference.performClick();
            CapabilityChecker.setMaxChunkSize(chunkSize);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds a protobuf mouse event stamped with the peer-clock time, with state 0 for LEFT_UP and
     * 1 otherwise, and parses it through the same path as incoming bytes.
     */
    static MouseMessage mouse(Mouse.ProtoMouse.Action action, long eventTime) throws Exception {
        return MouseMessage.parse(ByteBuffer.wrap(Mouse.ProtoMouse.newBuilder().setAction(action)
                .setState(action == Mouse.ProtoMouse.Action.LEFT_UP ? 0 : 1).setEventTime(eventTime).build().toByteArray()));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; contentEquals compares against any CharSequence, including spanned text.
     */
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
