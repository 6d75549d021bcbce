package app.synergy4;


import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.function.Predicate;

/**
 * Jobs with a PC peer joined: this device's screen changes reach the peer as status
 * messages (DeviceStatusManager), and a provider call from another app reaches the PC through
 * SynergyPcHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusJobTest {

    @Test
    public void screenChangesReachThePeer() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-7", "Desk PC", true)) {
            // A joined group starts the session, whose listener reports this device's status.
            Mirror.getMainService().startSession();
            pc.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            PeerFixture.await("screen-off status", () -> sent(pc, m -> m.type == 2 && m.screenOff));
            pc.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            PeerFixture.await("screen-on status", () -> sent(pc, m -> m.type == 2 && !m.screenOff));
        }
    }

    @Test
    public void providerCallReachesThePc() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-8", "Desk PC", true)) {
            long before = simpleEvents(pc);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ContentResolver resolver = pc.app.getContentResolver();
            resolver.call(Uri.parse("content://com.xiaomi.mirror.callprovider"), "openMiCloudOnSynergy", null, null);
            // The event (run the cloud app on the PC) is one the app only sends, so its own codec
            // reads it back under another event number.
            PeerFixture.await("event to the PC", () -> simpleEvents(pc) > before);
        }
    }

    private static long simpleEvents(PeerFixture pc) {
        return pc.link.getMessages().stream().filter(m -> m instanceof SimpleEventMessage).count();
    }

    private static boolean sent(PeerFixture pc, Predicate<DeviceStatusMessage> match) {
        return pc.link.getMessages().stream()
                .anyMatch(m -> m instanceof DeviceStatusMessage && match.test((DeviceStatusMessage) m));
    }
}
