/*
 * Holds the terminals attached to one MirrorCallbackExt connection, starting with the local
 * terminal from ConnectionManagerImpl. Two groups compare equal when their connections are equal,
 * whatever their members are. setState records the connect time on entering state 2, and
 * isRecentlyConnected measures against that time with a ten-second window.
 */
package com.xiaomi.mirror.connection;

import android.text.TextUtils;

import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.TerminalRegistry;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 属于一个主控的的终端群
 */
public class TerminalGroup implements TerminalRegistry {
    public final MirrorCallbackExt local;
    /**
     * A copy-on-write set, so adding a terminal that is already present by equals leaves the set
     * unchanged, and iterators work on a snapshot.
     */
    public final CopyOnWriteArraySet terminals = new CopyOnWriteArraySet();
    public long connectTime;
    public int state = 0;

    public TerminalGroup(MirrorCallbackExt connection) {
        local = connection;
        // 当前终端作为最先的一个节点出现
        terminals.add(ConnectionManagerImpl.getInstance().getLocalTerminal());
    }

    @Override
    public void removeTerminal(RemoteDevice terminal) {
        terminals.remove(terminal);
    }

    @Override
    public CopyOnWriteArrayList getTerminals() {
        // Returns a copy, so callers can iterate over it or modify it without affecting the group.
        return new CopyOnWriteArrayList(terminals);
    }

    public void addTerminal(RemoteDevice terminal) {
        // A null terminal or one with a null or empty id is logged and not added.
        if (terminal == null || TextUtils.isEmpty(terminal.getId())) {
            MirrorLogger.error3("GroupImpl", "addTerminal null id. " + terminal);
        } else {
            terminals.add(terminal);
        }
    }

    @Override
    public MirrorCallbackExt getConnection() {
        return local;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TerminalRegistry)) {
            return false;
        }
        return local.equals(((TerminalRegistry)other).getConnection());
    }

    public int getState() {
        return state;
    }

    public boolean isRecentlyConnected() {
        // Example: setState(2) at time T makes this true until T + 9999 ms and false from T +
        // 10000. Before any call to setState(2), connectTime is 0, so the difference is huge and
        // the result is false.
        return System.currentTimeMillis() - connectTime < 10000;
    }

    public void setState(int newState) {
        state = newState;
        if (newState == 2) {
            connectTime = System.currentTimeMillis();
        }
    }
}
