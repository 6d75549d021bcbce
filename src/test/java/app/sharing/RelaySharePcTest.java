package app.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.hid.HidDeviceHolder;
import app.share.ShareMirrorManager;
import app.share.ShareSocketConnection;
import app.share.SharePcController;
import app.message3.LyraUtils;
import app.message3.SharePcLinkTest;
import app.mirror.util.CacheDirUtils;
import app.wire.ControlProto;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.system.Os;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.SharePc;
import continuity.PeerDevice;
import miui.hardware.input.MiuiInputManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** PC share mode: a PC shares its mouse and keyboard with this pad; the pad agrees, opens the PC's HID device, takes the cursor at its edge, injects the PC's reports, hands the cursor back and takes the PC's dragged files. */
@RunWith(RobolectricTestRunner.class)
public class RelaySharePcTest {

    @Test
    public void pcSharesItsMouseAndThePadInjectsItsReports() throws Exception {
        PeerFixture.startApp();
        try (PeerFixture f = PeerFixture.joinPc("pc-share", "Share PC", true)) {
            enterShareMode(idm(f));
            reportReachesTheDevice(idm(f));
        } finally {
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    /**
     * The same share from a PC on its Lyra share channel (the SharePc business's): its messages go through the share
     * processor's queue; the pad's own drag data, which the input system writes to the share's socket, reaches the PC
     * as a HID command; the share's end ends the socket's read.
     */
    @Test
    public void pcOnItsLyraShareChannelSharesItsMouse() throws Exception {
        try (PeerDevice pc = new PeerDevice("lyra-share-pc")) {
            PeerDevice.PeerChannel channel = SharePcLinkTest.shareChannel(pc);
            Pc lyra = new Pc() {
                public void send(int type, MessageLite proto) throws Exception {
                    channel.sendBytes(frame(type, proto));
                }

                public List<Message> received() {
                    return pc.getReceived().stream().map(p -> LyraUtils.decodeMessage(p.asBytes())).collect(Collectors.toList());
                }
            };
            enterShareMode(lyra);
            reportReachesTheDevice(lyra);
            // The share reads the pad's own input from its socket pair: the read waits for a record.
            PeerFixture.await("the read waits", () -> readLoops().equals(List.of(Thread.State.WAITING)));
            MiuiInputManager input = MiuiInputManager.getInstance();
            PeerFixture.await("the share's socket", () -> input.getDeviceShareFlags() != 0);
            byte[] data = "twenty-five bytes of drag".getBytes(StandardCharsets.US_ASCII);
            byte[] record = ByteBuffer.allocate(4 + data.length).putInt(MiuiInputManager.DEVICE_SHARE_MESSAGE_TYPE_SHARE).put(data).array();
            Os.write(input.getDeviceShareSocket().getFileDescriptor(), record, 0, record.length);
            PeerFixture.await("the HID command", () -> lyra.received().stream().anyMatch(m -> m instanceof HIDReportMessage));
            HidReport.HIDReport.HIDCommand command = lyra.received().stream().filter(m -> m instanceof HIDReportMessage)
                    .map(m -> ((HIDReportMessage) m).getHidReport().getCommand()).findFirst().get();
            assertEquals(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND, command.getType());
            assertArrayEquals(data, command.getData().toByteArray());
            // the PC leaves: the app ends the share, which closes the pair and so ends the read
            channel.close();
            PeerFixture.await("share ended", () -> !SharePcController.getInstance().isShareMode());
            PeerFixture.await("the read ended", () -> readLoops().isEmpty());
        } finally {
            SharePcLinkTest.endLyra();
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    /** The states of the threads in the share socket's read loop. */
    private static List<Thread.State> readLoops() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(ShareSocketConnection.class.getName())))
                .map(t -> t.getKey().getState()).collect(Collectors.toList());
    }

    private static void reportReachesTheDevice(Pc pc) throws Exception {
        byte[] move = {0x01, 0x00, 0x05, 0x05};
        pc.send(36, HidReport.HIDReport.newBuilder().setCommand(HidReport.HIDReport.HIDCommand.newBuilder()
                .setType(HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND).setData(ByteString.copyFrom(move))).build());
        PeerFixture.await("report injected", () -> !HidDeviceHolder.getInstance().getDevice().getSentReports().isEmpty());
        assertArrayEquals(move, HidDeviceHolder.getInstance().getDevice().getSentReports().get(0));
    }

    /** The cursor rests at the pad's edge facing the PC (the pad is right of it): the pad hands the mouse back there. */
    @Test
    public void cursorAtThePadsEdgeGoesBackToThePc() throws Exception {
        PeerFixture.startApp();
        try (PeerFixture f = PeerFixture.joinPc("pc-cursor", "Cursor PC", true)) {
            enterShareMode(idm(f));
            int width = SharePcController.getInstance().getScreenWidth();
            int height = SharePcController.getInstance().getScreenHeight();
            // The system reports the resting cursor's position as it comes.
            PeerFixture.await("mouse back", () -> {
                MirrorManager.get().notifyCursorPosition(-1, width - 1, height / 4f);
                return answer(idm(f), SharePc.PadShare.CommandCase.MOUSE_TRANSFER) != null;
            });
            SharePc.MouseTransfer back = answer(idm(f), SharePc.PadShare.CommandCase.MOUSE_TRANSFER).getMouseTransfer();
            assertEquals(SharePc.MouseTransfer.PadPosition.LEFT, back.getPadPosition());
            assertEquals(0.25f, back.getMousePostion(), 0.01f);
        } finally {
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    /** The PC drags a file onto the pad and it is dropped into an app: the file comes over into MiShare. */
    @Test
    public void fileDraggedFromThePcIsDownloadedOnDrop() throws Exception {
        PeerFixture.startApp();
        try (PeerFixture f = PeerFixture.joinPc("pc-drag", "Drag PC", true)) {
            enterShareMode(idm(f));
            SharePcController.getInstance().setClipData(null);
            // The PC's files are fetched over its advanced link.
            f.link.connectAdvanced();
            PeerFixture.await("advanced link", () -> (f.terminal.getFlags() & 2) != 0);
            File shared = File.createTempFile("plan", ".txt");
            shared.deleteOnExit();
            Files.write(shared.toPath(), "drag plan".getBytes());
            idm(f).send(44, SharePc.PadShare.newBuilder().setDragDrop(SharePc.DragDrop.newBuilder()
                    .setAction(SharePc.DragDrop.Action.START).setSessionId(5)
                    .setData(SharePc.ClipData.newBuilder().addF(SharePc.ClipData.File.newBuilder().setName("plan.txt")
                            .setSize(shared.length()).setUrl(f.peer.shareFile(f.terminal.getAddress(), shared))))).build());
            PeerFixture.await("drag started", () -> SharePcController.getInstance().getClipData() != null);
            assertEquals(1, SharePcController.getInstance().getClipData().getItemCount());

            // The system reports the drag the app began, then its drop into an app.
            ClipData clip = SharePcController.getInstance().getClipData();
            MirrorManager.get().notifyDragStart(clip, -1, 10, 10, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            MirrorManager.get().notifyDragFinish("com.android.email", true);
            File got = new File(CacheDirUtils.miShareDir, "plan.txt");
            PeerFixture.await("file copied", got::exists);
            assertEquals("drag plan", new String(Files.readAllBytes(got.toPath())));
            // The result dialog, whose button opens the MiShare folder.
            String title = f.app.getString(com.xiaomi.mirror.R.string.share_folder_ack_failure);
            PeerFixture.await("result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        } finally {
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    /** This device is a pad; the PC asks to share, registers its mouse and moves it onto the pad's left edge... */
    private static void enterShareMode(Pc f) throws Exception {
        // Another share (e.g. a keyboard shared over Lyra) may have left its listeners with the system.
        ShareMirrorManager.getInstance().unregisterCursorPositionListener();
        ShareMirrorManager.getInstance().unregisterDragListener();
        PeerFixture.idle();
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
        f.send(44, SharePc.PadShare.newBuilder().setShareRequest(SharePc.ShareRequest.newBuilder()).build());
        PeerFixture.await("share answer", () -> answer(f, SharePc.PadShare.CommandCase.SHARE_RESPONSE) != null);
        assertEquals(SharePc.ShareResponse.Result.SUCCESS,
                answer(f, SharePc.PadShare.CommandCase.SHARE_RESPONSE).getShareResponse().getResult());

        f.send(44, SharePc.PadShare.newBuilder().setResgisterDeviceRequest(SharePc.RegisterDeviceRequest.newBuilder()
                .setId(3).setName("PC mouse").setVid(0x1234).setPid(1).setBus(3)
                .setHidDescriptor(ByteString.copyFrom(new byte[]{0x05, 0x01, 0x09, 0x02}))).build());
        PeerFixture.await("device answer", () -> answer(f, SharePc.PadShare.CommandCase.RESGISTER_DEVICE_RESPONSE) != null);
        assertTrue(SharePcController.getInstance().isShareMode());
        // ...the PC is left of the pad, its pointer crossing at half height.
        f.send(44, SharePc.PadShare.newBuilder().setMouseTransfer(SharePc.MouseTransfer.newBuilder()
                .setPadPosition(SharePc.MouseTransfer.PadPosition.LEFT).setMousePostion(0.5f)).build());
    }

    /** A PC that sends its frames to the pad and reads the pad's answers. */
    private interface Pc {
        void send(int type, MessageLite proto) throws Exception;

        List<Message> received();
    }

    /** The PC over IDM: its frames go as app messages. */
    private static Pc idm(PeerFixture f) {
        return new Pc() {
            public void send(int type, MessageLite proto) throws Exception {
                f.link.request(4, ControlProto.Envelope.newBuilder().setPayload(ByteString.copyFrom(frame(type, proto))).build().toByteArray());
            }

            public List<Message> received() {
                return f.link.getMessages();
            }
        };
    }

    /** One of the PC's frames: type byte, little-endian length, proto. */
    private static byte[] frame(int type, MessageLite proto) {
        byte[] body = proto.toByteArray();
        return ByteBuffer.allocate(body.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putInt(body.length).put(body).array();
    }

    private static SharePc.PadShare answer(Pc f, SharePc.PadShare.CommandCase kind) {
        for (Message m : f.received()) {
            if (m instanceof SharePCParseMessage && ((SharePCParseMessage) m).getShare().getCommandCase() == kind) {
                return ((SharePCParseMessage) m).getShare();
            }
        }
        return null;
    }
}
