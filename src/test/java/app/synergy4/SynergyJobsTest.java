/*
 * Tests of how this device acts on capability declarations and on commands and handshakes from
 * peers, each driven by calling the receiving handler directly rather than through a transport.
 * Some tests work on the bare Robolectric application; the others first call startApp so that
 * MainService and its managers exist. Work that a handler posts to the main looper is run by
 * idling that looper before each assertion. Per-peer state is read back through Terminal.forId,
 * which a handshake's id fills. Singletons such as CapabilityManager and CameraWarningDialog keep
 * state across calls, so tests reset them where they depend on it.
 */
package app.synergy4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.CtrlMessage;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.FeatureMessage;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;

import app.devicehandler.GarviZoDeviceHandler;
import app.lyra3.LyraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Jobs: capabilities that other apps declare on QUERY_CAPABILITY receivers are collected, and a
 * peer's volume and do-not-disturb commands act on this device (volume on its 0-10000 scale), and
 * a peer's handshake fills its terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class SynergyJobsTest {

    @Test
    public void collectsDeclaredCapabilities() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.example.notes";
        receiver.activityInfo.name = "com.example.notes.CapabilityReceiver";
        receiver.activityInfo.metaData = new Bundle();
        // The declaration is a semicolon-separated list, so one metadata string can name several
        // capabilities; the test expects the second entry, "share", to count on its own.
        receiver.activityInfo.metaData.putString("com.xiaomi.mirror.capability", "edit;share");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.xiaomi.mirror.action.QUERY_CAPABILITY"), receiver);

        // Each test starts a new app, so the map an earlier test loaded is loaded again.
        CapabilityManager.getInstance().initialized = false;
        // Without an account Mirror.init stops early; the handshake's getCapabilities loads the map.
        CapabilityManager.getInstance().getCapabilities();
        assertTrue(CapabilityManager.getInstance().hasCapability("com.example.notes", "share"));
    }

    /**
     * The command's value is on the peer's 0-10000 scale, so 5000 is half of this device's music
     * range.
     */
    @Test
    public void peerVolumeCommandSetsMediaVolume() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 1;
        msg.value = 5000;
        DeviceCtrlHandler.getInstance().handleCtrlMessage(msg);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division sets the expected level, so with a maximum of 15 the test expects 7.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void peerDndCommandSetsInterruptionFilter() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Changing the interruption filter needs notification policy access, so the shadow is told
        // that access is granted before the command arrives.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 0;
        // For ctrlType 0 the command's value is a NotificationManager filter constant, and the
        // assertion below expects that same constant to be applied unchanged.
        msg.value = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
        DeviceCtrlHandler.getInstance().handleCtrlMessage(msg);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void handshakeFillsPeerTerminal() {
        // MainService creates the managers once the app is initialized.
        Mirror.getApp().createServices();
        HandshakeMessage handshake = new HandshakeMessage();
        handshake.capabilities = new HashMap<>();
        handshake.capabilities.put("com.drariro.service", "media_switch");
        handshake.productName = "peer-car";
        // The capabilities map is keyed by package name, and the terminal registered under
        // "peer-1" is expected to keep it as sent.
        LyraManager.getInstance().onNewHandshake(handshake, "peer-1");
        Terminal peer = Terminal.forId("peer-1");
        assertEquals("media_switch", peer.getCapabilities().get("com.drariro.service"));
    }

    /** Starts the app as the UI does (init(true)) and creates the MainService that init starts. */
    private static Mirror startApp() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        // create() runs MainService.onCreate, which the later tests need before the handlers they
        // call have their managers.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        return app;
    }

    @Test
    public void peerPaperModeAndFeatureCommandsActOnThisDevice() {
        Mirror app = startApp();
        Terminal car = Terminal.forId("car-2");
        // The transport hands each decoded peer message to the message manager's handler.
        MessageManagerImpl handler = MessageManagerImpl.get();
        CtrlMessage paper = new CtrlMessage();
        paper.ctrlType = 3;
        paper.value = 1;
        // postMessage only queues the message, so the main looper has to be idled before the
        // setting can be read.
        handler.postMessage(car, paper);
        shadowOf(Looper.getMainLooper()).idle();
        // The default of 0 means the assertion fails if the setting was never written, not only if
        // it was written as 0.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "screen_paper_mode_enabled", 0));

        handler.postMessage(car, FeatureMessage.generateMsg(new ArrayList<>(List.of(1)), 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The feature message's second argument, 2, is expected to become the terminal's connect
        // mode.
        assertEquals(2, car.getConnectMode());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so the test assumes the feature change sends its
        // broadcast after any other one from this test.
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("miui.intent.action.MIRROR_DEVICE_CHANGED", changed.getAction());
        assertEquals(1, changed.getIntExtra("device_state", 0));
    }

    @Test
    public void peerWakeUpRequestWakesTheScreen() {
        startApp();
        DeviceStatusMessage wake = new DeviceStatusMessage();
        wake.type = 9;
        wake.requestWakeUp = true;
        // onMessage returns true when it handles the message, here a type 9 status that asks for a
        // wake-up.
        assertTrue(GarviZoDeviceHandler.getInstance().onMessage("phone-3", wake));
        // The wake lock's tag is the one sign of the wake-up that the shadow power manager
        // records.
        assertEquals("mirror:wakeup", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void peerWhoseCastSwitchWentOffShowsWhy() {
        startApp();
        // Clearing earlier dialogs makes getLatestDialog below refer only to one shown by this
        // message.
        ShadowDialog.reset();
        // A phone tells this device that its cast switch for it is off.
        assertTrue(GarviZoDeviceHandler.getInstance().onMessage("phone-7",
                MirrorSettingStatusMessage.generateMessage("phone-7", 1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void carUpgradeWarningShowsOnceForAnOldCarOnly() {
        Mirror app = startApp();
        ShadowBuild.setDevice("ruyi");
        HandshakeMessage oldCar = new HandshakeMessage();
        oldCar.capabilities = new HashMap<>();
        // A featureVersion of 41000 marks this car as old enough for the warning.
        oldCar.featureVersion = 41000;
        LyraManager.getInstance().onNewHandshake(oldCar, "car-7");
        CameraWarningDialog warning = CameraWarningDialog.getInstance();
        warning.resetDialogShown();
        // The display manager passes the car terminal's version when a direct mirror opens.
        warning.showDialog(Terminal.forId("car-7").getDisplayType(), app);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();

        // Without a reset, a second call for the same old car does not show the dialog again.
        warning.showDialog(Terminal.forId("car-7").getDisplayType(), app);
        warning.resetDialogShown();
        // After the reset, a newer version such as 41401 still shows nothing, so the warning
        // depends on the version and not only on the shown flag.
        warning.showDialog(41401, app);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the first one, which proves that neither later call made a
        // new dialog.
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void peerMirrorSwitchFollowsItsHandshakeCapabilities() {
        Mirror app = startApp();
        HandshakeMessage withSwitch = new HandshakeMessage();
        withSwitch.capabilities = new HashMap<>();
        // Capabilities listed under this app's own package decide the peer's mirror state: with
        // "mirror_switch" it is 1.
        withSwitch.capabilities.put(app.getPackageName(), "nfc;mirror_switch");
        LyraManager.getInstance().onNewHandshake(withSwitch, "phone-5");
        assertEquals(1, Terminal.forId("phone-5").getEnableMirrorState());

        HandshakeMessage withoutSwitch = new HandshakeMessage();
        withoutSwitch.capabilities = new HashMap<>();
        withoutSwitch.capabilities.put(app.getPackageName(), "nfc");
        LyraManager.getInstance().onNewHandshake(withoutSwitch, "phone-6");
        Terminal peer = Terminal.forId("phone-6");
        // A list without "mirror_switch" gives -2.
        assertEquals(-2, peer.getEnableMirrorState());
        // A phone refuses a handheld peer's mirror request.
        assertEquals(-3, MirrorGate.checkMirrorAvailable(peer, true));
        assertEquals(peer.getConnectMode(), MirrorGate.checkMirrorAvailable(peer, false));
    }
}
