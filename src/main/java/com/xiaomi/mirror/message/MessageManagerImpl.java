/*
 * Routes outgoing messages to remote devices and keeps one message connection per device. Trusted
 * devices are sent to by id through MessageSender. Other devices go through the connection map,
 * which onConnected fills from the system/message route callback or from connectToTerminal, with
 * 100 ms retries while no connection exists. Session messages get a nonzero session id so their
 * SendCallback can be recorded in the handler and receive a reply or a posted exception. A cache
 * manager holds messages back while locked or while the peer screen is off, and sends them on
 * unlock, on screen-on or on a new secondary connection.
 */
package com.xiaomi.mirror.message;

import app.lyra.MessageSender;
import app.lyra.SessionMessageHandler;

import app.remote.QueryResult;
import app.remote.ResourceCallback;
import app.remote.ResourceManagerImpl;

import settings.LogTags;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.connection.RmiConnection;
import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Predicate;

import app.mirror.util.FusionUtils;
import app.mirror.util.RandomUtils;

import app.common.ReportUtils;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;
import mirror.display.SystemDisplayHelper;

import car.CarAdapter;

import app.synergy4.CapabilityManager;

import app.message3.LyraUtils;

import idm.IdmInfoBase;

public class MessageManagerImpl implements MessageManager {
    private static final String TAG = "M";
    /**
     * One connection per device: put in onConnected replaces the previous entry, closeConnection
     * removes it, and every connection-based send looks the device up here.
     */
    private final HashMap<RemoteDevice, AbstractConnection> mConnectionMap;
    private final MessageHandlerImpl mHandler = new MessageHandlerImpl();
    /**
     * Assigned in the constructor; it keeps the lock-time, screen-off and already-sent message
     * records per device.
     */
    private MessageCacheManager mMessageCacheManager = null;
    /**
     * Set by notifyLock; while true, send caches cacheable messages for primary-only devices
     * instead of sending them.
     */
    private boolean mIsLocked = false;

    @Override
    public void send(@Nullable Message msg, RemoteDevice terminal, SendCallback callback) {
        // A null message is logged and dropped, and no callback is told.
        if (msg == null) {
            MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "msg is null ");
            return;
        }


        // Runs before any null check of the terminal, since instanceof is false for null. For a
        // hand-off capable peer, screen-off-deny messages are cached with 30,000 and true instead
        // of being sent.
        if (terminal instanceof Terminal && ((Terminal) terminal).isHandOffSupported() && mMessageCacheManager.isOppositeScreenOffDenyMessage(msg)) {
            mMessageCacheManager.addMessage(msg.getClassType(), terminal, msg, callback, 30 * 1000L, true);
            return;
        }

        // 锁屏过程中，发送CacheNoneFirstMessage或CacheMessage信息，先缓存，等锁屏结束后才下发
        if (mIsLocked && terminal != null && !terminal.hasSecondaryFlag() && terminal.hasPrimaryFlag()) {
            // CacheMessage types are always held. CacheNoneFirst types are held only after one
            // copy was recorded as sent, so the first copy still goes out while locked.
            if (mMessageCacheManager.isCacheMessage(msg)
                    || (mMessageCacheManager.isCacheNoneFirstMessage(msg) && mMessageCacheManager.hasSentMsg(terminal, msg))) {
                mMessageCacheManager.addMessage(msg.getClassType(), terminal, msg, callback, 0, false);
                return;
            }
        }

        // 存储已经同步的CacheNoneFirstMessage信息，如果对端已经存在，则不需要同步。
        if (terminal != null && mMessageCacheManager.isCacheNoneFirstMessage(msg)
                && !mMessageCacheManager.hasSentMsg(terminal, msg)) {
            mMessageCacheManager.addSentMsg(terminal, msg);
        }

        Message message;
        long sessionId = 0;
        if (msg instanceof SessionMessage) {
            message = msg;
            sessionId = ((SessionMessage) message).getSessionId();
            // Zero means no session yet. A random id is set on the message itself before the
            // callback is recorded under it, since postException drops failures for id 0.
            if (sessionId == 0) {
                sessionId = RandomUtils.nextRandomLong();
                ((SessionMessage) message).setSessionId(sessionId);
            }
            if (callback != null) {
                mHandler.recordCallback(terminal, sessionId, callback);
            }
        } else {
            message = msg;
        }

