// Stand-in for the connection service SDK's server options (ServerChannelOptions): the trust level a
// peer needs to open a channel to this service.
package com.xiaomi.continuity.channel;

public class ServerChannelOptions {
    protected int trustLevel;

    public ServerChannelOptions(int trustLevel) {
        this.trustLevel = trustLevel;
    }

    public int getTrustLevel() {
        return trustLevel;
    }
}
