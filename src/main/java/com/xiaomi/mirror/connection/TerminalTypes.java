/*
 * Maps terminal type names to integer codes and publishes the local terminal's p2p status using
 * them.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.MirrorLogger;

import app.synergy4.DeviceStatusManager;

public abstract class TerminalTypes {
    /**
     * Matching is case-insensitive. "" gives 0 and unknown names give -1. typeName must be non-null.
     */
    public static int parseTerminalType(String typeName) {
        if (typeName.equalsIgnoreCase("")) {
            return 0;
        }
        if ("mishare".equalsIgnoreCase(typeName)) {
            return 1;
        }
        if ("mirror".equalsIgnoreCase(typeName)) {
            return 2;
        }
        if ("miplay".equalsIgnoreCase(typeName)) {
            return 3;
        }
        if ("world".equalsIgnoreCase(typeName)) {
            return 4;
        }
        return "drariro".equalsIgnoreCase(typeName) ? 5 : -1;
    }

    /**
     * The parsed code, -1 for an unknown name, is stored in the local terminal's "p2pStatus" extra
     * before DeviceStatusManager sends it. "mishare" stores 1, the value that AdvConnectionManager
     * refuses in a target terminal's extra.
     */
    public static void updateP2pStatus(String typeName) {
        int status = parseTerminalType(typeName);
        MirrorLogger.debug3("P2pLock", "update p2p status " + status);
        ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt("p2pStatus", status);
        DeviceStatusManager.sendP2pStatus();
    }
}
