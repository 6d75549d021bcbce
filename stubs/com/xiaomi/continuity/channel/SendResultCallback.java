// Stand-in for the connection service SDK's send result callback (SendResultCallback).
package com.xiaomi.continuity.channel;

public interface SendResultCallback {
    void onResult(int payloadId, String reason);

    /** The percentage sent so far, for callers that follow it. */
    default void onProgress(int progress) {
    }
}
