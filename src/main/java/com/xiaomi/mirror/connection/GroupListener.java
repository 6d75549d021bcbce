package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.Terminal;

/**
 * 对群内成员的一些回调
 */
public interface GroupListener {
    /**
     * Group callbacks: incoming messages, joins, group changes and updates, and local connection
     * changes.
     */
    public void onMessage(int eventType, TerminalGroup group, Terminal terminal);
    public void onTerminalJoined(TerminalGroup group, Terminal terminal);
    public void onGroupChanged(TerminalGroup group);
    public void onLocalChanged(MirrorCallbackExt mirrorCallbackExt, Terminal terminal);
    public void onGroupUpdated(TerminalGroup group);
}
