package app.synergy4;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.CtrlMessage;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
    public void sessionStartSkipsAPrivateVolumeThatIsNotMounted() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-9", "Desk PC", true)) {
            // The device holds a private volume that is not mounted: it has no fs UUID and no path.
            StorageManager storage = Mirror.getMainService().getSystemService(StorageManager.class);
            Object service = ReflectionHelpers.getField(storage, "mStorageManager");
            VolumeInfo volume = new VolumeInfo("private:179,3", VolumeInfo.TYPE_PRIVATE, null, null);
            ReflectionHelpers.setField(storage, "mStorageManager", Proxy.newProxyInstance(
                    IStorageManager.class.getClassLoader(), new Class<?>[] {IStorageManager.class},
                    (proxy, method, args) -> method.getName().equals("getVolumes") ? new VolumeInfo[] {volume} : null));
            long before = pc.link.getMessages().stream().filter(m -> m instanceof DeviceStatusMessage).count();
            try {
                // The session's start again reads the storage, then reports the screen to the PC.
                Mirror.getMainService().stopSession();
                Mirror.getMainService().startSession();
                PeerFixture.await("screen status after the storage", () -> pc.link.getMessages().stream()
                        .filter(m -> m instanceof DeviceStatusMessage).count() > before);
            } finally {
                ReflectionHelpers.setField(storage, "mStorageManager", service);
            }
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

    @Test
    public void peerLockCommandPutsThisDeviceToSleep() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-9", "Desk PC", true)) {
            // Robolectric's power service ignores goToSleep: the test hears the calls that reach it.
            PowerManager power = Mirror.getMainService().getScreenLockController().powerManager;
            Object service = ReflectionHelpers.getField(power, "mService");
            List<String> calls = new CopyOnWriteArrayList<>();
            ReflectionHelpers.setField(power, "mService", Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                    new Class<?>[]{IPowerManager.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        return null;
                    }));
            try {
                CtrlMessage lock = new CtrlMessage();
                lock.ctrlType = 2;
                lock.value = 0;
                pc.send(lock);
                lock.value = 1;
                pc.send(lock);
                PeerFixture.await("lock command", () -> calls.contains("goToSleep"));
                // Only a positive value locks.
                assertEquals(1, calls.stream().filter("goToSleep"::equals).count());
            } finally {
                ReflectionHelpers.setField(power, "mService", service);
            }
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
