/*
 * Records outgoing messages instead of sending them: the constructor installs the instance as
 * app.messageManager, so later sends from the app land in its lists. joinPeer connects a test peer
 * through the connection manager's group join and connected callback, and last() finds the newest
 * recorded message of a type.
 */
package com.xiaomi.mirror.message;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import idm.AccountGroupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Relay tests read what the app sends at its own send point: the app's message manager. */
final class SentMessages extends MessageManagerImpl {
    /**
     * Kept in step with targets: index i of targets is the peer that sent.get(i) was addressed to.
     */
    final List<Message> sent = new ArrayList<>();
    final List<RemoteDevice> targets = new ArrayList<>();
    long lastSessionId;
    /**
     * Stored but never called, so a sender waiting on its callback gets no answer.
     */
    SendCallback lastCallback;

    SentMessages(Mirror app) {
        super(app);
        // Replaces the app's manager; constructing another SentMessages replaces this one.
        app.messageManager = this;
    }

    @Override
    public void send(Message msg, RemoteDevice terminal, SendCallback callback) {
        sent.add(msg);
        targets.add(terminal);
        lastCallback = callback;
    }

    @Override
    public void send(Message msg, long sessionId, RemoteDevice terminal) {
        // Records through the three-argument send with no callback, then keeps the session id.
        send(msg, terminal, null);
        lastSessionId = sessionId;
    }

    /** Joins a peer as the IDM transport does: its group is joined, then the transport reports it connected. */
    static Terminal joinPeer(String id, String platform, String capabilities) {
        Terminal peer = Terminal.forId(id);
        peer.setName(platform);
        HashMap<String, String> caps = new HashMap<>();
        // Capabilities are keyed by the app's own package name.
        caps.put(Mirror.getApp().getPackageName(), capabilities);
        peer.setCapabilities(caps);
        AccountGroupInfo group = new AccountGroupInfo(peer);
        ConnectionManagerImpl.getInstance().joinGroup(group);
        ConnectionManagerImpl.getInstance().onIdmTerminalConnected(group, peer, 1);
        // Drains the main looper so the connection work posted by the manager has run before the
        // peer is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return peer;
    }

    <T extends Message> T last(Class<T> type) {
        // Scans from the end so the newest match wins, e.g. [Note, Search, Note'] with Note gives
        // Note'; null when none match.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) {
                return type.cast(sent.get(i));
            }
        }
        return null;
    }
}
