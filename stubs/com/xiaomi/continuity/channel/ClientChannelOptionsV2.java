// Stand-in for the connection service SDK's channel request options, second form (ClientChannelOptionsV2).
package com.xiaomi.continuity.channel;

public class ClientChannelOptionsV2 extends ClientChannelOptions {
    public ClientChannelOptionsV2() {
    }

    public ClientChannelOptionsV2(ClientChannelOptions o) {
        trustLevel = o.trustLevel;
        connectMediumType = o.connectMediumType;
        timeout = o.timeout;
        packageName = o.packageName;
        optionalValues = new android.os.Bundle(o.optionalValues);
    }

    public ClientChannelOptions toClientChannelOptions() {
        ClientChannelOptions o = new ClientChannelOptions();
        o.trustLevel = trustLevel;
        o.connectMediumType = connectMediumType;
        o.timeout = timeout;
        o.packageName = packageName;
        o.optionalValues = optionalValues;
        return o;
    }
}
