package app.lyra2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;

import com.drariro.kit.lock.LockHolder;
import com.drariro.kit.lock.LockProviderFacade;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import cast.control.DeviceRegistry;
import continuity.PeerDevice;
import device.settings.DbHelper;
import drariro.setting.SettingFeature;
import drariro.setting.SettingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * The app publishes its cast service through the connection service, a trusted peer that
 * comes up with it is tracked with a channel binding (one built for another region is not), and
 * the peer's P2P channel is confirmed once
 * the local P2P resource lock is granted, which the app gives back (ending the cast) when the
 * channel closes. Over the channel the peer's wake-up request wakes the screen, this device's
 * screen going off reaches the peer, and the peer hears when its cast switch goes off in the
 * settings store (the switch listener the cast device registry registers).
 */
@RunWith(RobolectricTestRunner.class)
public class LyraChannelJobTest {

    /** The connection switch going off stops the businesses so; the next app registers its own. */
    @After
    public void stopBusinesses() throws Exception {
        PeerFixture.stopBusinesses();
    }

    @Test
    public void trustedPeerIsTrackedAndItsP2pChannelHoldsTheResourceLock() throws Exception {
        // Both devices are built for the same region, so the peer is not filtered out.
        SystemProperties.set("ro.miui.build.region", "cn");
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The connection service declares its settings store.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.drariro.service";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putBoolean("is_support_settingsProvider", true);
        shadowOf(app.getPackageManager()).installPackage(store);
        // The store's support is read once a process, and Lyra starts once: both start again for
        // this app (an earlier test's app keeps its cast server), and only this app's businesses.
        SettingHelper.instance = null;
        ReflectionHelpers.setField(LyraManager.getInstance(), "castServer", null);
        BusinessManager.getInstance().businesses.removeIf(b -> b.context != app);
        LyraRuntimeStartReceiver.getInstance().registered = false;
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // The connection switch and provisioning receivers start the businesses this way.
        BusinessManager.getInstance().initAndStart();

        // A peer built for another region is left out.
        SystemProperties.set("persist.continuity.prop.pad-in", "in");
        SystemProperties.set("persist.continuity.name.pad-9", "Pad 9");
        try (PeerDevice pad = new PeerDevice("pad-9"); PeerDevice abroad = new PeerDevice("pad-in")) {
            abroad.attachTo(app);
            pad.offerService(CastServiceInfos.createServiceName());
            pad.attachTo(app);
            waitFor(() -> DeviceRegistry.getChannelBinding("pad-9") != null);
            assertNull(DeviceRegistry.getChannelBinding("pad-in"));
            assertTrue(app.getMirrorFeature().getTrustedDevices().stream().anyMatch(d -> "pad-9".equals(d.e())));

            // A P2P link takes the local P2P lock, and the app confirms the channel.
            CompletableFuture<PeerDevice.PeerChannel> p2p = openChannel(app, pad, 32);
            assertTrue(p2p.get().isOpen());
            assertFalse(p2pLockHolder(app).isNoneHolder());

            // Over the channel the peer asks this device to wake its screen.
            DeviceStatusMessage wake = new DeviceStatusMessage();
            wake.type = 9;
            wake.requestWakeUp = true;
            p2p.get().send(LyraUtils.buildPacket(wake));
            waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null
                    && "mirror:wakeup".equals(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag()));

            // The cast peer hears this device's screen go off (its status, to the cast terminal's binding).
            waitFor(LyraUtils::isCastActive);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            waitFor(() -> pad.getReceived().stream().map(p -> LyraUtils.decodeMessage(p.asBytes()))
                    .anyMatch(m -> m instanceof DeviceStatusMessage && ((DeviceStatusMessage) m).type == 2
                            && ((DeviceStatusMessage) m).screenOff));

            // The store tells of the user's cast switch going off for the peer, which is told
            // (again, until the app's channel to it is up).
            Uri switchedOff = DbHelper.DEVICE_INFO_URI.buildUpon().appendEncodedPath("share_launcher/updateDevicestatus")
                    .appendQueryParameter("deviceId", "pad-9")
                    .appendQueryParameter("status", "" + SettingFeature.SwitchState.OFF.getCode()).build();
            waitFor(() -> {
                app.getContentResolver().notifyChange(switchedOff, null);
                return pad.getReceived().stream()
                        .anyMatch(p -> LyraUtils.decodeMessage(p.asBytes()) instanceof MirrorSettingStatusMessage);
            });

            // Once the peer closes its channel the app is idle, gives the lock back and ends the cast.
            p2p.get().close();
            PeerFixture.awaitCastEnded();
            waitFor(() -> p2pLockHolder(app).isNoneHolder());
        } finally {
            shadowOf(app.getPackageManager()).deletePackage(store.packageName);
            SettingHelper.instance = null;
        }
    }

    /** The peer tries until the app's channel server for the cast service is up. */
    private static CompletableFuture<PeerDevice.PeerChannel> openChannel(Mirror app, PeerDevice peer, int medium)
            throws InterruptedException {
        return openChannel(app, peer, CastServiceInfos.createServiceName(), 1, medium);
    }

    static CompletableFuture<PeerDevice.PeerChannel> openChannel(Mirror app, PeerDevice peer,
            ServiceName service, int trustLevel, int medium) throws InterruptedException {
        CompletableFuture<PeerDevice.PeerChannel> channel = CompletableFuture.supplyAsync(() -> {
            for (int i = 0; i < 50; i++) {
                try {
                    return peer.openChannel(app, service, trustLevel, medium);
                } catch (IOException e) {
                    sleep(100);
                }
            }
            return null;
        });
        waitFor(channel::isDone);
        return channel;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static LockHolder p2pLockHolder(Mirror app) {
        return LockProviderFacade.requireLock(app, "urn:mi-lock:local-device:P2P", "probe", null)
                .getCurrentLockHolder();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
