/*
 * Static helpers for incoming channel data: a role name for logs, reading a packet fully into
 * bytes and decoding it, and routing a decoded message to MirrorMessageHandler or
 * CrossMessageHandler. Each router logs and drops a null message.
 */
package app.message3;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import talvilin.CrossMessageHandler;

public abstract class ChannelUtils {

    /**
     * Maps role 1 to Server and 2 to Client; any other value, including a null channel, gives
     * Unknown.
     */
    public static String getChannelRoleName(Channel channel) {
        String roleName = "Unknown";
        if (channel != null) {
            int channelRole = channel.getChannelRole();
            if (channelRole == 1) {
                roleName = "Server";
            } else if (channelRole == 2) {
                roleName = "Client";
            }
        }
        return roleName;
    }

    /**
     * Buffers the whole packet stream in memory in 1024-byte chunks before decoding; a read error
     * is only printed and leaves payload null.
     */
    public static void receivePacket(Channel channel, Packet packet) {
        InputStream inputStream = packet.asInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] payload;
        try {
            int bytesRead;
            byte[] buffer = new byte[1024];
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byteArrayOutputStream.flush();
            payload = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            payload = null;
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null payload is logged with length null, since %d prints null for a null argument.
        MirrorLogger.debug3("ChannelUtils", String.format(Locale.getDefault(),
                "%s receiving...channel:%d,msg-len:%d", getChannelRoleName(channel), channel.getChannelId(),
                payload == null ? null : Integer.valueOf(payload.length)));

        // The decoded message goes to MirrorMessageHandler; a null result is logged as a parse
        // failure.
        Message message = LyraUtils.decodeMessage(payload);
        if (message != null) {
            MirrorLogger.debug3("ChannelUtils", "receive msg from " + channel.getDeviceId() + ":" + message);
            MirrorMessageHandler.getInstance().handleMessage(channel, message);
        } else {
            MirrorLogger.warn3("ChannelUtils", "message parse fail.");
        }
    }

    /**
     * Same routing as the end of receivePacket, for a message that is already decoded.
     */
    public static void dispatchMessage(Channel channel, Message message) {
        if (message != null) {
            MirrorLogger.debug3("ChannelUtils", "receive msg from " + channel.getDeviceId() + ":" + message);
            MirrorMessageHandler.getInstance().handleMessage(channel, message);
        } else {
            MirrorLogger.warn3("ChannelUtils", "message parse fail.");
        }
    }

    /**
     * Like dispatchMessage, but hands the message to CrossMessageHandler instead.
     */
    public static void dispatchToSink(Channel channel, Message message) {
        if (message != null) {
            MirrorLogger.debug3("ChannelUtils", "receive msg from " + channel.getDeviceId() + ":" + message);
            CrossMessageHandler.handleMessage(channel, message);
        } else {
            MirrorLogger.warn3("ChannelUtils", "message parse fail.");
        }
    }
}
