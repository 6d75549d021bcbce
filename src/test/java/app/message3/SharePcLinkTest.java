package app.message3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.CrossFileShareMessage;

import app.lyra3.LyraManager;
import app.share2.CrossFileShareManager;
import app.share2.FileCleanReceiver;
import business.BusinessManager;
import continuity.PeerDevice;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SharePc business wrapper's job: a Mac that opens its SharePc channel over P2P becomes the
 * share terminal (named by its platform, at its channel's address), a file offer it sends on that channel reaches the
 * cross-share dispatcher, and its leaving drops the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePcLinkTest {
    private static final String MAC = "mac-share";
    private static final long SESSION = 91;

    @After
    public void stopBusinesses() throws Exception {
        CrossFileShareManager.getInstance().release(SESSION);
        FileCleanReceiver.stop();
        endLyra();
    }

    /** Ends the businesses and the Lyra that {@link #shareChannel} started. */
    public static void endLyra() throws Exception {
        PeerFixture.stopBusinesses();
        PeerFixture.endOwnLyra();
    }

    /** Starts the app, its own Lyra and its businesses; the Mac opens its SharePc channel (P2P) and is the share terminal. */
    public static PeerDevice.PeerChannel shareChannel(PeerDevice mac) throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + mac.getDeviceId(), "13");
        Mirror app = PeerFixture.startApp();
        // Lyra and this app\'s channel servers start anew for this app.
        PeerFixture.ownLyra(app);
        LyraManager.getInstance().init();
        BusinessManager.getInstance().initAndStart();
        mac.offerService(new ServiceName("pcmanager", "synergy"));
        mac.attachTo(app);
        PeerDevice.PeerChannel share = PeerFixture.openChannel(mac, app, PeerFixture.SYNERGY, 16, 32);
        PeerFixture.await("the share terminal", () -> LyraManager.getInstance().getPcTerminal() != null);
        return share;
    }

    @Test
    public void macSharingOverItsChannelCountsAsAnotherConnectedDevice() throws Exception {
        try (PeerDevice mac = new PeerDevice(MAC)) {
            PeerDevice.PeerChannel share = shareChannel(mac);
            assertTrue(ConnectionHelper.getInstance().hasOtherConnectedDevice());
            share.close();
            PeerFixture.await("the terminal gone", () -> LyraManager.getInstance().getPcTerminal() == null);
        }
    }

    @Test
    public void macOnItsSharePcChannelIsTheShareTerminalUntilItLeaves() throws Exception {
        try (PeerDevice mac = new PeerDevice(MAC)) {
            PeerDevice.PeerChannel share = shareChannel(mac);
            Terminal terminal = LyraManager.getInstance().getPcTerminal();
            assertEquals(MAC, terminal.getId());
            assertEquals("Mac", terminal.getName());
            assertTrue(terminal.isTrusted());
            // the address its channel came from (this machine), which file requests resolve to
            assertEquals(InetAddress.getLoopbackAddress(), terminal.getAddress());

            CrossFileShareMessage offer = new CrossFileShareMessage();
            offer.action = 0;
            offer.setSessionId(SESSION);
            offer.clipData = new ClipDataMessage();
            ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
            file.name = "notes.txt";
            file.size = 4;
            offer.clipData.fileList.add(file);
            share.send(LyraUtils.buildPacket(offer));
            PeerFixture.await("the offer", () -> CrossFileShareManager.getInstance().sessionMap != null
                    && CrossFileShareManager.getInstance().sessionMap.containsKey(SESSION));

            share.close();
            PeerFixture.await("the terminal gone", () -> LyraManager.getInstance().getPcTerminal() == null);
        }
    }
}
