package app.synergy4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.CtrlMessage;
import com.xiaomi.mirror.message.HandshakeMessage;

import app.lyra3.LyraManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        receiver.activityInfo.metaData.putString("com.xiaomi.mirror.capability", "edit;share");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.xiaomi.mirror.action.QUERY_CAPABILITY"), receiver);

        // Without an account Mirror.init stops early; the handshake's getCapabilities loads the map.
        CapabilityManager.getInstance().getCapabilities();
        assertTrue(CapabilityManager.getInstance().hasCapability("com.example.notes", "share"));
    }

    @Test
    public void peerVolumeCommandSetsMediaVolume() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 1;
        msg.value = 5000;
        DeviceCtrlHandler.getInstance().handleCtrlMessage(msg);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void peerDndCommandSetsInterruptionFilter() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 0;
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
        LyraManager.getInstance().onNewHandshake(handshake, "peer-1");
        Terminal peer = Terminal.forId("peer-1");
        assertEquals("media_switch", peer.getCapabilities().get("com.drariro.service"));
    }
}
