package com.xiaomi.mirror.message;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.RemoteDevice;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;

import app.mirror.util.AddressUtils;

/**
 * Netty handler for one channel. It binds the channel to its remote device once and forwards every
 * decoded message.
 */
public class MessageInboundHandler extends SimpleChannelInboundHandler<Message> {

    private static final String TAG = "MessageInboundHandler";

    private RemoteDevice mOpposite;

    /**
     * Is called for each message of type {@link Message}.
     *
     * @param ctx the {@link ChannelHandlerContext} which this {@link SimpleChannelInboundHandler}
     *            belongs to
     * @param msg the message to handle
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Message msg) {
        // The device is resolved on the first message and cached for the channel's lifetime. If
        // the address is unknown, the message is dropped and resolution is tried again on the next
        // one.
        if (mOpposite == null) {
            mOpposite = ConnectionManagerImpl.getInstance().resolveTerminal(((InetSocketAddress) ctx.channel().remoteAddress()).getAddress());
            if (mOpposite == null) {
                MirrorLogger.warn3(TAG,
                        "opposite is null, address=" + AddressUtils.maskAddress(((InetSocketAddress) ctx.channel().remoteAddress()).getAddress()));
                return;
            }
        }
        MessageManagerImpl.get().postMessage(mOpposite, msg);
    }


}
