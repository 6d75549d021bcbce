package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;

import app.message3.LyraUtils;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.PeerDevice;
import wifi.WifiConfigCompat;
import wifi.WifiManagerCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The MCC warning: a joined peer whose P2P link runs beside another Wi-Fi tells this
 * device its network (SimpleEventMessage 14); on another network of its own this device shows the
 * tips dialog, and not when it is on the peer's network.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMccTipsTest {

    /** The managers keep the first app's context for the process; each test's app gets its own. */
    @Before
    public void forgetEarlierApps() {
        WifiMccManager.instance = null;
        ReflectionHelpers.setStaticField(WifiManagerCompat.class, "instance", null);
    }

    @Test
    public void peersMccTipsShowTheDialogOnlyOnAnotherNetwork() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-mcc", "Mcc PC", true)) {
            WifiInfo home = ShadowWifiInfo.newInstance();
            shadowOf(home).setSSID("HomeNet");
            shadowOf((WifiManager) pc.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
            WifiMccManager mcc = WifiMccManager.getInstance(pc.app);
            mcc.dismissDialogs();

            pc.send(SimpleEventMessage.mccTipsMessage(new JSONObject().put("ssid", home.getSSID()).toString()));
            long handled = System.currentTimeMillis() + 500;
            PeerFixture.await("same network handled", () -> System.currentTimeMillis() > handled);
            assertNull(mcc.tipsDialog);
            pc.send(SimpleEventMessage.mccTipsMessage(new JSONObject().put("ssid", "\"PeerNet\"").toString()));
            PeerFixture.await("tips dialog", () -> mcc.tipsDialog != null && mcc.tipsDialog.isShowing());
            mcc.dismissDialogs();
            assertNull(mcc.tipsDialog);
        }
    }

    /**
     * The MCC connect dialog: a pad tells this device its network over the cast
     * channel (WifiConfigurationResponseMessage); on another network this device offers it, and
     * "connect" joins it through the Wi-Fi connect, then 4 s later shows the Wi-Fi settings dialog
     * when the device is not on it, or a toast when it is.
     */
    @Test
    public void padsNetworkOverTheCastChannelIsOfferedAndJoined() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        Mirror app = PeerFixture.startApp();
        PeerFixture.ownLyra(app);
        BusinessManager.getInstance().initAndStart();
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeNet");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(home);
        WifiMccManager mcc = WifiMccManager.getInstance(app);
        try (PeerDevice pad = new PeerDevice("pad-mcc")) {
            pad.offerService(CastServiceInfos.createServiceName());
            pad.attachTo(app);
            PeerDevice.PeerChannel channel = PeerFixture.openChannel(pad, app, CastServiceInfos.createServiceName(), 1, 32);
            WifiConfigCompat peerNet = new WifiConfigCompat("PeerNet", "secret123", WifiConfigCompat.SecurityType.PSK, 5180);
            channel.send(LyraUtils.buildPacket(WifiConfigurationResponseMessage.newInstance(7, peerNet)));
            PeerFixture.await("connect dialog", () -> mcc.wifiDialog != null && mcc.wifiDialog.isShowing());
            mcc.wifiDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            PeerFixture.idle();
            assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(n -> "\"PeerNet\"".equals(n.SSID)));
            // Still on the home network 4 s later: the settings dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(settings.isShowing());
            assertEquals(app.getString(2131821535), shadowOf(settings).getTitle().toString());
            settings.dismiss();

            // Offered again, and this time the device is on the pad's network by then: a toast.
            channel.send(LyraUtils.buildPacket(WifiConfigurationResponseMessage.newInstance(8, peerNet)));
            PeerFixture.await("connect dialog again", () -> mcc.wifiDialog != null && mcc.wifiDialog.isShowing());
            mcc.wifiDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("PeerNet");
            shadowOf(wifi).setConnectionInfo(joined);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(app.getString(2131821539), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            channel.close();
            PeerFixture.awaitCastEnded();
        } finally {
            mcc.dismissDialogs();
            PeerFixture.stopBusinesses();
            PeerFixture.endOwnLyra();
        }
    }
}
