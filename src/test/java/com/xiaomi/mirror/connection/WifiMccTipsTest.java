package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.xiaomi.mirror.message.SimpleEventMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Issue 7 job 7, the MCC warning: a joined peer whose P2P link runs beside another Wi-Fi tells this
 * device its network (SimpleEventMessage 14); on another network of its own this device shows the
 * tips dialog, and not when it is on the peer's network.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMccTipsTest {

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
}
