package com.xiaomi.mirror.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.widget.MainFingerInputView;
import com.xiaomi.mirror.trust.widget.SinkTrustAuthView;
import com.xiaomi.mirror.R;
import com.xiaomi.trustservice.TrustServiceStandIn;
import com.xiaomi.trustservice.ui.AuthInputView;
import com.xiaomi.trustservice.ui.numeric.NumericKeypadView;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature.FeatureType;
import drariro.setting.SettingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.devicehandler.GarviZoDeviceHandler;
import authinput.AuthInputType;
import keypad.KeyItem;
import trust.TrustSdk;
import trust2.AuthMethod;
import trust2.AuthStatus;
import trust2.PasswordInputListener;
import trust2.TrustServiceImpl;

/**
 * The trust jobs from Mirror's start: a bind action from the peer reaches LocalTrustManager and the
 * trust service, a status event from the peer reaches RemoteTrustManager, and the
 * per-device unlock switch and the downgrade receiver act as coded.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustJobsTest {

    /** Each test starts a new app, so the singletons that hold the last one's state start again. */
    @Before
    public void newSingletons() {
        TrustRoleManager.instance = null;
        SettingHelper.instance = null;
        SubScreenUnlockManager.instance = null;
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

        // The bound peer unlocks this phone while its keyguard shows: the unlock island waits for
        // the keyguard to go, and shows (clearing the unlock time) once it has gone.
        shadowOf(Mirror.getMainService().getScreenLockController().keyguardManager).setKeyguardLocked(true);
        TrustMessage.AuthActionMessage unlock = new TrustMessage.AuthActionMessage();
        unlock.feature = 1;
        unlock.unlockUi = true;
        roles.dispatchMessage("phone-1", unlock);
        waitFor(() -> sink.lastUnlockTime != 0);
        sink.onKeyguardChanged(false);
        assertEquals(0, sink.lastUnlockTime);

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
        TrustMessage.StatusEventMessage status = unlockOffered();
        status.localKeyguardStatus = 1;
        roles.dispatchMessage("phone-1", status);
        waitFor(() -> remote.isValid);
        assertEquals(1, remote.remoteKeyguardStatus);

        status.authCompatibility = 1;
        roles.dispatchMessage("phone-1", status);
        waitFor(() -> !remote.isValid);
    }

    @Test
    public void peerEventsDriveTheFingerprintPanelAndTheTapGoesBack() throws Exception {
        startApp();
        TrustRoleManager roles = TrustRoleManager.getInstance();
        RemoteTrustManager remote = roles.getTrustManager();
        TrustMessage.StatusEventMessage status = unlockOffered();
        AuthMethod fingerprint = new AuthMethod();
        fingerprint.method = 5;
        status.authStatus.methods.add(fingerprint);
        status.authEnableStatus = 1;
        roles.dispatchMessage("phone-1", status);
        waitFor(() -> remote.isValid);

        // The sink window shows the fingerprint panel for the peer; with fingerprint offered it
        // asks the peer to unlock by fingerprint.
        MainFingerInputView panel = new MainFingerInputView(Mirror.getApp(), null);
        panel.setAuthSource("phone-1", null);
        List<String> heard = new ArrayList<>();
        panel.showAuth(new MainFingerInputView.FingerInputCallback() {
            @Override
            public void onPasswordCancel() {
            }

            @Override
            public void onDowngradeAuth() {
            }

            @Override
            public void onFingerRetry() {
                heard.add("password");
            }

            @Override
            public void onAuthSuccess(AuthPeer from, TrustMessage.AuthActionMessage action) {
                heard.add("unlocked by " + action.method);
            }

            @Override
            public void onAuthError() {
            }

            @Override
            public void onAuthRetry() {
            }

            @Override
            public void onAuthAborted() {
            }

            @Override
            public void onAuthUnavailable() {
            }

            @Override
            public void onDowngraded() {
            }
        });
        assertTrue(remote.isWaitingFingerprintUnlock());

        // The user asks for the password instead: the fingerprint request is cancelled first and
        // the password request goes out once the peer confirms the cancel.
        panel.mActionBtn.performClick();
        TrustMessage.AuthEventMessage cancelled = new TrustMessage.AuthEventMessage();
        cancelled.feature = 1;
        cancelled.code = 3;
        roles.dispatchMessage("phone-1", cancelled);
        waitFor(() -> remote.isAuthing() && !remote.isWaitingFingerprintUnlock());

        TrustMessage.AuthEventMessage unlocked = new TrustMessage.AuthEventMessage();
        unlocked.feature = 1;
        roles.dispatchMessage("phone-1", unlocked);
        waitFor(() -> !remote.isAuthing());
        assertEquals(List.of("password", "unlocked by 4"), heard);
    }

    @Test
    public void peerBindEventsDriveTheBindPanel() throws Exception {
        startApp();
        SinkTrustAuthView panel = new SinkTrustAuthView(Mirror.getApp(), null);
        panel.setDeviceId("phone-1");
        panel.showAuthTips(false);
        assertEquals(View.VISIBLE, panel.getVisibility());

        TrustMessage.BindEventMessage timedOut = new TrustMessage.BindEventMessage();
        timedOut.code = 1;
        TrustRoleManager.getInstance().dispatchMessage("phone-1", timedOut);
        waitFor(() -> panel.retryButton.getVisibility() == View.VISIBLE);
        TrustMessage.BindEventMessage bound = new TrustMessage.BindEventMessage();
        TrustRoleManager.getInstance().dispatchMessage("phone-1", bound);
        waitFor(() -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void peerPasswordRequestShowsThePinPanelAndTheTypedPinIsChecked() throws Exception {
        AuthInputView panel = new AuthInputView(Mirror.getApp(), null);
        List<String> heard = peerAsksForThePassword(panel);

        type(panel, "2468");
        waitFor(() -> heard.contains("unlocked"));
    }

    @Test
    public void trustServiceRestartAfterThePeersPasswordRequestResendsNothing() throws Exception {
        AuthInputView panel = new AuthInputView(Mirror.getApp(), null);
        List<String> heard = peerAsksForThePassword(panel);

        // The trust service restarts: the OS tells each of the app's connections to it that it
        // went and came back. The request is not sent again; the typed PIN still reaches it.
        ComponentName trust = new ComponentName("com.xiaomi.trustservice", TrustServiceStandIn.class.getName());
        for (ServiceConnection connection : new ArrayList<>(shadowOf(Mirror.getApp()).getBoundServiceConnections())) {
            if (connection.getClass().getEnclosingClass() == TrustServiceImpl.class) {
                connection.onServiceDisconnected(trust);
                connection.onServiceConnected(trust, TrustServiceStandIn.remoteAuth().asBinder());
            }
        }
        type(panel, "2468");
        waitFor(() -> heard.contains("unlocked"));
        assertEquals(List.of("NUMERIC", "unlocked"), heard);
    }

    /** Starts the app with the PIN 2468; the phone asks for the password and the panel shows the prompt. */
    private static List<String> peerAsksForThePassword(AuthInputView panel) throws InterruptedException {
        SystemProperties.set("persist.trust.password", "2468");
        startApp();
        // The sink window listens for the trust service's password prompts and shows the panel.
        List<String> heard = listenForPasswordPanel(panel);
        // The phone answers the sink's request for its password (event 28).
        SimpleEventMessage ask = new SimpleEventMessage();
        ask.event = 28;
        GarviZoDeviceHandler.getInstance().onMessage("phone-1", ask);
        waitFor(() -> heard.contains("NUMERIC"));
        return heard;
    }

    /** Presses the panel's number keys (each key view hands its KeyItem to the keypad). */
    private static void type(AuthInputView panel, String pin) {
        NumericKeypadView keypad = panel.findViewById(R.id.numberInputView);
        for (char digit : pin.toCharArray()) {
            KeyItem key = new KeyItem();
            key.value = String.valueOf(digit);
            key.label = key.value;
            keypad.onItemClick(key);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subScreenMayOpenUnlockedOnlyWithinTenMinutesOfAnUnlockedPhone() {
        startApp();
        // No sub-screen mirror is open on this phone (an earlier test may have left one).
        SinkViewController.getInstance().subScreenActivity = null;
        SubScreenUnlockManager unlock = SubScreenUnlockManager.getInstance();
        assertFalse(unlock.canUnlockSubScreen("phone-4"));

        // The phone reports its keyguard open; the sub-screen that opens (display 3) asks then.
        DeviceStatusMessage keyguard = new DeviceStatusMessage();
        keyguard.type = 6;
        keyguard.keyguardLock = false;
        GarviZoDeviceHandler.getInstance().onMessage("phone-4", keyguard);
        unlock.onKeyguardChanged("phone-4", 3);
        assertTrue(unlock.canUnlockSubScreen("phone-4"));

        unlock.onDisplayClosed("phone-4", 3);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        assertTrue(unlock.canUnlockSubScreen("phone-4"));
        unlock.onDisplayClosed("phone-4", 3);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertFalse(unlock.canUnlockSubScreen("phone-4"));
    }

    /** Starts the app as the UI does (init(true), which binds the trust service) and its MainService. */
    private static void startApp() {
        Mirror app = Mirror.getApp();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** A peer's status event that offers the unlock feature (feature 1, version 2). */
    private static TrustMessage.StatusEventMessage unlockOffered() {
        TrustMessage.StatusEventMessage status = new TrustMessage.StatusEventMessage();
        status.authFeatures = new ArrayList<>(List.of(1));
        status.authStatus = new AuthStatus();
        status.authStatus.supportVersion = 2;
        return status;
    }

    /** Registers for the trust service's password prompts as the sink window does; shows each prompt on the panel. */
    public static List<String> listenForPasswordPanel(AuthInputView panel) {
        List<String> heard = new CopyOnWriteArrayList<>();
        TrustSdk.getInstance().registerPasswordInputListener("phone-1", new PasswordInputListener() {
            @Override
            public void onSuccess() {
                heard.add("unlocked");
            }

            @Override
            public void onShowInputUi(AuthInputType type, int length) {
                // Heard once the panel shows it, so the test types only into a shown panel.
                Mirror.runOnMainThread(() -> {
                    panel.showInputView(type, length, null);
                    heard.add(type.name());
                });
            }

            @Override
            public void onWrongPassword(int code) {
                heard.add("wrong");
            }

            @Override
            public void onLockout(int code) {
                heard.add("lockout");
            }
        });
        return heard;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
