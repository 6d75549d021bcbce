/*
 * Reports whether the local terminal's p2pStatus extra allows a P2P connection or P2P sharing.
 * Both methods read the value from the terminal returned by ConnectionManagerImpl. They return
 * true when the manager or the terminal is missing, or when the key is absent and defaults to 0.
 */
package com.xiaomi.mirror.utils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

public class ConnectionUtils {
    public static boolean isP2PAvailable() {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        if (connectionManager != null && connectionManager.myTerminal() != null) {
            int p2pStatus = connectionManager.myTerminal().getExtras().getInt("p2pStatus", 0);
                // Status 5 or 1 blocks a connection, but isP2PShareAvailable blocks only on 1, so
                // status 5 still allows sharing.
                if (p2pStatus == 5 || p2pStatus == 1) {
                    Logs.d("TAG", "current confilict for p2p when status = " + p2pStatus);
                    return false;
                }
            }
        return true;
    }

    public static boolean isP2PShareAvailable() {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        if (connectionManager != null && connectionManager.myTerminal() != null) {
            int p2pStatus = connectionManager.myTerminal().getExtras().getInt("p2pStatus", 0);
            if (p2pStatus == 1) {
                Logs.d("TAG", "current confilict for p2p when status = " + p2pStatus);
                return false;
            }
        }
        return true;
    }
}
