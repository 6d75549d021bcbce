/*
 * Holds the details for one account-based group connection: the terminal being connected, the
 * local address (set later through setMyInetAddress) and a start time. makeGroupInfo stamps that
 * start time before it constructs the object.
 */
package com.xiaomi.mirror.connection.idm;

import com.xiaomi.mirror.TerminalImpl;

import java.net.InetAddress;

public class IDMAccountGroupInfo extends IDMGroupInfo {

    public TerminalImpl mPendingTerminal;
    public InetAddress mMyInetAddress;
    /**
     * Static, so every instance reports the time of the most recent makeGroupInfo call, not the
     * time it was itself created.
     */
    public static long mStartTime;

    /**
     * Calling this constructor directly leaves mStartTime unchanged.
     */
    public IDMAccountGroupInfo(TerminalImpl terminal) {
        this.mPendingTerminal = terminal;
    }

    @Override
    public String getId() {
        return "IdmAccountGroupInfo";
    }

    @Override
    public InetAddress getMyInetAddress() {
        return mMyInetAddress;
    }

    public TerminalImpl getPendingTerminal() {
        return this.mPendingTerminal;
    }

    @Override
    public long getStartConnectTime() {
        return mStartTime;
    }

    public void setMyInetAddress(InetAddress addr) {
        this.mMyInetAddress = addr;
    }

    public static IDMAccountGroupInfo makeGroupInfo(TerminalImpl terminal) {
        mStartTime = System.currentTimeMillis();
        return new IDMAccountGroupInfo(terminal);
    }

}
