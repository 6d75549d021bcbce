// Stand-in for the connection service SDK's channel request options (ClientChannelOptions).
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class ClientChannelOptions {
    protected int trustLevel;
    protected int connectMediumType;
    protected long timeout;
    protected String packageName;
    protected Bundle optionalValues = new Bundle();

    public int getTrustLevel() { return trustLevel; }
    public void setTrustLevel(int trustLevel) { this.trustLevel = trustLevel; }
    public int getConnectMediumType() { return connectMediumType; }
    public void setConnectMediumType(int type) { connectMediumType = type; }
    public long getTimeout() { return timeout; }
    public void setTimeout(long timeout) { this.timeout = timeout; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public Bundle getOptionalValues() { return optionalValues; }
    public void setOptionalValues(Bundle values) { optionalValues = values == null ? new Bundle() : values; }
}
