package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.EditMessage;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.HostShadows;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.settings.SettingsHomeActivity;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mirror.display.DisplayManagerImpl;


/** The debug screens do what their buttons say. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    /** The app keeps its preferences in a static; the next test's app starts from its own. */
    @After
    public void forgetPreferences() {
        SharedPreferencesUtils.sSp = null;
    }

    @Test
    public void mainButtonsOpenTheDebugPagesAndTheServiceRefreshesTheState() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // every control the page binds on a phone shows within its scroll (exit shows in an IDM group only)
        for (int id : new int[] {R.id.open_mirror, R.id.copy, R.id.try_to_paste, R.id.choose_file_to_edit,
                R.id.drag_panel, R.id.invitation_connect, R.id.invitation_mac, R.id.drag_shadow, R.id.relay_test,
                R.id.debugger_manager, R.id.settings, R.id.advanced_settings, R.id.send_low_battery_message,
                R.id.dnd_mode_auto, R.id.support_sub_screen, R.id.sendRemoteBroadcast, R.id.powerHigh,
                R.id.powerLow, R.id.connection_state, R.id.connection_pad, R.id.connection_phone}) {
            assertReachable(main.findViewById(id));
        }
        int[] buttons = {R.id.settings, R.id.advanced_settings, R.id.debugger_manager, R.id.relay_test, R.id.drag_shadow};
        Class<?>[] pages = {SettingsHomeActivity.class, AdvancedSettingsActivity.class, DebuggerManagerActivity.class,
                DebugRelayActivity.class, DragShadow.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        CheckBox dnd = main.findViewById(R.id.dnd_mode_auto);
        dnd.setChecked(!dnd.isChecked());
        assertEquals(dnd.isChecked(), SharedPreferencesUtils.isDndModeAuto(app));

        // Once the app's start binds MainService, the page shows the connection state.
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) main.findViewById(R.id.connection_state)).getText().toString().contains("Wifi"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_pad).getVisibility());
    }

    @Test
    public void advancedSwitchesWriteTheGlobalConfig() {
        // the app's start loads the stored settings, so the page shows SSL on (its default)
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        AdvancedSettingsActivity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        ToggleButton ssl = activity.findViewById(R.id.ssl_enabled);
        assertTrue(ssl.isChecked());
        // each switch names its setting
        assertEquals("SSL on", ssl.getText().toString());
        assertEquals("HEVC off", ((ToggleButton) activity.findViewById(R.id.hevc_enabled)).getTextOff().toString());
        ssl.performClick();
        assertEquals(ssl.isChecked(), GlobalConfig.isSSLEnabled());
        ToggleButton hevc = activity.findViewById(R.id.hevc_enabled);
        hevc.performClick();
        assertEquals(hevc.isChecked(), GlobalConfig.isHevcEnabled());
    }

    @Test
    public void storedHevcChoiceLeavesP3ToItsOwnSetting() {
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        AdvancedSettingsActivity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        ToggleButton hevc = activity.findViewById(R.id.hevc_enabled);
        hevc.performClick();
        // the next start loads the stored settings again: P3 has none stored, so it keeps its default
        GlobalConfig.reload();
        assertEquals(GlobalConfig.DEFAULT_P3_ENABLED, GlobalConfig.isP3Enabled());
        hevc.performClick();
    }

    @Test
    public void supportListComparesInstalledVersionsWithTheMinimum() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.xiaomi.scanner";
        scanner.versionName = "13";
        scanner.setLongVersionCode(130000);
        shadowOf(app.getPackageManager()).installPackage(scanner);
        CheckSupportAppActivity activity = Robolectric.buildActivity(CheckSupportAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        boolean seen = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String pkg = ((TextView) row.findViewById(R.id.app_pkg)).getText().toString();
            String result = ((TextView) row.findViewById(R.id.app_result)).getText().toString();
            if (pkg.equals("com.xiaomi.scanner")) {
                assertEquals("success", result);
                seen = true;
            } else if (pkg.equals("com.miui.gallery")) {
                assertEquals("fail", result);
            }
        }
        assertTrue(seen);
    }

    @Test
    public void dragShadowClosesWithoutAMirror() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        DragShadow shadow = Robolectric.buildActivity(DragShadow.class).setup().get();
        // No mirror runs here, so there is no delegate with a shadow: the page closes.
        assertTrue(shadow.isFinishing());
    }

    /**
     * With a PC joined, the relay page lists the foreground task and its PC button asks the PC to
     * open it: the entry is taken off the list and the PC's answer (a refusal here) ends the send.
     * A file chosen on the main page for editing is sent to the PC.
     */
    @Test
    public void withAPcRelaySendsTheListedTaskToIt() throws Exception {
        HostShadows.TaskList.top = ComponentName.unflattenFromString("com.example.notes/.Main");
        try (PeerFixture pc = PeerFixture.joinPc("pc-debug", "Debug PC", true)) {
            DebugRelayActivity relay = Robolectric.buildActivity(DebugRelayActivity.class).setup().get();
            RadioButton task = relay.findViewById(R.id.app_1);
            assertEquals(HostShadows.TaskList.top.flattenToString(), task.getText().toString());
            task.setChecked(true);
            relay.findViewById(R.id.button_pc).performClick();
            PeerFixture.await("prepare", () -> prepareSent(pc) != null);
            SimpleEventMessage prepare = prepareSent(pc);
            assertEquals(View.GONE, task.getVisibility());
            pc.send(SimpleEventMessage.prepareAdvancedConnectionResponseMessage(prepare.getSessionId(),
                    SimpleEventMessage.RESULT_PREPARE_ADVANCED_FAIL));
            PeerFixture.await("send ended", () -> !RelayAppLocalHelper.getInstance().isSendingPackage("pc-debug"));
            // the main page's file chosen for editing goes to the PC, named and with its URL
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.onActivityResult(MainActivity.CHOOSE_FILE_TO_EDIT, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.example.files/doc/notes.txt")));
            PeerFixture.await("edit", () -> pc.received(EditMessage.class) != null);
            assertEquals("notes.txt", pc.received(EditMessage.class).name);
        } finally {
            HostShadows.TaskList.top = null;
        }
    }

    /**
     * With a PC joined on its advanced link, the PC's handshake opens the mirror of this screen and
     * the drag shadow page shows the (halved) shadow of the drag the framework reports.
     */
    @Test
    public void withAPcMirroringDragShadowShowsTheDrag() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-shadow", "Shadow PC", false)) {
            pc.link.connectAdvanced();
            PeerFixture.await("advanced link", () -> (pc.terminal.getFlags() & 2) != 0);
            pc.send(pc.handshake(pc.received(HandshakeMessage.class), "Shadow PC"));
            PeerFixture.await("mirror", () -> DisplayManagerImpl.getInstance().getMirrorDelegate() != null);
            MirrorManager.get(pc.app).getMirrorDelegate().onShadowChanged(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888));
            DragShadow shadow = Robolectric.buildActivity(DragShadow.class).setup().get();
            Drawable shown = ((ImageView) shadow.findViewById(R.id.image)).getDrawable();
            assertEquals(40, ((BitmapDrawable) shown).getBitmap().getWidth());
        }
        // the PC leaving ends the mirror and its delegate
        PeerFixture.await("mirror released", () -> DisplayManagerImpl.getInstance().getMirrorDelegate() == null);
    }

    /** The control shows with a size, and scrolling its page brings it into the window. */
    public static void assertReachable(View control) {
        assertTrue(control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        assertTrue(control.getGlobalVisibleRect(new Rect()));
    }

    private static SimpleEventMessage prepareSent(PeerFixture pc) {
        for (Message m : pc.link.getMessages()) {
            if (m instanceof SimpleEventMessage
                    && ((SimpleEventMessage) m).event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION) {
                return (SimpleEventMessage) m;
            }
        }
        return null;
    }
}
