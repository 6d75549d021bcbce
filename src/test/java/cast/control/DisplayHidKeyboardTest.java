package cast.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.ShareKeyboardRequestMessage;
import com.xiaomi.mirror.message.ShareKeyboardResponseMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.ShareKeyboard;

import app.message3.LyraUtils;
import business.BusinessManager;
import continuity.PeerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * Input from the sink, HID keyboard sharing: a peer whose sink has a keyboard asks over its
 * cast channel to share it; this phone opens a virtual HID keyboard and answers with success, the
 * peer's key reports go into that device, and when the peer reports its keyboard gone the device is
 * closed.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayHidKeyboardTest {

    /** This app's businesses stop with it, so a later app's stop doesn't meet this app's receivers. */
    @After
    public void stopBusinesses() throws Exception {
        PeerFixture.stopBusinesses();
        PeerFixture.endOwnLyra();
    }

    @Test
    public void peersKeyboardIsSharedThroughTheVirtualHidUntilItIsUnplugged() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        Mirror app = PeerFixture.startApp();
        PeerFixture.ownLyra(app);
        // The connection switch and provisioning receivers start the businesses this way.
        BusinessManager.getInstance().initAndStart();
        try (PeerDevice pad = new PeerDevice("pad-hid")) {
            pad.offerService(CastServiceInfos.createServiceName());
            pad.attachTo(app);
            PeerDevice.PeerChannel channel = PeerFixture.openChannel(pad, app, CastServiceInfos.createServiceName(), 1, 32);

            channel.send(LyraUtils.buildPacket(ShareKeyboardRequestMessage.create(true)));
            waitFor(() -> PeerFixture.receivedOnChannel(pad, ShareKeyboardResponseMessage.class) != null);
            ShareKeyboardResponseMessage answer = PeerFixture.receivedOnChannel(pad, ShareKeyboardResponseMessage.class);
            assertTrue(answer.getResult() == ShareKeyboard.KeyboardResponse.Result.SUCCESS);
            Device keyboard = HidManager.getInstance().getDevice();
            assertTrue(keyboard.isOpen());
            assertTrue(HidKeyboardManager.isKeyboardShared());

            // A key report from the peer's keyboard goes into the virtual HID device. The app only
            // reads HID reports, so the peer frames one itself: type 36, little-endian length, payload.
            byte[] keyA = {1, 0, 0, 4, 0, 0, 0, 0, 0};
            byte[] report = HidReport.HIDReport.newBuilder().setCommand(HidReport.HIDReport.HIDCommand.newBuilder()
                    .setType(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND).setData(ByteString.copyFrom(keyA)))
                    .build().toByteArray();
            channel.sendBytes(ByteBuffer.allocate(report.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 36).putInt(report.length).put(report).array());
            waitFor(() -> !keyboard.getSentReports().isEmpty());
            assertArrayEquals(keyA, keyboard.getSentReports().get(0));

            // The peer reports its keyboard gone: the virtual device closes.
            DeviceStatusMessage unplugged = new DeviceStatusMessage();
            unplugged.type = 17;
            unplugged.hasInputDevice = false;
            channel.send(LyraUtils.buildPacket(unplugged));
            waitFor(() -> !HidKeyboardManager.isKeyboardShared());
            assertFalse(keyboard.isOpen());
            channel.close();
            PeerFixture.awaitCastEnded();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
