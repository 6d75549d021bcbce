/*
 * Carries a Wi-Fi configuration answer for one session. It is either built locally from a
 * WifiConfigCompat or decoded from a protobuf WifiConfigurationResponse by parse. fill writes it
 * back into the shared RemoteWifiManagerMessage envelope, so both directions go through the same
 * protobuf fields.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.message.proto.RemoteWifiManager;

import wifi.WifiConfigCompat;

public class WifiConfigurationResponseMessage extends WifiManagerMessage {
    /**
     * Null means no configuration is available; fill then still sends an empty response rather
     * than leaving the response out.
     */
    @Nullable
    private final WifiConfigCompat mConfiguration;

    public WifiConfigurationResponseMessage(long sessionId,
            @Nullable WifiConfigCompat configuration) {
        super(sessionId);
        mConfiguration = configuration;
    }

    public static WifiConfigurationResponseMessage newInstance(long sessionId,
            @Nullable WifiConfigCompat configuration) {
        return new WifiConfigurationResponseMessage(sessionId, configuration);
    }

    public static WifiConfigurationResponseMessage parse(long sessionId,
            RemoteWifiManager.WifiConfigurationResponse response) {
        // Turning the protobuf fields into a configuration is left entirely to
        // WifiConfigCompat.fromResponse; the session id comes from the outer envelope, not from
        // the response.
        WifiConfigCompat configuration = WifiConfigCompat.fromResponse(response);
        return new WifiConfigurationResponseMessage(sessionId, configuration);
    }

    @Override
    public void fill(RemoteWifiManager.RemoteWifiManagerMessage.Builder builder) {
        RemoteWifiManager.WifiConfigurationResponse.Builder responseBuilder =
                RemoteWifiManager.WifiConfigurationResponse.newBuilder();
        // With a null configuration the builder stays empty, yet the response is still set on the
        // envelope, so the receiver still sees a Wi-Fi configuration response case.
        if (mConfiguration != null) {
            responseBuilder.setSsid(mConfiguration.getSsid());
            // Security travels as the name() string of the security type, so the receiving side
            // must map that exact text back to a type.
            responseBuilder.setSecurity(mConfiguration.getSecurityType().name());
            responseBuilder.setPassword(mConfiguration.getPassword());
            responseBuilder.setFrequency(mConfiguration.getFrequency());
        }
        builder.setWifiConfigurationResponse(responseBuilder.build());
    }

    @Nullable
    public WifiConfigCompat getConfiguration() {
        return mConfiguration;
    }

    @Override
    public String toString() {
        return "WifiConfigurationResponseMessage{" +
                "mConfiguration=" + mConfiguration +
                ", sessionId=" + sessionId +
                '}';
    }
}
