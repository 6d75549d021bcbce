/*
 * Covers how the app reacts when a PC joins its group through PeerFixture. The first test counts
 * GROUP_INFO_UPDATE local broadcasts from before the join, waits for a DeviceInfoMessage the app
 * sent the peer, and then expects at least one broadcast. The second joins with a verification
 * result code of 2, which makes the link wait for the app's accept or reject. It presses the
 * authorize dialog's positive button and waits for link status 0 and a group that holds the
 * terminal.
 */
package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.mirror.notice.AuthorizeDialogManager;

import com.xiaomi.mirror.message.DeviceInfoMessage;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's own group listener (idm/MirrorGroupStateListener, registered by ConnectionManagerImpl). */
@RunWith(RobolectricTestRunner.class)
public class GroupStateTest {

    /** A joined PC gets the app's device info at once, and the group-info broadcast goes out. */
    @Test
    public void joinedPcGetsDeviceInfoAndGroupInfoBroadcasts() throws Exception {
        // The counter is shared between the receiver callback and the assertion below.
        AtomicInteger updates = new AtomicInteger();
        // The receiver is registered before joinPc, so broadcasts sent during the join are
        // counted; it is bound to the app instance that startApp returns.
        LocalBroadcastManager.getInstance(PeerFixture.startApp()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { updates.incrementAndGet(); }
        }, new IntentFilter("com.xiaomi.mirror.action.GROUP_INFO_UPDATE"));
        try (PeerFixture f = PeerFixture.joinPc("pc-info", "Info PC", true)) {
            // received keeps the last DeviceInfoMessage found among the link's messages, and await
            // pumps the main looper until one exists.
            PeerFixture.await("device info", () -> f.received(DeviceInfoMessage.class) != null);
            assertTrue(updates.get() > 0);
        }
    }

    /** A PC asking to join unverified gets the authorize dialog; its OK admits the PC. */
    @Test
    public void unverifiedPcShowsAuthorizeDialogAndOkAdmitsIt() throws Exception {
        // The arguments are PC device type 3 with the PC client id, result code 2 (above 0, so
        // verification is pending), and answerHandshake false. With that, join only waits for the
        // app's handshake or a link status of 1 or 3.
        try (PeerFixture f = PeerFixture.join("pc-ask", "Asking PC", 3, PeerFixture.PC_CLIENT, 2, false)) {
            PeerFixture.await("authorize dialog", () -> AuthorizeDialogManager.getInstance().isAuthorizeShowing());
            android.app.AlertDialog shown = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(shown);
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Link status 0 after the click is the test's sign that the PC was admitted.
            PeerFixture.await("accepted", () -> f.link.getStatus() == 0);
            assertNotNull(ConnectionManagerImpl.getInstance().findGroupOf(f.terminal));
        }
    }
}
