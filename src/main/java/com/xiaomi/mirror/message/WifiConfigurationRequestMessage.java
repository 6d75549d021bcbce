/*
 * Represents a Wi-Fi configuration request in the remote Wi-Fi manager protocol. The protobuf
 * request carries no fields of its own, so the object holds nothing beyond the session id passed
 * to its constructor.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.RemoteWifiManager;

public class WifiConfigurationRequestMessage extends WifiManagerMessage {
    public WifiConfigurationRequestMessage(long sessionId) {
        super(sessionId);
    }

    public static WifiConfigurationRequestMessage newInstance(long sessionId) {
        return new WifiConfigurationRequestMessage(sessionId);
    }

    /**
     * The protobuf argument is not read because the request has no fields; the result holds only
     * the given session id.
     */
    public static WifiConfigurationRequestMessage parse(long sessionId, RemoteWifiManager.WifiConfigurationRequest pb) {
        WifiConfigurationRequestMessage res = newInstance(sessionId);

        return res;
    }

    /**
     * Sets an empty request as the message's payload; this method does not write the session id.
     */
    @Override
    public void fill(RemoteWifiManager.RemoteWifiManagerMessage.Builder builder) {
        RemoteWifiManager.WifiConfigurationRequest pb = RemoteWifiManager.WifiConfigurationRequest.newBuilder().build();

        builder.setWifiConfigurationRequest(pb);
    }

    @Override
    public String toString() {
        return "WifiConfigurationRequestMessage{" +
                "sessionId=" + sessionId +
                '}';
    }
}
