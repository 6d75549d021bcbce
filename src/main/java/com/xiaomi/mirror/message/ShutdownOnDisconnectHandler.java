/*
 * Netty inbound handler that runs when its channel goes inactive: it removes its terminal from the
 * IDM connection when the group's connection is an IdmInfoBase, then passes the event on.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.Terminal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import idm.IdmInfoBase;

public class ShutdownOnDisconnectHandler extends ChannelInboundHandlerAdapter {
    private TerminalGroup mGroup;
    private Terminal mTerminal;

    public ShutdownOnDisconnectHandler(TerminalGroup terminalGroup, Terminal terminal) {
        mGroup = terminalGroup;
        mTerminal = terminal;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if ((mGroup.getConnection()) instanceof IdmInfoBase) {
            ConnectionManagerImpl.getInstance().getIdmConnection().removeTerminal(mTerminal);
        }
        // Passing the event on lets later handlers in the pipeline still see the disconnect.
        ctx.fireChannelInactive();
    }
}
