/*
 * Accepts incoming message-protocol connections and ties each one to a terminal. For every
 * accepted socket, initChannel installs the message codec and handler and resolves the peer from
 * its remote address. If that fails, it falls back to the phone of an account group. It then wraps
 * the socket in a NettyConnection for the system message URL, passes it to the resource delegate
 * registered for that URL, and finally reports the terminal as connected.
 */
package com.xiaomi.mirror.connection.reception;

import android.net.Uri;

import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.connection.idm.IDMAccountGroupInfo;
import com.xiaomi.mirror.message.MessageCodec;
import com.xiaomi.mirror.message.MessageInboundHandler;
import com.xiaomi.mirror.resource.ResourceManager;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.settings.DebugConfig;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import java.io.IOException;

public class MessageReception extends NettyReception {

    public static final String TAG = "MessageReception";

    public MessageReception(EventLoopGroup eventLoopGroupParent,
                            EventLoopGroup eventLoopGroupChild) throws IOException {
        super(TAG, eventLoopGroupParent, eventLoopGroupChild);
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ch.pipeline().addLast(
                new MessageCodec(),
                new MessageInboundHandler()
        );

        // The codec and handler are already installed here, and the early returns below leave the
        // channel open with only those handlers in place.
        TerminalImpl opposite = ConnectionManagerImpl.get().resolveTerminal(ch.remoteAddress().getAddress());

        // A peer whose address resolves to this device itself gets no connection setup.
        if (opposite != null && ConnectionManagerImpl.get().myTerminal().equals(opposite)) {
            Logs.w(TAG, "opposite is localhost");
            return;
        }

        if (opposite == null) {
            // Bind the unknown peer to the phone of the first usable account group
            for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
                if (group.getGroupInfo() instanceof IDMAccountGroupInfo) {
                    // A group whose pending terminal is a PC is skipped, and the search moves on
                    // to the next group.
                    if (((IDMAccountGroupInfo) group.getGroupInfo()).getPendingTerminal() != null
                            && ((IDMAccountGroupInfo) group.getGroupInfo()).getPendingTerminal().isPC()) {
                        continue;
                    }
                    TerminalImpl phone = null;
                    // The first phone in the group's terminal order is taken, and later phones are
                    // ignored.
                    for (Terminal terminal : group.getTerminals()) {
                        TerminalImpl candidate = (TerminalImpl) terminal;
                        if (candidate.isPhone()) {
                            phone = candidate;
                            break;
                        }
                    }

                    if (phone != null) {
                        // The phone takes this socket's remote address and the group records the
                        // local address, so both now carry the addresses of this connection.
                        phone.setAddress(ch.remoteAddress().getAddress());
                        ((IDMAccountGroupInfo) group.getGroupInfo()).setMyInetAddress(ch.localAddress().getAddress());
                        ResourceManagerImpl.get().onTerminalFound(phone);
                        opposite = phone;
                    }
                    // Only the first account group that is not skipped is tried: if it has no
                    // phone, opposite stays null even when a later group has one.
                    break;
                }
            }
        }

        if (opposite == null) {
            Logs.w(TAG, "opposite is null " + ch.remoteAddress().getAddress());
            return;
        }

        // The request only supplies the fixed URL and protocol 65537; the method and headers are
        // whatever the builder leaves unset.
        ConnectionRequest request = new ConnectionRequest.Builder()
                .setProtocol(65537)
                .setUrl("mirror://localhost/system/message")
                .build();

        NettyConnection connection = new NettyConnection(opposite, ConnectionManagerImpl.get().myTerminal(),
                request.getUrl(),
                request.getProtocol(),
                request.getMethod(),
                request.getHeaders(),
                ch
        );

        Uri uri = Uri.parse(connection.getUrl());
        ResourceManager.Delegate delegate = ResourceManagerImpl.get().resolveDelegate(uri);
        // With no delegate for the URL, nothing opens the connection, yet the terminal is still
        // reported as connected below.
        if (delegate != null) {
            try {
                delegate.onOpen(uri.toString(), connection);
            } catch (Exception e) {
                Logs.w(TAG, "open message connection failed: " + e);
                ch.close();
                return;
            }
        }

        ConnectionManagerImpl.get().onTerminalAdvConnected(opposite);
    }

    @Override
    public void onListen(int port) {
        Logs.d(DebugConfig.Type.MESSAGE, TAG, "onListen port=" + port);
    }
}
