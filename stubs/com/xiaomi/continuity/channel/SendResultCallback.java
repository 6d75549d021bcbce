// Stand-in for the connection service SDK's send result callback (SendResultCallback).
package com.xiaomi.continuity.channel;

public interface SendResultCallback {
    void onResult(int payloadId, String reason);
}
