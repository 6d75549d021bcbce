package com.xiaomi.mirror.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.TrustMessage;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature.FeatureType;
import drariro.setting.SettingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import trust.TrustSdk;
import trust2.AuthStatus;

/**
 * The trust jobs from Mirror's start: a bind action from the peer reaches LocalTrustManager and the
 * trust service (job 1), a status event from the peer reaches RemoteTrustManager (job 2), and the
 * per-device unlock switch and the downgrade receiver act as coded (job 3).
 */
@RunWith(RobolectricTestRunner.class)
public class TrustJobsTest {

    /** Each test starts a new app, so the singletons that hold the last one's state start again. */
    @Before
    public void newSingletons() {
        TrustRoleManager.instance = null;
        SettingHelper.instance = null;
    }

    @Test
    public void bindActionFromPeerBindsThroughTheTrustServiceAndEnablesUnlock() throws Exception {
        SystemProperties.set("persist.trust.password", "2468");
        // Mirror.init's steps that the trust job needs (MainService, the trust service): init
        // itself stops earlier, at AudioSyncManager.initStrategy (its strategy is null).
        Robolectric.setupService(MainService.class);
        TrustSdk.getInstance().initialize(Mirror.getApp());
        TrustRoleManager roles = TrustRoleManager.getInstance();
        roles.bindService();
        waitFor(() -> roles.bound);
        LocalTrustManager sink = roles.getSinkManager();
        sink.connectedDeviceId = "phone-1";
        SettingHelper.getInstance().queryDeviceSwitch(FeatureType.UNLOCK, new SettingDeviceInfo("phone-1", 1, "Phone"));

        TrustMessage.BindActionMessage bind = new TrustMessage.BindActionMessage();
        bind.feature = 1;
        roles.dispatchMessage("phone-1", bind);
        waitFor(() -> sink.localEnableStatus == 1);
        assertFalse(sink.bindPending);

        // The switch turned off for this peer refuses the next bind before the trust service.
        sink.authManager.setStatus("phone-1", -1);
        waitFor(() -> sink.localEnableStatus == -1);
        roles.dispatchMessage("phone-1", bind);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, sink.localEnableStatus);
    }

    @Test
    public void unlockSwitchAndDowngradeReceiverActAsCoded() throws Exception {
        LocalTrustManager sink = TrustRoleManager.getInstance().getSinkManager();
        sink.connectedDeviceId = "tablet-2";
        // The device enters the unlock setting as getStatus enters a trusted peer.
        SettingHelper.getInstance().queryDeviceSwitch(FeatureType.UNLOCK, new SettingDeviceInfo("tablet-2", 2, "Tablet"));
        sink.authManager.setStatus("tablet-2", 1);
        waitFor(() -> sink.localEnableStatus == 1);
        sink.authManager.setStatus("tablet-2", 0);
        waitFor(() -> sink.localEnableStatus == 0);

        AuthBroadcastReceiver guard = RemoteTrustManager.getInstance().downgradeGuard;
        guard.onReceive(Mirror.getApp(), new Intent("other.action"));
        assertFalse(guard.isFingerVerified());
        guard.onReceive(Mirror.getApp(), new Intent("hyperos.intent.action.finger2passwordVerify"));
        assertTrue(guard.isFingerVerified());
    }

    @Test
    public void statusEventFromPeerDecidesWhetherUnlockIsOffered() throws Exception {
        TrustRoleManager roles = TrustRoleManager.getInstance();
        RemoteTrustManager remote = roles.getTrustManager();
        TrustMessage.StatusEventMessage status = new TrustMessage.StatusEventMessage();
        status.authFeatures = new ArrayList<>(List.of(1));
        status.authStatus = new AuthStatus();
        status.authStatus.supportVersion = 2;
        status.localKeyguardStatus = 1;
        roles.dispatchMessage("phone-1", status);
        waitFor(() -> remote.isValid);
        assertEquals(1, remote.remoteKeyguardStatus);

        status.authCompatibility = 1;
        roles.dispatchMessage("phone-1", status);
        waitFor(() -> !remote.isValid);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