        // Trusted devices bypass the connection map and are sent to by id. Only a session message
        // with a callback is sent with the wrapped callback; a non-session message's callback is
        // not passed on here.
        if (terminal != null && terminal.isTrusted()) {
            if (callback != null) {
                if (sessionId != 0) {
                    MessageSender.sendWithCallback(message, terminal.getId(),
                            SessionMessageHandler.getInstance().wrapCallback(callback));
                } else {
                    MessageSender.send(message, terminal.getId());
                }
            } else {
                MessageSender.send(message, terminal.getId());
            }
        } else {
            // Untrusted or null terminals take the connection path with 5 retries; a null terminal
            // fails fast there.
            send(message, terminal, sessionId, null, 5);
        }
    }

    /**
     * Connection-based send. retry counts the 100 ms waits allowed for a missing connection. With
     * 5, the message is dropped and the failure reported after about 500 ms without a connection. e
     * is an earlier failure: once set, the next failure is reported instead of retried.
     */
    public void send(@NonNull Message message, @NonNull RemoteDevice terminal, long sessionId,
                     @Nullable Throwable e, int retry) {
        // The device needs the primary or the secondary flag; without either it fails at once,
        // with no retry.
        if (terminal == null || (!terminal.hasPrimaryFlag() && !terminal.hasSecondaryFlag())) { // fast fail
            MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "not connected " + terminal + " when sending " + message);
            postException(terminal, sessionId, new IOException("not connected"));
            return;
        }
        AbstractConnection connection = mConnectionMap.get(terminal);
        if (connection == null) {
            // An earlier failure is reported instead of waiting again, so a retry chain started by
            // onFailure ends at the next missing connection.
            if (e != null) {
                postException(terminal, sessionId, e);
            } else if (retry > 0) {
                MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "retry later " + terminal);
                // wait for 100ms and connection may establish
                Mirror.getApp().getMainHandler().postDelayed(() -> MessageManagerImpl.this.send(message, terminal, sessionId, e, retry - 1), 100);
            } else {
                postException(terminal, sessionId, new IOException("not connected"));
            }
            return;
        }
        connection.connect(message, new AbstractConnection.ConnectCallback() {
            @Override
            public void onSuccess() {
                // no op, listen exception
            }

            @Override
            public void onFailure(Throwable cause) {
                // The first connect failure schedules one more full attempt, carrying the cause
                // and a fresh 5 retries. Since e is then non-null, any failure in that attempt is
                // reported rather than retried.
                if (e != null) {
                    postException(terminal, sessionId, cause);
                } else {
                    MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "retry later " + terminal);
                    // wait for 100ms and connection may establish
                    Mirror.getApp().getMainHandler().postDelayed(() -> MessageManagerImpl.this.send(message, terminal, sessionId, cause, 5), 100);
                }
            }
        });
    }

    /**
     * Sends a session message under an id chosen by the caller, overwriting any id it carries.
     * Unlike the callback overload, it records no callback and reports nothing when the terminal
     * has no flag.
     */
    public void send(@Nullable Message msg, long sessionId, RemoteDevice terminal) {
        if (msg == null) {
            MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "msg is null ");
            return;
        }
        if (terminal == null || (!terminal.hasPrimaryFlag() && !terminal.hasSecondaryFlag())) { // fast fail
            MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG,
                    "send msg but not connected, terminal=" + terminal + ", msg=" + msg);
            return;
        }

        AbstractConnection connection = mConnectionMap.get(terminal);
        // Re-posts itself every 100 ms, with no retry limit, until a connection appears or the
        // terminal has neither flag. A connection is required here even for trusted devices, which
        // are then sent to by id.
        if (connection == null) {
            MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "retry later " + terminal);
            // wait for 100ms and connection may establish
            Mirror.getApp().getMainHandler().postDelayed(() -> MessageManagerImpl.this.send(msg, sessionId, terminal), 100);
            return;
        }

        Message message;
        if (msg instanceof SessionMessage) {
            message = msg;
            ((SessionMessage) message).setSessionId(sessionId);

        } else {
            // Non-session messages are rejected only after a connection was found; while no
            // connection exists they are retried first.
            throw new IllegalArgumentException("only SessionMessage supported");
        }

        if (terminal.isTrusted()) {
            MessageSender.send(message, terminal.getId());
        } else {
            // Untrusted devices reuse the bounded connection send, which posts failures to the
            // handler under this session id.
            send(message, terminal, sessionId, null, 5);
        }
    }

    public MessageManagerImpl(@NonNull Context context) {
        mConnectionMap = new HashMap<>();
        // Peers opening the system/message route hand over their connection here, and onConnected
        // stores it under connection.getSource().
        ResourceManagerImpl.getInstance().registerRoute("system/message", new ResourceCallback() {
            @Override
            public void onOpen(String name, @Nullable AbstractConnection connection) {
                if (connection != null && !(connection instanceof RmiConnection)) {
                    Terminal terminal = (Terminal) connection.getSource();
                    if (terminal != null) {
                        // When an Android phone reaches a local pad over a non-RMI connection, any
                        // RMI connection it held is dropped by onTerminalLost before the new
                        // connection is stored.
                        if (terminal.isAndroidPhone() && Terminal.local().isAndroidPad()) {
                            AbstractConnection oldRc = mConnectionMap.get(terminal);
                            if (oldRc != null && oldRc instanceof RmiConnection) {
                                MirrorLogger.debug5(LogTags.LogCategory.FLOW, TAG, "old RMIConnectionImpl call onTerminalLost for connection.close()");
                                onTerminalLost(terminal);
                            }
                        }
                    }
                }
                if (connection != null) {
                    onConnected(connection, connection.getSource());
                }
            }

            @Override
            public @Nullable
            QueryResult onQuery(String name, RemoteDevice message) {
                mConnectionMap.containsKey(message);
                return null;
            }
        });

        mMessageCacheManager = new MessageCacheManager();
    }

    /**
     * Builds a message connection to the device and reports through the listener: onError(0) for a
     * null device or an unsupported kind, onError(1) for an IOException, and onSuccess once
     * onConnected has stored the connection.
     */
    private void connectToTerminal(TerminalGroup group, Terminal terminal, CallbackHolder.CodeListener listener) {

        MirrorLogger.debug5(LogTags.LogCategory.FLOW, TAG, "connectToBoss start=" + ConnectionManagerImpl.getInstance().getLocalTerminal() +
                ", end=" + terminal);
        if (terminal == null) { // fast fail
            MirrorLogger.warn3(TAG, "connectToBoss fail, boss is null");
            listener.onError(0);
            return;
        }
        if (terminal.hasSecondaryFlag()) {
            final Request request = new Request.RequestBuilder()
                    .setTerminal(terminal)
                    .setPriority(65537)
                    .setUrl("mirror://" + terminal.getId() + "/" + "system/message")
                    .build();
            Mirror.runNamedTask("MMI-connectToTerminal", () -> {
                NettyRequest connection;
                try {
                    connection = ConnectionManagerImpl.getInstance().requestConnection(request);
                    // PC-like devices get HeartbeatHandler added before
                    // ShutdownOnDisconnectHandler; other devices get only the latter.
                    if (terminal.isPcLike()) {
                        connection.getChannel().pipeline()
                                .addLast(new HeartbeatHandler())
                                .addLast(new ShutdownOnDisconnectHandler(group, terminal));
                    } else {
                        connection.getChannel().pipeline().addLast(new ShutdownOnDisconnectHandler(group, terminal));
                    }

                } catch (IOException e) {
                    MirrorLogger.warn2(TAG, "connectToBoss", e);
                    listener.onError(1);
                    // For a group whose connection is IdmInfoBase, the failed device is also
                    // closed on the IDM connection.
                    if (group.getConnection() instanceof IdmInfoBase) {
                        ConnectionManagerImpl.getInstance().getIdmConnection().closeTerminal(terminal, true);
                    }
                    return;
                }
                final NettyRequest connected = connection;
                // Storing the connection and calling onSuccess are posted together to the main
                // handler, so the listener hears success only after the map holds the connection.
                Mirror.getApp().getMainHandler().post(() -> {
                    onConnected(connected, connected.getTarget());
                    listener.onSuccess();
                });
            });
        } else if ((group.getConnection() instanceof IdmInfoBase) && (terminal.getFlags() & 1) > 0) { // idm
            RmiConnection connection = new RmiConnection(terminal);
            onConnected(connection, terminal);
            listener.onSuccess();
        } else {
            MirrorLogger.error3(TAG, "error connect type " + terminal);
            listener.onError(0);
        }

    }

    public static MessageManagerImpl get() {
        return (MessageManagerImpl) Mirror.getApp().getMessageManager();
    }

    private void onConnected(@NonNull AbstractConnection connection, RemoteDevice terminal) {
        MirrorLogger.debug5(LogTags.LogCategory.FLOW, TAG, "onConnected " + connection + "," + terminal);

        AbstractConnection old = mConnectionMap.put(terminal, connection);
        // The unchecked cast means the device must be a Terminal. For a pad-car device, the
        // replaced connection gets start() called if it is an RmiConnection.
        if (((Terminal) terminal).isPadCar()) {
            if (old instanceof RmiConnection) {
                old.start();
            }
        }
        // A new secondary-flag connection sends the messages cached for that device.
        if (terminal.hasSecondaryFlag()) {
            mMessageCacheManager.sendCacheMsgToTerminal(terminal);
        }
    }

    /**
     * Session id 0 means no callback can be recorded, so the failure is dropped; this covers every
     * non-session message sent by send.
     */
    final void postException(RemoteDevice terminal, long sessionId, Throwable e) {
        if (sessionId != 0) {
            mHandler.postException(terminal, sessionId, e);
        }
    }

    @Override
    public void broadcast(@NonNull Message message, TerminalRegistry registry) {
        // Recyclable messages are rejected with the message text before any device is sent to; the
        // same instance is passed to each send.
        if (message instanceof Recyclable) {
            throw new IllegalArgumentException(message.toString());
        }

        Terminal local = ConnectionManagerImpl.getInstance().getLocalTerminal();
        // Each device except the local one goes through send with no callback, so lock and
        // screen-off caching apply to each device separately.
        for (RemoteDevice e : registry.getTerminals()) {
            if (!Objects.equals(e, local)) {
                send(message, e, (SendCallback) null);
            }
        }
    }

    @Override
    public void broadcastAll(@NonNull Message message) {
        if (message instanceof Recyclable) {
            throw new IllegalArgumentException(message.toString());
        }

        Terminal local = ConnectionManagerImpl.getInstance().getLocalTerminal();
        // Covers every group the connection manager holds, skipping the local terminal in each.
        for (TerminalRegistry registry : ConnectionManagerImpl.getInstance().getGroups()) {
            for (RemoteDevice e : registry.getTerminals()) {
                if (!Objects.equals(e, local)) {
                    send(message, e, (SendCallback) null);
                }
            }
        }
    }

    @Override
    public void broadcastFilter(@Nullable Message message, Predicate<RemoteDevice> predicate) {
        // A null message passes this check; send then logs and drops it once for each matching
        // device.
        if (message instanceof Recyclable) {
            throw new IllegalArgumentException(message.toString());
        }
        Terminal local = ConnectionManagerImpl.getInstance().getLocalTerminal();
        for (TerminalRegistry registry : ConnectionManagerImpl.getInstance().getGroups()) {
            for (RemoteDevice e : registry.getTerminals()) {
                if (!Objects.equals(e, local) && predicate.test(e)) {
                    send(message, e, null);
                }
            }
        }
    }

    /**
     * The message connection held for the device, or null when it has none.
     */
    public AbstractConnection getConnection(RemoteDevice terminal) {
        return mConnectionMap.get(terminal);
    }

    public void closeConnection(RemoteDevice terminal) {
        // Removing the mapping first means later sends see no connection for this device; start()
        // is then called on the removed connection.
        AbstractConnection connection = mConnectionMap.remove(terminal);
        if (connection != null) {
            connection.start();
        }
    }


    public void closeMirrorScreen(Terminal terminal, int screenId) {
        send(ScreenActionMessage.generateCloseMirrorScreenMsg(screenId), terminal, null);
    }

    public void notifyDisplayChanged(MirrorDisplay mirrorDisplay) {
        // Display messages for this screen stay blocked until a ScreenConfigurationChangedMessage
        // reply with ack set unblocks them.
        mHandler.blockDisplayMessage(mirrorDisplay.getScreenId());

        ScreenConfigurationChangedMessage msg = ScreenConfigurationChangedMessage.generateSizeChangedMsg(
                mirrorDisplay.getScreenId(), mirrorDisplay.getConfig());
        msg.displayConfig.setLayoutFlags(mirrorDisplay.getConfig().getLayoutFlags());
        msg.displayConfig.setLayoutMode(mirrorDisplay.getConfig().getLayoutMode());

        // Devices found by id get the message through CarAdapter with reply and progress
        // callbacks. Otherwise it goes by P2P to the device key, with no reply handler here to
        // unblock the screen.
        if (ConnectionManagerImpl.getInstance().findTerminalById(mirrorDisplay.getDeviceKey()) != null) {

            CarAdapter.sendMessage(msg, new SendCallback() {
                @Override
                public void onReply(RemoteDevice fromTerminal, Message msg) {
                    MirrorLogger.debug3(TAG, "display change onReply");
                    if (msg instanceof ScreenConfigurationChangedMessage) {
                        if (((ScreenConfigurationChangedMessage) msg).ack) {
                            int screenId = mirrorDisplay.getScreenId();
                            mHandler.unblockDisplayMessage(screenId);
                        }
                    }
                }

                @Override
                public void onException(RemoteDevice toTerminal, Throwable e) {
                    MirrorLogger.error2(TAG, "send failed to=" + toTerminal + ", msg=" + msg, e);
                }
            }, new PacketTransferProgressCallback() {
                @Override
                public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress) {
                    if (null != progress) {
                        int transferState = progress.getTransferState();
                        Message msg = LyraUtils.decodeCallbackMessage(packet);
                        // Transfer state 0 is logged as success, 3 as failure, and any other value
                        // as progress; the decoded message is only logged.
                        if (0 == transferState) {
                            MirrorLogger.debug3(TAG, "send success " + msg);
                        } else if (3 == transferState) {
                            MirrorLogger.debug3(TAG, "send fail " + msg);
                        } else {
                            MirrorLogger.debug3(TAG, "send progress =  " + msg);
                        }
                    }
                }
            });
        } else {
            FusionUtils.sendMessageByP2p(msg, mirrorDisplay.getDeviceKey());
        }
    }

    public void notifyDisplayCreated(Terminal terminal, MirrorDisplay mirrorDisplay) {
        int screenId = mirrorDisplay.getScreenId();
        // Unblocks first, so a screen blocked by an earlier change accepts display messages again
        // once it is created.
        mHandler.unblockDisplayMessage(screenId);
        Message msg = ScreenConfigurationChangedMessage.generateOnCreateMsg(
                terminal.getId(), mirrorDisplay.getScreenId(), mirrorDisplay.getPort(), mirrorDisplay.getConfig());
        CarAdapter.sendMessage(msg, null, null);
    }

    public void notifyFullScreenChanged(MirrorDisplay mirrorDisplay) {
        FusionUtils.sendMessageByP2p(ScreenConfigurationChangedMessage.generateFullScreenChangedMsg(
                mirrorDisplay.getScreenId(), mirrorDisplay.getConfig()), mirrorDisplay.getDeviceKey());
    }

    public void notifyLock(boolean lock) {
        // Unlocking sends every cached message; locking only sets the flag that send checks.
        mIsLocked = lock;
        if (!lock) {
            mMessageCacheManager.sendAllMsg();
        }
    }

    public void notifyTerminalScreenOn(RemoteDevice terminal) {
        mMessageCacheManager.sendPeerCacheMsgToTerminal(terminal);
    }

    public void
    onNotificationRemoved(NotificationInteractionMessage msg) {
        // findPcTerminal may give null, and send then fails fast on the connection path.
        send(msg, ConnectionManagerImpl.getInstance().findPcTerminal(), null);
    }

    /**
     * The connection is closed first, then the device's recorded callbacks are cleaned, then its
     * cached messages are cleared.
     */
    public void onTerminalLost(@NonNull RemoteDevice terminal) {
        closeConnection(terminal);
        mHandler.cleanCallback(terminal);
        mMessageCacheManager.clearMessage(terminal);

    }

    /**
     * With no connection, it connects. A secondary device swaps an RmiConnection for a new
     * connection. A primary device with a NettyRequest is torn down, its displays destroyed, and
     * reconnected. A device with neither flag is torn down with no listener call. Any other mix
     * reports onError(0).
     */
    public void onTerminalUpdated(TerminalGroup remove, Terminal e, CallbackHolder.CodeListener listener) {
        AbstractConnection connection = mConnectionMap.get(e);
        if (connection == null) {
            connectToTerminal(remove, e, listener);
        } else {
            if (e.hasSecondaryFlag()) {
                if (connection instanceof RmiConnection) {
                    closeConnection(e);
                    connectToTerminal(remove, e, listener);
                } else {
                    listener.onError(0);
                }
            } else if (e.hasPrimaryFlag()) {
                if (connection instanceof NettyRequest) {
                    onTerminalLost(e);
                    DisplayManagerImpl.getInstance().destroyTerminalDisplays(e.getId());
                    connectToTerminal(remove, e, listener);
                } else {
                    listener.onError(0);
                }
            } else {
                onTerminalLost(e);
                DisplayManagerImpl.getInstance().destroyTerminalDisplays(e.getId());
            }
        }
    }


    /**
     * Messages read by MessageInboundHandler enter here and are passed to the handler together
     * with their sender.
     */
    public void postMessage(RemoteDevice terminal, @NonNull Message message) {
        mHandler.postMessage(terminal, message);
    }

    public void sendDeviceInfoMessage(DeviceInfoMessage msg, RemoteDevice terminal, SendCallback callback) {
        send(msg, terminal, callback);
    }

    /**
     * Identity fields come from the local terminal, so it must be available. The message goes out
     * with no callback.
     */
    public void sendHandshake(RemoteDevice terminal) {
        HandshakeMessage msg = new HandshakeMessage();
        msg.mouseVersion = 1;
        msg.keyboardVersion = 1;
        msg.controlVersion = 1;
        msg.featureVersion = 1;
        msg.os = ConnectionManagerImpl.getInstance().getLocalTerminal().getName();
        msg.deviceName = ConnectionManagerImpl.getInstance().getLocalTerminal().getModel();
        msg.fileServerPort = ConnectionManagerImpl.getInstance().getLocalTerminal().getHttpPort();
        msg.appVersion = 170120;
        msg.oaid = ReportUtils.getOaid();
        msg.productName = Build.PRODUCT;
        msg.capabilities = CapabilityManager.getInstance().getCapabilities();
        msg.manufacturer = ConnectionManagerImpl.getInstance().getLocalTerminal().getAlias();
        send(msg, terminal, null);
    }


    public void sendNotificationPostMessage(NotificationPostMessage msg) {
        send(msg, ConnectionManagerImpl.getInstance().findPcTerminal(), null);
    }

    /**
     * Asks the PC to open the file for editing.
     */
    public void sendEditMessage(String name, String url, int screenId, String appId) {
        send(EditMessage.editMessage(name, url, screenId, appId), ConnectionManagerImpl.getInstance().findPcTerminal(), null);
    }


    public void sendOutboundLockedMessage(RemoteDevice terminal, String key) {
        send(SimpleEventMessage.outboundLockedMessage(key), terminal, null);
    }

    public void sendRmiQueueReqMessage(Terminal t) {
        get().send(new RmiQueueReqMessage(), t, null);
    }

    public void sendSyncAppDataMessage(String data, String terminalId) {
        SimpleEventMessage msg = SimpleEventMessage.syncAppDataFromRemote(data);
        // findTerminalById may return null, in which case send fails fast. A reply goes to the
        // relay helper with the sender's id and both flags false; exceptions are only logged.
        send(msg, ConnectionManagerImpl.getInstance().findTerminalById(terminalId), new SendCallback() {
            @Override
            public void onReply(RemoteDevice fromTerminal, Message msg) {
                MirrorLogger.debug3(TAG, "sendSyncAppDataMessage onReply-> " + msg);
                RelayAppRemoteHelper.getInstance().handleRelayMessage(fromTerminal.getId(), msg, false, false);
            }

            @Override
            public void onException(RemoteDevice toTerminal, Throwable e) {
                MirrorLogger.warn3(TAG, "sendSyncAppDataMessage onException-> " + e);
            }
        });
    }

    public void shutdown() {
        // Clears the cached messages of every device in the map; no connection is closed here, and
        // the map keeps its entries.
        Iterator<RemoteDevice> iterator = mConnectionMap.keySet().iterator();
        while (iterator.hasNext()) {
            RemoteDevice device = iterator.next();
            mMessageCacheManager.clearMessage(device);
        }
    }

    public void syncScreenInfo(Terminal t) {
        SystemDisplayHelper configHelper =
                DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        // Without a display config helper nothing is sent. Otherwise the width, height and density
        // of its metrics go out.
        if (configHelper != null) {
            DisplayMetrics dm = configHelper.getDisplayMetrics();
            send(ScreenActionMessage.generateSyncScreenInfoMsg(dm.widthPixels, dm.heightPixels, dm.densityDpi),
                    t, null);
        }
    }
}
