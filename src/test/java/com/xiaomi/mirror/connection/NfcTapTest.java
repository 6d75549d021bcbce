/*
 * Calls the app's call provider and NfcConnectManager directly, as the system's NFC handler would.
 * The first test joins a PC, turns on the connectivity-service setting and Wi-Fi, and poses as the
 * system UID. It then calls openRemoteDeviceMirrorByBtMac with the address that PeerFixture gives
 * every endpoint, expecting value 0 and a ready display for the PC's id. The second test sets
 * bluetooth_restricte_state and expects acceptInvitation to report status 1001 through its
 * callback within 5 s.
 */
package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import mirror.display.DisplayManagerImpl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/**
 * NFC tap-to-connect over IDM: the system's NFC handler asks the call provider to
 * open the mirror of the device whose Bluetooth address it read
 * ("openRemoteDeviceMirrorByBtMac"); a device already joined under that address is accepted at
 * once by NfcConnectManager and its main screen's mirror opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTapTest {
    private static final Uri URI = Uri.parse("content://com.xiaomi.mirror.callprovider");

    @Test
    public void tapOnAJoinedPcOpensItsMirror() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-nfc", "Nfc PC", true)) {
            Settings.Secure.putInt(pc.app.getContentResolver(), "pref_key_connectivity_service_state", 1);
            ((WifiManager) pc.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            // Sets the binder calling UID to the system UID, so the provider sees the call as
            // coming from the system.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            Bundle tap = new Bundle();
            // The same address PeerFixture sets as the endpoint's bdAddr, so the joined PC matches
            // this tap.
            tap.putString("btMac", "00:11:22:33:44:55");
            tap.putInt("deviceType", 3);
            Bundle result = pc.app.getContentResolver().call(URI, "openRemoteDeviceMirrorByBtMac", null, tap);
            // The default of -1 tells a missing "value" apart from the expected 0.
            assertEquals(0, result.getInt("value", -1));
            assertTrue(DisplayManagerImpl.getInstance().isDisplayReady("pc-nfc", 0));
        }
    }

    @Test
    public void tapBeforeIdmIsReadyFailsWith1001() throws Exception {
        Settings.Global.putInt(PeerFixture.startApp().getContentResolver(), "bluetooth_restricte_state", 1);
        NfcConnectManager manager = new NfcConnectManager();
        // Capacity 1: onResult adds 0, so a success shows up as 0 rather than 1001, and a second
        // callback would make add throw IllegalStateException.
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        try {
            manager.acceptInvitation("00:11:22:33:44:66", new ResultCallback() {
                @Override
                public void onStatus(int statusCode) {
                    codes.add(statusCode);
                }

                @Override
                public void onResult(Bundle result) {
                    codes.add(0);
                }
            }, true);
            // poll returns null after 5 s with no callback, which fails the comparison with 1001.
            assertEquals(Integer.valueOf(1001), codes.poll(5, TimeUnit.SECONDS));
        } finally {
            // Quits the manager's work thread even when the assertion fails; quitSafely first lets
            // messages already due run.
            manager.workThread.quitSafely();
        }
    }
}
