package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.message3.LyraUtils;

import com.xiaomi.mirror.connection.HistoryTerminalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job: a message goes into a frame (type byte, little-endian length, protobuf payload) and back
 * to an equal message, on the netty route (frames split across reads, heartbeats between them)
 * and on the continuity channel (one packet per message).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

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
        buffer.flip();
        List<String> received = new ArrayList<>();
        for (int offset = 0; offset < bytes.length; offset += 3) {
            buffer.compact();
            buffer.put(bytes, offset, Math.min(3, bytes.length - offset));
            buffer.flip();
            int before;
            do {
                before = buffer.position();
                Message message = receiver.decodeStreamMsg(buffer);
                if (message != null) {
                    received.add(message.toString());
                }
            } while (buffer.position() != before && buffer.hasRemaining());
        }
        assertEquals(sent, received);
    }

    @Test
    public void continuityPacketsCarryOneMessageEach() throws Exception {
        for (Message message : messages()) {
            assertEquals(message.toString(),
                    LyraUtils.decodeMessage(LyraUtils.packetFromBytes(message).asBytes()).toString());
        }
        // A heartbeat carries no message.
        assertNull(LyraUtils.decodeMessage(new MessageConvert().encodeMsg(new HeartbeatMessage(), false)));
    }
}
