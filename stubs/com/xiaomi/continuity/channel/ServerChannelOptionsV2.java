// Stand-in for the connection service SDK's server options, second form (ServerChannelOptionsV2).
package com.xiaomi.continuity.channel;

public class ServerChannelOptionsV2 extends ServerChannelOptions {
    public ServerChannelOptionsV2(ServerChannelOptions options) {
        super(options.trustLevel);
    }

    public ServerChannelOptions toServerChannelOptions() {
        return new ServerChannelOptions(trustLevel);
    }
}
