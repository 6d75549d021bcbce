/*
 * Lists known remote devices, removes one, and exposes a connection record and state.
 */
package com.xiaomi.mirror;

import java.util.concurrent.CopyOnWriteArrayList;

public interface TerminalRegistry {

    void removeTerminal(RemoteDevice terminal);

    CopyOnWriteArrayList<RemoteDevice> getTerminals();

    ConnectionInfo getConnection();

    int getState();
}
