package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.Terminal;

/**
 * 对群内成员的一些回调
 */
public interface GroupListener {
    /**
     * Group callbacks: member updates, terminal joins, group joins and exits, and local connection
     * changes.
     */
    public void onGroupMemberUpdated(int eventType, TerminalGroup group, Terminal terminal);
    public void onTerminalJoined(TerminalGroup group, Terminal terminal);
    public void onGroupJoined(TerminalGroup group);
    public void onLocalChanged(MirrorCallbackExt mirrorCallbackExt, Terminal terminal);
    public void onGroupExited(TerminalGroup group);
}
