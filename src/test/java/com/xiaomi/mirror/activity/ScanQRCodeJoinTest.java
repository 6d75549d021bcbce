package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.mirror.notice.AuthorizeDialogManager;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.P2pLockManager;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.connection.TerminalGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Scanning a PC's QR code: the app asks the connection service to connect, and the PC joins. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeJoinTest {

    private static void scan(PeerFixture f, String terminalId) {
        Settings.Secure.putInt(f.app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        Intent scan = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/connect?data=" + Uri.encode(
                "{\"connectInfo\":\"" + terminalId + "\",\"pc_v\":3,\"port\":" + f.peer.getPort() + ",\"v\":2}")));
        Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup();
    }

    /** The scanned PC connects when the service asks it; the user trusts it once and it joins, handshake done. */
    @Test
    public void scannedPcJoinsThroughTheAuthorizeDialog() throws Exception {
        try (PeerFixture f = PeerFixture.showPc("pc-scan", "Scanned PC")) {
            scan(f, "pc-scan");
            PeerFixture.await("authorize dialog", () -> AuthorizeDialogManager.getInstance().isAuthorizeShowing());
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Scanned PC", ((TextView) shown.findViewById(R.id.device_name)).getText().toString());
            shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            PeerFixture.await("the PC joined", () -> f.terminal.isMirrorEnabled());
            TerminalGroup group = ConnectionManagerImpl.getInstance().findGroupOf(f.terminal);
            assertEquals(2, group.getState());
            assertTrue(group.getTerminals().contains(f.terminal));
            assertEquals("Windows", f.terminal.getName());
        }
    }

    /** A code that names no linked device reaches nothing: the app's connect timeout ends its pending group. */
    @Test
    public void codeOfNoLinkedDeviceJoinsNothing() throws Exception {
        try (PeerFixture f = PeerFixture.showPc("pc-shown", "Shown PC")) {
            int before = ConnectionManagerImpl.getInstance().getGroups().size();
            scan(f, "pc-elsewhere");
            PeerFixture.await("the P2P lock", () -> P2pLockManager.getInstance().isLocked());
            PeerFixture.idle();
            // the app asked the service to connect; a device it reached would have answered by now
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(before, ConnectionManagerImpl.getInstance().getGroups().size());
            assertNull(ConnectionManagerImpl.getInstance().findGroupOf(f.terminal));
            assertEquals(1, f.link.getStatus());
        }
    }
}
