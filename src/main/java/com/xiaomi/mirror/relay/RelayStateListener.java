/*
 * Receives state codes, and progress as a count out of a total.
 */
package com.xiaomi.mirror.relay;

public interface RelayStateListener {
    void onState(int state);

    void onProgress(int progress, int total);
}
