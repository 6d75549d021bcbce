package app.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.hid.HidDeviceHolder;
import app.share.SharePcController;
import app.wire.ControlProto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.SharePc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 2, PC share mode: a PC shares its mouse and keyboard with this pad; the pad agrees, opens the PC's HID device, takes the cursor at its edge and injects the PC's reports. */
@RunWith(RobolectricTestRunner.class)
public class RelaySharePcTest {

    @Test
    public void pcSharesItsMouseAndThePadInjectsItsReports() throws Exception {
        PeerFixture.startApp();
        // This device is a pad.
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
        try (PeerFixture f = PeerFixture.joinPc("pc-share", "Share PC", true)) {
            send(f, 44, SharePc.PadShare.newBuilder().setShareRequest(SharePc.ShareRequest.newBuilder()).build());
            PeerFixture.await("share answer", () -> answer(f, SharePc.PadShare.CommandCase.SHARE_RESPONSE) != null);
            assertEquals(SharePc.ShareResponse.Result.SUCCESS,
                    answer(f, SharePc.PadShare.CommandCase.SHARE_RESPONSE).getShareResponse().getResult());

            send(f, 44, SharePc.PadShare.newBuilder().setResgisterDeviceRequest(SharePc.RegisterDeviceRequest.newBuilder()
                    .setId(3).setName("PC mouse").setVid(0x1234).setPid(1).setBus(3)
                    .setHidDescriptor(ByteString.copyFrom(new byte[]{0x05, 0x01, 0x09, 0x02}))).build());
            PeerFixture.await("device answer", () -> answer(f, SharePc.PadShare.CommandCase.RESGISTER_DEVICE_RESPONSE) != null);
            assertTrue(SharePcController.getInstance().isShareMode());

            send(f, 44, SharePc.PadShare.newBuilder().setMouseTransfer(SharePc.MouseTransfer.newBuilder()
                    .setPadPosition(SharePc.MouseTransfer.PadPosition.LEFT).setMousePostion(0.5f)).build());
            byte[] move = {0x01, 0x00, 0x05, 0x05};
            send(f, 36, HidReport.HIDReport.newBuilder().setCommand(HidReport.HIDReport.HIDCommand.newBuilder()
                    .setType(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND).setData(ByteString.copyFrom(move))).build());
            PeerFixture.await("report injected", () -> !HidDeviceHolder.getInstance().getDevice().getSentReports().isEmpty());
            assertArrayEquals(move, HidDeviceHolder.getInstance().getDevice().getSentReports().get(0));
        } finally {
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    /** The PC sends one of its frames (type byte, little-endian length, proto) as an app message. */
    private static void send(PeerFixture f, int type, MessageLite proto) throws Exception {
        byte[] body = proto.toByteArray();
        byte[] frame = ByteBuffer.allocate(body.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putInt(body.length).put(body).array();
        f.link.request(4, ControlProto.Envelope.newBuilder().setPayload(ByteString.copyFrom(frame)).build().toByteArray());
    }

    private static SharePc.PadShare answer(PeerFixture f, SharePc.PadShare.CommandCase kind) {
        for (Message m : f.link.getMessages()) {
            if (m instanceof SharePCParseMessage && ((SharePCParseMessage) m).getShare().getCommandCase() == kind) {
                return ((SharePCParseMessage) m).getShare();
            }
        }
        return null;
    }
}
