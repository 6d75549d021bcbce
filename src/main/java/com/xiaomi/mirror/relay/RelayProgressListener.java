/*
 * Reports progress as an index out of a total, and completion through onFinish.
 */
package com.xiaomi.mirror.relay;

public interface RelayProgressListener {
    void onProgress(int index, int total);

    void onFinish();
}
