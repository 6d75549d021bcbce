/*
 * Round-trips messages through MessageConvert, LyraUtils and netty's MessageCodec and compares
 * what comes back. messages() and sentAndHandledTypes() build the inputs, filled() uses reflection
 * to give public fields non-default values, and channel() wraps codecs in an EmbeddedChannel with
 * a fixed socket address. The stream and continuity paths judge equality by toString, and the
 * netty path requires a re-encoded frame identical to the first. Further tests check sender and
 * receiver class pairs, single-field cases, heartbeat timing on the main looper, and how bad
 * frames are rejected.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.message3.LyraUtils;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Mirror;
import com.google.protobuf.MessageLite;
import com.xiaomi.mirror.connection.HistoryTerminalManager;
import com.xiaomi.mirror.message.proto.RemotePackageManager;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.time.Duration;
import java.util.function.Function;
import settings.CapabilityChecker;
import mirror.display.DisplayConfig;
import wifi.WifiConfigCompat;

/**
 * A message goes into a frame (type byte, little-endian length, protobuf payload) and back
 * to an equal message, on the netty route (frames split across reads, heartbeats between them)
 * and on the continuity channel (one packet per message).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    /**
     * A small set: a factory-built event, a toast, a map message with its fields set, and a
     * one-entry device history.
     */
    private static List<Message> messages() {
        MapMessage map = new MapMessage();
        map.eventType = MapMessage.MAP_EVENT_NAV;
        map.poi = "Central Station";
        map.dataUkey = "ukey-1";
        map.msg = "route";
        HistoryTerminalManager.DeviceHistoryLog log = new HistoryTerminalManager.DeviceHistoryLog();
        log.id = "pc-1";
        log.name = "Desk PC";
        log.platform = "Windows";
        log.manufacturer = "acme";
        log.connectTime = 1700000000000L;
        return Arrays.asList(
                SimpleEventMessage.generatePullUpPhoneAppMessage("com.example.notes"),
                ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN),
                map,
                DeviceHistoryMessage.generateDeviceHistoryMessage(Arrays.asList(log)));
    }

    @Test
    public void framesSplitAcrossReadsComeBackEqual() throws Exception {
        // Each message is followed by a heartbeat, so the receiver must step over heartbeats
        // between real frames.
        MessageConvert sender = new MessageConvert();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        List<String> sent = new ArrayList<>();
        for (Message message : messages()) {
            sent.add(message.toString());
            wire.write(sender.encodeMsg(message, false));
            wire.write(sender.encodeMsg(new HeartbeatMessage(), false));
        }

        // The receiver sees the stream in reads of 3 bytes, as a socket may hand it over.
        MessageConvert receiver = new MessageConvert();
        byte[] bytes = wire.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        // Flipping the fresh buffer leaves it empty in read mode, so the first compact has nothing
        // to carry over.
        buffer.flip();
        List<String> received = new ArrayList<>();
        for (int offset = 0; offset < bytes.length; offset += 3) {
            // compact moves unread bytes to the front and switches to write mode, keeping a
            // partial frame across reads.
            buffer.compact();
            // Math.min caps the last read; a 20-byte stream is read as 3, 3, 3, 3, 3, 3, then 2
            // bytes.
            buffer.put(bytes, offset, Math.min(3, bytes.length - offset));
            buffer.flip();
            int before;
            // Decodes until a call consumes nothing, such as on an incomplete frame, or the buffer
            // runs empty; null results add nothing to the list.
            do {
                before = buffer.position();
                Message message = receiver.decodeStreamMsg(buffer);
                if (message != null) {
                    received.add(message.toString());
                }
            } while (buffer.position() != before && buffer.hasRemaining());
        }
        // Order and content must match, so no heartbeat may surface as a message and no frame may
        // be lost at a 3-byte boundary.
        assertEquals(sent, received);
    }

    @Test
    public void continuityPacketsCarryOneMessageEach() throws Exception {
        // packetFromBytes wraps one message, and decodeMessage must read the same message back
        // from the packet's bytes.
        for (Message message : messages()) {
            assertEquals(message.toString(),
                    LyraUtils.decodeMessage(LyraUtils.packetFromBytes(message).asBytes()).toString());
        }
        // A heartbeat carries no message.
        assertNull(LyraUtils.decodeMessage(new MessageConvert().encodeMsg(new HeartbeatMessage(), false)));
    }

    /** A socket-like channel: MessageCodec takes its local address when the channel goes active. */
    private static EmbeddedChannel channel(ChannelHandler... handlers) {
        // Only localAddress0 is overridden; otherwise EmbeddedChannel answers with its own non-IP
        // embedded address.
        return new EmbeddedChannel(handlers) {
            @Override
            protected SocketAddress localAddress0() {
                return new InetSocketAddress("127.0.0.1", 9000);
            }
        };
    }

    /** Gives every public field of a message a value that differs from the wire default. */
    private static <T> T filled(T message) throws IllegalAccessException {
        // Walks up the class chain so inherited public fields are filled too, stopping at Object.
        for (Class<?> c = message.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Setting a final field throws IllegalAccessException, and a static one is shared
                // by all instances, so both are skipped along with non-public fields.
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                Class<?> t = f.getType();
                // String fields whose names end in url get an HTTP URL, because the codec rewrites
                // file URLs; other strings get their own field name.
                if (t == String.class && f.getName().toLowerCase().endsWith("url")) {
                    f.set(message, "http://10.0.0.2:8080/" + f.getName());
                } else if (t == String.class) f.set(message, f.getName());
                else if (t == int.class) f.setInt(message, 1);
                else if (t == long.class) f.setLong(message, 1234L);
                else if (t == boolean.class) f.setBoolean(message, true);
                else if (t == float.class) f.setFloat(message, 1.5f);
                else if (t == double.class) f.setDouble(message, 2.5);
                else if (t == ByteString.class) f.set(message, ByteString.copyFromUtf8(f.getName()));
                else if (t == byte[].class) f.set(message, f.getName().getBytes());
                else if (t == ClipDataMessage.class) f.set(message, clip());
                else if (t.isEnum() && t.getEnumConstants().length > 2) f.set(message, t.getEnumConstants()[1]);
                else if (t.isAssignableFrom(HashMap.class)) f.set(message, new HashMap<>(Collections.singletonMap(f.getName(), "on")));
                else if (t.isAssignableFrom(ArrayList.class) && f.getGenericType().getTypeName().endsWith("<java.lang.String>")) {
                    // getType shows only ArrayList after erasure, so the generic type name decides
                    // that this list holds strings and gets the field name as its single entry.
                    f.set(message, new ArrayList<>(Collections.singletonList(f.getName())));
                } else if (t.isAssignableFrom(ArrayList.class) && f.getGenericType().getTypeName().endsWith("<java.lang.Integer>")) {
                    // A list of Integers gets the two values 1 and 2.
                    f.set(message, new ArrayList<>(Arrays.asList(1, 2)));
                } else if (t.isAssignableFrom(ArrayList.class) && f.get(message) == null) {
                    // Any other list is set only when null, so a list the constructor already
                    // built keeps its contents.
                    f.set(message, new ArrayList<>());
                }
            }
        }
        return message;
    }

    /**
     * A clipboard payload with one file and one text entry, its file URL in the same HTTP form
     * filled() gives URL fields.
     */
    private static ClipDataMessage clip() {
        ClipDataMessage clip = new ClipDataMessage();
        ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
        file.url = "http://10.0.0.2:8080/files/a.txt";
        file.name = "a.txt";
        file.size = 3;
        clip.fileList.add(file);
        ClipDataMessage.Data text = new ClipDataMessage.Data();
        text.textType = "text/plain";
        text.content = ByteString.copyFromUtf8("hello");
        clip.dataList.add(text);
        return clip;
    }

    private static List<Message> sentAndHandledTypes() throws Exception {
        // Types that filled() can populate on its own from a no-argument constructor; the rows
        // after the loop need fields set by hand.
        Class<?>[] plain = {HandshakeMessage.class, MouseMessage.class, KeyMessage.class,
                InputStateMessage.class, ClipboardMessage.class,
                DragMessage.class, NotificationPostMessage.class, NotificationInteractionMessage.class,
                ScreenActionMessage.class, EditMessage.class,
                DeviceInfoMessage.class, RensaFenMessage.class, AudioFocusMessage.class,
                SimpleEventMessage.class, SearchAppMessage.class, PictureMessage.class,
                SearchAppResponseMessage.class, RelayAppMessage.class, RelayOfficeMessage.class,
                SaveMessage.class, NoteMessage.class, RecentMessage.class,
                GetOpenListMessage.class, OpenListResponseMessage.class, RelayAppIntentMessage.class,
                RelayBrowserMessage.class, RelayChatMessage.class,
                FingerMessage.class, DeviceHistoryMessage.class, LowBatteryStatusMessage.class,
                SwitchPowerSaveModeMessage.class, SwitchPowerSaveModeResponseMessage.class,
                RemoteSyncDataMessage.class,
                MirrorPortMessage.class, TouchFileMessage.class, ScreenPermissionMessage.class,
                VoipMessage.class, MapMessage.class,
                MediaSessionControlMessage.class, CtrlMessage.class, CtrlStateMessage.class,
                AudioChannelMessage.class, VolumeValueMessage.class, AppOverLockScreenMessage.class,
                RequestAppScreenMessage.class, CapabilitiesMessage.class, PinAppMessage.class,
                FeatureMessage.class, CarIconHideStateMessage.class,
                TrustMessage.StatusActionMessage.class,
                TrustMessage.BindActionMessage.class, TrustMessage.BindEventMessage.class,
                TrustMessage.AuthActionMessage.class, TrustMessage.AuthEventMessage.class,
                TrustMessage.VerifyActionMessage.class, TrustMessage.VerifyEventMessage.class,
                TrustMessage.PasswordActionMessage.class, TrustMessage.PasswordEventMessage.class,
                TrustMessage.MiscMessage.class, CrossFileShareMessage.class, ShareOpenScreenMessage.class,
                RecentAppsMessage.class, TestMessage.class};
        List<Message> rows = new ArrayList<>();
        for (Class<?> c : plain) {
            // Each type is built through its no-argument constructor and then filled.
            rows.add(filled((Message) c.getDeclaredConstructor().newInstance()));
        }
        // filled() has no branch for DisplayConfig, so displayConfig is built with every builder
        // field set.
        ScreenConfigurationChangedMessage screen = filled(new ScreenConfigurationChangedMessage());
        screen.displayConfig = new DisplayConfig.Builder().setWidth(1080).setHeight(2400)
                .setRealWidth(1200).setRealHeight(2600).setFullScreen(true).setOutScreen(true)
                .setRoundedCorners(new DisplayConfig.CornerRadii(1, 2, 3, 4)).build();
        // Only the sender's warning carries supportMax; no receiver reads it back.
        screen.supportMax = 0;
        rows.add(screen);
        rows.add(SoftApInfoMessage.generateSoftApInfoMessage("home", 80, true, 2));
        DeviceStatusMessage screenOff = filled(new DeviceStatusMessage());
        // type is set after filling because filled() sets every int to 1.
        screenOff.type = DeviceStatusMessage.TYPE_SCREEN_OFF;
        rows.add(screenOff);
        rows.add(ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN));
        ReportTimeResponseMessage time = filled(ReportTimeResponseMessage.generateReportTimeResponseMessage("tip"));
        rows.add(time);
        rows.add(MirrorSettingStatusMessage.generateMessage("pc-1", MirrorSettingStatusMessage.STATUS_MIRROR_REJECT));
        TrustMessage.StatusEventMessage status = filled(new TrustMessage.StatusEventMessage());
        // The nested status objects are filled separately because filled() does not recurse into
        // fields.
        status.authStatus = filled(new trust2.AuthStatus());
        status.passwordStatus = filled(new trust2.PasswordStatus());
        rows.add(status);
        PointerIconMessage pointer = filled(new PointerIconMessage());
        // 1008 replaces the 1 that filled() gave type.
        pointer.type = 1008;
        rows.add(pointer);
        MediaSessionMessage media = filled(new MediaSessionMessage());
        // MediaDescription and PlaybackState are framework types filled() cannot set, so builders
        // make them.
        media.description = new android.media.MediaDescription.Builder().setMediaId("m1")
                .setTitle("Song").setSubtitle("Band").build();
        media.playbackState = new android.media.session.PlaybackState.Builder()
                .setState(android.media.session.PlaybackState.STATE_PLAYING, 1000, 1f).setActions(6).build();
        rows.add(media);
        // Built through create and setResult, with SUCCESS as the result, instead of through
        // filled().
        ShareKeyboardResponseMessage keyboardResponse = ShareKeyboardResponseMessage.create();
        keyboardResponse.setResult(com.xiaomi.mirror.message.proto.ShareKeyboard.KeyboardResponse.Result.SUCCESS);
        rows.add(keyboardResponse);
        KeyMessage command = filled(new KeyMessage());
        // With text set back to null, this row covers a KeyMessage without text, beside the filled
        // one in the plain list.
        command.text = null;
        rows.add(command);
        // The four sub-screen drag rows share the numbers 7 and 3 and one package name.
        rows.add(SubScreenDragDropPrepareDragMessage.newInstance(7, 3, "com.example.notes"));
        rows.add(SubScreenDragDropAllowDraggingMessage.newInstance(7, 3, "com.example.notes"));
        rows.add(SubScreenDragDropScreenShotMessage.newInstance(7, 3, "com.example.notes",
                ByteString.copyFromUtf8("png"), 40, 30, 5, 6, 1));
        rows.add(SubScreenDragDropOperationWindowMessage.newInstance(7, 3, "com.example.notes",
                SubScreenDragDrop.OperationWindow.Type.DONE));
        rows.add(ShareKeyboardRequestMessage.create(true));
        rows.add(PackageInfoRequestMessage.newInstance(7, "com.example.notes"));
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "1.2";
        // 12 is stored as the long version code the response carries.
        info.setLongVersionCode(12);
        rows.add(PackageInfoResponseMessage.newInstance(7,
                RemotePackageManager.PackageInfoResponse.Result.SUCCESS, info));
        android.content.Intent intent = new android.content.Intent("com.example.ACTION_SYNC")
                .setPackage("com.example.notes").putExtra("count", 3);
        rows.add(RemoteBroadcastMessage.newInstance("com.example.notes", intent));
        rows.add(WifiConfigurationRequestMessage.newInstance(7));
        rows.add(WifiConfigurationResponseMessage.newInstance(7,
                new WifiConfigCompat("home", "secret", WifiConfigCompat.SecurityType.NOT_SUPPORT, 5180)));
        return rows;
    }

    /**
     * Each type the app sends or handles goes through the netty codec into a frame, and the
     * peer's codec reads it back into a message that encodes to the very same frame.
     */
    @Test
    public void everyTypeComesBackEqualThroughMessageCodec() throws Exception {
        // File URLs are rewritten to this device's HTTP port, which the started services hold.
        Mirror.getApp().createServices();
        // Sending and receiving use separate channels, each with its own MessageCodec, so decode
        // state and encode state never mix.
        EmbeddedChannel sender = channel(new MessageCodec());
        EmbeddedChannel receiver = channel(new MessageCodec());
        // Failures are collected, not thrown, so one run reports every type that fails to
        // round-trip.
        List<String> unequal = new ArrayList<>();
        for (Message message : sentAndHandledTypes()) {
            String name = message.getClass().getSimpleName();
            try {
                sender.writeOutbound(message);
                // The first frame is kept to compare with the frame of the received copy.
                byte[] frame = ByteBufUtil.getBytes((ByteBuf) sender.readOutbound());
                // An empty frame means the codec wrote nothing; encoding through MessageConvert
                // directly lets any error it raises reach the catch under this type's name.
                if (frame.length == 0) {
                    new MessageConvert().encodeMsg(message, false);
                }
                // writeInbound returns false when nothing was passed on, and decoding the frame
                // directly then surfaces the reason.
                if (!receiver.writeInbound(Unpooled.wrappedBuffer(frame))) {
                    new MessageConvert().decodeMsg(ByteBuffer.wrap(frame));
                }
                // A null here fails at getClass and is recorded as this type's failure.
                Message received = receiver.readInbound();
                assertEquals(message.getClass(), received.getClass());
                // The send time is stamped anew at each send.
                if (received instanceof RelayAppMessage) {
                    ((RelayAppMessage) received).trackTime = null;
                } else if (received instanceof ClipboardMessage) {
                    ((ClipboardMessage) received).trackTime = null;
                }
                // The received message goes back through the same sender, and its frame must match
                // the first byte for byte.
                sender.writeOutbound(received);
                byte[] again = ByteBufUtil.getBytes((ByteBuf) sender.readOutbound());
                if (!Arrays.equals(frame, again)) {
                    // Both frames go into the report as hex, so the differing bytes can be found.
                    unequal.add(name + " " + ByteBufUtil.hexDump(frame) + " / " + ByteBufUtil.hexDump(again));
                }
            } catch (Throwable e) {
                // The cause is added so an error wrapped by the codec still shows its origin.
                unequal.add(name + " " + e + " " + e.getCause());
            }
        }
        // All failures, one per line, form the assertion message; the test passes only if the list
        // is empty.
        assertEquals(String.join("\n", unequal), 0, unequal.size());
    }

    /**
     * The PC and HID forms are sent by one class and read by another: what is read carries the
     * protobuf the sender filled.
     */
    @Test
    public void sentFormsArriveAsTheirReceivedForms() throws Exception {
        // Each row holds a sent message, the protobuf its fill() builds, and a getter for the
        // protobuf on the class the receiver produces.
        HidKeyboardMessage key = new HidKeyboardMessage();
        key.setMakeCode(30);
        key.setModifiers(2);
        SinkReplyPCMessage reply = new SinkReplyPCMessage();
        reply.createSinkReply(1920, 1080, 800, 600);
        SharePCResponseMessage share = new SharePCResponseMessage();
        share.createShareResponse(true);
        ShareMouseTransferMessage mouse = new ShareMouseTransferMessage();
        mouse.createMouseTransfer(1, 0.5f, 2f);
        List<Object[]> rows = Arrays.asList(
                new Object[]{key, key.fill(), (Function<Message, MessageLite>) m -> ((HIDReportMessage) m).getHidReport()},
                new Object[]{reply, reply.fill(), (Function<Message, MessageLite>) m -> ((ScreenCastPCMessage) m).getSourceCast()},
                new Object[]{share, share.fill(), (Function<Message, MessageLite>) m -> ((SharePCParseMessage) m).getShare()},
                new Object[]{mouse, mouse.fill(), (Function<Message, MessageLite>) m -> ((SharePCParseMessage) m).getShare()});
        MessageConvert sender = new MessageConvert();
        MessageConvert receiver = new MessageConvert();
        for (Object[] row : rows) {
            // One MessageConvert encodes and another decodes, so the received class is chosen from
            // the frame alone.
            Message received = receiver.decodeMsg(ByteBuffer.wrap(sender.encodeMsg((Message) row[0], false)));
            @SuppressWarnings("unchecked")
            Function<Message, MessageLite> carried = (Function<Message, MessageLite>) row[2];
            // The protobuf on the received form must equal the one fill() returned on the sent
            // form.
            assertEquals(row[1], carried.apply(received));
        }
    }

    /** A PC's lock state is written with its own value type and read back as a PC lock. */
    @Test
    public void pcLockStatusArrivesAsPcLock() throws Exception {
        DeviceStatusMessage lock = new DeviceStatusMessage();
        lock.type = DeviceStatusMessage.TYPE_PC_LOCK;
        lock.deviceLock = true;
        MessageConvert convert = new MessageConvert();
        // The type and the lock flag must both survive the round trip.
        DeviceStatusMessage received = (DeviceStatusMessage) convert.decodeMsg(ByteBuffer.wrap(convert.encodeMsg(lock, false)));
        assertEquals(DeviceStatusMessage.TYPE_PC_LOCK, received.type);
        assertTrue(received.deviceLock);
    }

    /** Each entry of a messaging notification carries its own fields: the user's own reply has no sender. */
    @Test
    public void notificationEntriesArriveWithTheirOwnSenders() throws Exception {
        NotificationPostMessage post = new NotificationPostMessage();
        post.id = "chat-1";
        post.appName = "Chat";
        NotificationPostMessage.Message ann = new NotificationPostMessage.Message();
        ann.sender = "Ann";
        ann.text = "lunch?";
        NotificationPostMessage.Message me = new NotificationPostMessage.Message();
        // No sender is set on the user's own reply.
        me.text = "yes";
        post.messages = Arrays.asList(ann, me);
        MessageConvert convert = new MessageConvert();
        NotificationPostMessage received = (NotificationPostMessage) convert.decodeMsg(
                ByteBuffer.wrap(convert.encodeMsg(post, false)));
        assertEquals("Ann", received.messages.get(0).sender);
        // The unset sender arrives as an empty string, not null, while Ann's entry keeps its own.
        assertEquals("", received.messages.get(1).sender);
    }

    /**
     * On a link to a PC-like peer the heartbeat handler writes a heartbeat frame at once and
     * then once a period, which the peer's codec takes in without handing anything on; once the
     * link goes inactive no more heartbeats are written.
     */
    @Test
    public void heartbeatsRunWhileTheLinkIsOpenAndStopWhenItCloses() {
        // The period is one of the stored settings that Mirror.init loads.
        Mirror.getApp().init(true);
        // The link carries a codec and the heartbeat handler; its far end carries only a codec.
        EmbeddedChannel link = channel(new MessageCodec(), new HeartbeatHandler());
        EmbeddedChannel peer = channel(new MessageCodec());
        // A heartbeat frame is the heartbeat type byte followed by a zero length in four bytes and
        // no payload.
        byte[] heartbeat = {ProtocolV1.TYPE_HEARTBEAT, 0, 0, 0, 0};
        // Idling runs the heartbeat written as soon as the channel goes active.
        shadowOf(Looper.getMainLooper()).idle();
        for (int beat = 0; beat < 3; beat++) {
            byte[] frame = ByteBufUtil.getBytes((ByteBuf) link.readOutbound());
            assertArrayEquals(heartbeat, frame);
            // Exactly one frame per period; nothing else is queued.
            assertNull(link.readOutbound());
            // writeInbound returns false because the codec hands nothing on for a heartbeat.
            assertFalse(peer.writeInbound(Unpooled.wrappedBuffer(frame)));
            // The peer channel is still active after reading it.
            assertTrue(peer.isActive());
            // Advancing one period makes the next heartbeat due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CapabilityChecker.getHeartbeatPeriod()));
        }
        // Drains the frame written after the last advance, before the link closes.
        link.readOutbound();
        link.close();
        // Three more periods pass after close, and none may produce a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * CapabilityChecker.getHeartbeatPeriod()));
        assertNull(link.readOutbound());
    }

    /**
     * The reader's rules: a frame of an unknown type, or one with a negative length, is dropped
     * and the stream goes on with the next frame; a message without a wire type (the RMI queue's
     * wake-up marker) is never written.
     */
    @Test
    public void badFramesAreDroppedAndTheStreamGoesOn() throws Exception {
        // One valid toast frame, used twice as the good frame after each bad one.
        byte[] toast = new MessageConvert().encodeMsg(ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN), false);
        // Room for two toasts plus 13 bytes: 5 + 3 for the unknown-type frame and 5 for the
        // negative-length header.
        ByteBuffer wire = ByteBuffer.allocate(2 * toast.length + 13).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Type 99 is unknown to the reader, which skips its 3-byte payload by the given length.
        wire.put((byte) 99).putInt(3).put(new byte[]{1, 2, 3});
        wire.put(toast);
        // A toast header with length -1 and no payload; the reader must drop it and go on to the
        // next toast.
        wire.put(ProtocolV1.TYPE_TOAST).putInt(-1);
        wire.put(toast);
        EmbeddedChannel receiver = channel(new MessageCodec());
        // All four frames arrive together in one inbound buffer.
        receiver.writeInbound(Unpooled.wrappedBuffer(wire.array()));
        assertTrue(receiver.readInbound() instanceof ToastMessage);
        assertTrue(receiver.readInbound() instanceof ToastMessage);
        // Only the two toasts come out; neither bad frame yields anything.
        assertNull(receiver.readInbound());

        try {
            // MessageConvert throws DecodeException on an unknown type, where the netty reader
            // skips it.
            new MessageConvert().decodeMsg(ByteBuffer.wrap(new byte[]{99, 0, 0, 0, 0}));
            throw new AssertionError("unknown type decoded");
        } catch (MessageConvert.DecodeException expected) {
            // the Lyra and IDM paths log and drop it
        }

        EmbeddedChannel sender = channel(new MessageCodec());
        // RmiQueueReqMessage has no wire type, so the codec writes an empty buffer for it.
        sender.writeOutbound(new RmiQueueReqMessage());
        assertEquals(0, ((ByteBuf) sender.readOutbound()).readableBytes());
    }
}
