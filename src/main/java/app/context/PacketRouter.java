/*
 * Routes an incoming continuity Packet in two steps. A subclass supplies a DeviceTypeRouter, which
 * picks a DeviceMessageHandler from the device-type code derived from the channel's device id.
 * That handler decodes the packet bytes into a Message, asks canHandle, and only then calls
 * onMessage. The boolean result travels back unchanged.
 */
package app.context;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;

import java.util.Locale;

import app.mirror.util.FusionUtils;

import app.message3.ChannelUtils;
import app.message3.LyraUtils;

public abstract class PacketRouter {
    public abstract DeviceTypeRouter getRouter();

    public final boolean onPacket(final Channel channel, final Packet packet) {
        return DeviceTypeRouter.dispatch(getRouter(), channel, packet);
    }

    public abstract static class DeviceTypeRouter {
        public abstract String getTag();

        /**
         * Forwards to the instance method; a null router throws NullPointerException.
         */
        public static boolean dispatch(DeviceTypeRouter deviceTypeRouter, Channel channel, Packet packet) {
            return deviceTypeRouter.handleMessage(channel, packet);
        }

        public final boolean handleMessage(Channel channel, Packet packet) {
            int deviceType = FusionUtils.getDeviceTypeCode(channel.getDeviceId());
            MirrorLogger.debug3(getTag(), "handleMessage, deviceType=" + deviceType);
            DeviceMessageHandler handler = getHandler(deviceType);
            // A missing handler yields false without decoding the packet.
            return handler != null && handler.handlePacket(channel, packet);
        }

        public abstract DeviceMessageHandler getHandler(int deviceType);
    }

    public abstract static class DeviceMessageHandler {
        public abstract boolean canHandle(String deviceId, Channel channel, Message message);

        public abstract boolean onMessage(String deviceId, Message message);

        /**
         * The device id is read from the channel, not from the decoded message.
         */
        public boolean handlePacket(Channel channel, Packet packet) {
            byte[] asBytes = packet.asBytes();
            String deviceId = channel.getDeviceId();
            MirrorLogger.debug3("RemoteDeviceHandler", String.format(Locale.getDefault(), "%s receiving...channel:%d,msg-len:%d", new Object[]{ChannelUtils.getChannelRoleName(channel), channel.getChannelId(), Integer.valueOf(asBytes.length)}));
            // The whole packet payload is decoded as one Message.
            Message decodeMessage = LyraUtils.decodeMessage(asBytes);
            if (decodeMessage == null) {
                MirrorLogger.debug3("RemoteDeviceHandler", "handleMessage but message decode failed.");
                // A packet that fails to decode returns true, whereas an unhandled message returns
                // false.
                return true;
            }
            MirrorLogger.debug3("RemoteDeviceHandler", "receive msg from " + channel.getDeviceId() + ":" + decodeMessage);
            return dispatchMessage(deviceId, channel, decodeMessage);
        }

        /**
         * Final, so every subclass keeps the canHandle-then-onMessage order and never receives a
         * message it declined.
         */
        public final boolean dispatchMessage(String deviceId, Channel channel, Message message) {
            boolean canHandle = canHandle(deviceId, channel, message);
            MirrorLogger.debug3("RemoteDeviceHandler", "handleMessage channelId:" + channel.getChannelId() + ", from device:" + deviceId + ",hasAbilityToHandleMessage:" + canHandle + ",msg:" + message.toString());
            if (canHandle) {
                return onMessage(deviceId, message);
            }
            return false;
        }
    }
}
