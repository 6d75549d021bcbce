/*
 * Operations the relay helper calls on its owner to update or stop shown relay data, finish a
 * session, resend relay messages and read state.
 */
package com.xiaomi.mirror.relay;

public interface RelayHost {

    void updateRelayData(String appPkg, int processPid, int dataType, String fileName, boolean isRelaying);

    void finishRelay(long sessionId, int reason);

    void sendRelayMessage(String currentRunApp, boolean isNewProcess, boolean isUnregister);

    String getCurrentRunApp();

    boolean hasShownRelayData();
}
