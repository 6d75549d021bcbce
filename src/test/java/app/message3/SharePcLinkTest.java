package app.message3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.CrossFileShareMessage;

import app.lyra3.LyraManager;
import app.share2.CrossFileShareManager;
import app.share2.FileCleanReceiver;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SharePc business wrapper's job: a Mac that opens its SharePc channel over P2P becomes the
 * share terminal (named by its platform, at its channel's address), a file offer it sends on that channel reaches the
 * cross-share dispatcher, and its leaving drops the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePcLinkTest {
    private static final String MAC = "mac-share";
    private static final long SESSION = 91;
    /** The SharePc business's channel server. */
    private static final ServiceName SYNERGY = new ServiceName("com.xiaomi.mirror", "synergy");
    private static final Class<?> CONNECTION_MANAGER = ReflectionHelpers.loadClass(
            SharePcLinkTest.class.getClassLoader(), "com.xiaomi.continuity.channel.ContinuityConnectionManager");
    private final Object connectionManager = ReflectionHelpers.getStaticField(CONNECTION_MANAGER, "sInstance");
    private final ChannelManagerProxy channelProxy = ChannelManagerProxy.instance;

    @After
    public void stopBusinesses() {
        CrossFileShareManager.getInstance().release(SESSION);
        FileCleanReceiver.stop();
        BusinessManager.getInstance().stopAndUninit();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", connectionManager);
        ChannelManagerProxy.instance = channelProxy;
    }

    @Test
    public void macOnItsSharePcChannelIsTheShareTerminalUntilItLeaves() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + MAC, "13");
        Mirror app = PeerFixture.startApp();
        // Lyra starts anew for this app, whose businesses register their channel servers anew (an
        // earlier test's app keeps its cast server and its servers stay with the channel service).
        ReflectionHelpers.setField(LyraManager.getInstance(), "castServer", null);
        BusinessManager.getInstance().businesses.removeIf(b -> b.context != app);
        LoopbackConnectionService.get(app).unregisterService(CastServiceInfos.createServiceName());
        LoopbackConnectionService.get(app).unregisterService(SYNERGY);
        ReflectionHelpers.setStaticField(CONNECTION_MANAGER, "sInstance", null);
        ChannelManagerProxy.instance = null;
        LyraManager.getInstance().init();
        BusinessManager.getInstance().initAndStart();

        try (PeerDevice mac = new PeerDevice(MAC)) {
            mac.offerService(new ServiceName("pcmanager", "synergy"));
            mac.attachTo(app);
            PeerDevice.PeerChannel share = PeerFixture.openChannel(mac, app, SYNERGY, 16, 32);
            PeerFixture.await("the share terminal", () -> LyraManager.getInstance().getPcTerminal() != null);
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
