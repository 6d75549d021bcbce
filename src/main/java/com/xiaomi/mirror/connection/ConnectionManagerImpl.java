/*
 * Tracks the terminal groups this device has joined and moves each group and its member terminals
 * through join, connect, handshake and exit. joinGroup adds a TerminalGroup in state 1 and asks
 * IdmManager to connect. IdmManager reports back through the DeviceStateCallback methods, which
 * promote the group to state 2 and set terminal flag bits; once MessageManagerImpl accepts the
 * update, the terminal is added and sent a handshake. onNewHandshake completes the join, while a
 * 10-second message on the main-thread handler exits the group if no handshake arrives. Listener
 * notifications run on the main thread, and the lookups search all group members and then the Lyra
 * device.
 */
package com.xiaomi.mirror.connection;

import rensafen.pool.ConnectionManager;

import cast.control.DeviceRegistry;

import settings.CapabilityChecker;
import settings.LogTags.LogCategory;

import app.common.ReportUtils;
import app.http.OutgoingRequest;
import app.http.RequestHeaders;
import app.lyra3.LyraManager;
import app.message3.SharePcBusinessWrapper;
import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.reception.HttpReceptionServer;
import app.reception.MessageReceptionServer;
import app.remote.ResourceManagerImpl;
import app.statusbar2.StatusBarHelper;
import app.synergy4.MirrorGate;

import car.CarAdapter;
import car.CarConnectManager;

import mirror.display.DisplayManagerImpl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.ConnectionInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RensaFenMessage;
import com.xiaomi.mirror.relay.CallRelayService;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import idm.AccountGroupInfo;
import idm.DeviceStateCallback;
import idm.IdmExtendedGroupInfo;
import idm.IdmInfoBase;
import idm.IdmManager;
import idm.IdmPcGroupInfo;
import idm.MirrorGroupStateListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Manages terminal groups and their connections.
 */
public class ConnectionManagerImpl implements CallbackHolder, DeviceStateCallback {
    private static final String TAG = "ConnectionManagerImpl";
    /**
     * The `what` code of the only message the handler processes. Scheduling a new timeout first
     * removes any pending one, and onNewHandshake clears it for every terminal. So at most one
     * handshake timer is pending at a time, and a second terminal's timer replaces the first's.
     */
    private static final int MSG_ON_HANDSHAKE_TIMEOUT = 1;
    public static final Predicate<Terminal> ANY_TERMINAL = t -> true;
    /**
     * Matches every terminal except the local one. A null entry also passes, because
     * Objects.equals(null, local) is false whenever a local terminal exists.
     */
    public static final Predicate<Terminal> OTHER_TERMINAL = t -> !Objects.equals(t, Terminal.local());
    /**
     * Matches non-null terminals whose isAndroidPhone() is true.
     */
    public static final Predicate<Terminal> IS_ADV_PC_TERMINAL = t -> t != null && t.isAndroidPhone();
    /**
     * Matches non-null terminals whose isAndroidPad() is true.
     */
    public static final Predicate<Terminal> IS_LOCAL_NET_TERMINAL = t -> t != null && t.isAndroidPad();
    public static final Predicate<Terminal> IS_PC_TERMINAL = t -> t != null && t.isPcLike();
    /**
     * Matches non-null terminals whose isPadCar() is true; findRelayTerminal uses it.
     */
    public static final Predicate<Terminal> IS_SHARE_TERMINAL = t -> t != null && t.isPadCar();
    /**
     * Matches non-null terminals carrying the secondary flag; findLeaderTerminal and
     * disconnectLocalTerminal use it.
     */
    public static final Predicate<Terminal> IS_LEADER_TERMINAL = t -> t != null && t.hasSecondaryFlag();

    /**
     * Copy-on-write, so every loop here iterates a snapshot. onIdmTerminalConnectFail can
     * therefore remove a group while iterating without an exception, and a removed group still
     * shows up in a loop that began before the removal.
     */
    public final CopyOnWriteArrayList<TerminalRegistry> groups = new CopyOnWriteArrayList<>();
    public final IdmManager idmConnection;
    public final AdvConnectionManager groupHelper;
    public final NioEventLoopGroup httpGroup;
    /**
     * A plain list with no locking. addListener and removeListener post their changes to the main
     * handler, and every notify method iterates it on the main thread, so all access happens on
     * that one thread.
     */
    public final ArrayList listeners = new ArrayList();
    public final NioEventLoopGroup messageGroup;
    /**
     * Stays null until initSessions creates it, and again if its constructor threw there.
     */
    public MessageReceptionServer messageReception;
    public HttpReceptionServer httpReception;
    /**
     * Receives file transfers from sendRensaFenFiles. onIdmTerminalDisconnected cancels all its
     * tasks through the static cancelAllTasks when an adv-type bit is lost.
     */
    public final ConnectionManager rensafenSender;
    /**
     * Bound to the app's main looper, so onHandshakeTimeout and the delayed handshake send in
     * onTerminalConnected both run on the main thread.
     */
    public final Handler handler = new Handler(Mirror.getApp().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_HANDSHAKE_TIMEOUT:
                    ConnectionManagerImpl.this.onHandshakeTimeout((Terminal) msg.obj);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Shared accept group for both reception servers; httpGroup and messageGroup serve their
     * accepted channels.
     */
    public final NioEventLoopGroup listenGroup;

    /**
     * Both helpers get this instance before the event loops exist, and CapabilityChecker supplies
     * each loop's thread count. The default listener is registered through a posted runnable, so
     * it is in the list only after the current main-thread task ends.
     */
    public ConnectionManagerImpl(Context context) {
        this.groupHelper = new AdvConnectionManager(this);
        this.idmConnection = new IdmManager(context, this);
        this.listenGroup = new NioEventLoopGroup(CapabilityChecker.getListenThreadCount(), new DefaultThreadFactory("ListenGroup"));
        this.httpGroup = new NioEventLoopGroup(CapabilityChecker.getHttpThreadCount(), new DefaultThreadFactory("HttpGroup"));
        this.messageGroup = new NioEventLoopGroup(CapabilityChecker.getMessageThreadCount(), new DefaultThreadFactory("MessageGroup"));
        this.rensafenSender = new ConnectionManager();
        addListener(new MirrorGroupStateListener());
    }

    /** Called by Mirror.shutdown: leaves every group and stops the netty event loops. */
    public void shutdown() {
        // Groups are cleared first, which sends adv disconnects before the loops stop. Netty's
        // shutdownGracefully returns at once and lets each loop finish its queued work.
        clearGroups();
        listenGroup.shutdownGracefully();
        httpGroup.shutdownGracefully();
        messageGroup.shutdownGracefully();
    }

    /** The name most callers use for getInstance(). */
    public static ConnectionManagerImpl get() {
        return getInstance();
    }

    public static ConnectionManagerImpl getInstance() {
        // Casts whatever Mirror.getApp().getConnectionManager() returns, so the app must hold an
        // instance of this class there.
        return (ConnectionManagerImpl) Mirror.getApp().getConnectionManager();
    }

    /**
     * The car link that the MIS service reports to DeviceStatusManager.MisReceiver: whether it is
     * up, and the car's id hash and Bluetooth mac hash while it is.
     */
    public static class MisConnector {
        /**
         * Each field is volatile on its own, so readers on other threads see the latest value of
         * each field. The three are not updated as one unit, so a reader can see a new flag with
         * old hashes.
         */
        public volatile boolean misConnected;
        public volatile String carIdHash;
        public volatile String carBtMacHash;

        public void setMisConnected(boolean connected) {
            misConnected = connected;
        }

        /**
         * Only the hashes change here. misConnected is set by setMisConnected and cleared by
         * onMisDisconnected, so callers must also call setMisConnected(true).
         */
        public void onMisConnected(String idHash, String btMacHash) {
            MirrorLogger.info3(TAG, "onMisConnected");
            carIdHash = idHash;
            carBtMacHash = btMacHash;
        }

        public void onMisDisconnected() {
            MirrorLogger.info3(TAG, "onMisDisconnected");
            misConnected = false;
            carIdHash = null;
            carBtMacHash = null;
        }
    }

    public final MisConnector misConnector = new MisConnector();

    public MisConnector getMisConnector() {
        return misConnector;
    }

    // The names callers use for the lookups and accessors below.
    public Terminal myTerminal() {
        return getLocalTerminal();
    }

    public CopyOnWriteArrayList<TerminalRegistry> getCurrentGroups() {
        return getGroups();
    }

    public Terminal safeGetAndroidTerminal() {
        // Returns the first non-local group member for which isMobileOrPad holds, and otherwise
        // the Lyra device if it matches.
        return findOtherTerminal(t -> t != null && t.isMobileOrPad());
    }

    public Terminal safeGetPCTerminal() {
        return findOtherTerminal(IS_PC_TERMINAL);
    }

    public String getTerminalIdByScreen(int screenId) {
        return getTerminalNameById(screenId);
    }

    public Terminal findAnyTerminal(Predicate<Terminal> predicate) {
        return findTerminal(predicate);
    }

    public Terminal findTrustedTerminal(Predicate<Terminal> predicate) {
        // Adds a trusted check to the caller's predicate, and still excludes the local terminal.
        return findOtherTerminal(predicate.and(t -> t != null && t.isTrusted()));
    }

    public AdvConnectionReference keepAdvConnection(Terminal terminal) {
        return getGroupSessionForLocal(terminal);
    }

    /** Exits and disconnects the first group with this connection's id. */
    public void disconnectGroupById(ConnectionInfo connectionInfo) {
        for (TerminalRegistry group : getGroups()) {
            // TextUtils.equals also treats two null ids as equal, so a group with a null id
            // matches a null connection id.
            if (TextUtils.equals(group.getConnection().getId(), connectionInfo.getId())) {
                exitGroupAndDisconnect(group);
                return;
            }
        }
    }

    /**
     * A known terminal id is used as it stands. Anything else goes to InetAddress.getByName, which
     * can do a DNS lookup for a name that is not a literal IP and so can block the calling thread.
     */
    public Terminal resolveTerminal(String idOrHost) {
        MirrorLogger.debug3(TAG, "resolveTerminal(" + idOrHost + ")");
        if (Terminal.hasInstance(idOrHost)) {
            return Terminal.forId(idOrHost);
        }
        try {
            return findTerminalByAddress(InetAddress.getByName(idOrHost));
        } catch (UnknownHostException e) {
            MirrorLogger.error2(TAG, "resolve failed", e);
            return null;
        }
    }

    public Terminal resolveTerminal(InetAddress inetAddress) {
        MirrorLogger.debug3(TAG, "resolveTerminal(" + AddressUtils.maskAddress(inetAddress) + ")");
        return findTerminalByAddress(inetAddress);
    }

    /**
     * Checks in a fixed order and returns the first match: the local terminal's own address, then
     * any address owned by a local network interface, then the Lyra car device, the cast registry
     * device, the share device, and last every group member in list order. Returns null if nothing
     * matches.
     */
    public final Terminal findTerminalByAddress(final InetAddress inetAddress) {
        if (Objects.equals(getLocalTerminal().getAddress(), inetAddress)) {
            return getLocalTerminal();
        }
        try {
            // An address bound to any interface of this device counts as local, even if it differs
            // from the address stored on the local terminal. A SocketException here just moves the
            // search on to remote terminals.
            if (NetworkInterface.getByInetAddress(inetAddress) != null) {
                return getLocalTerminal();
            }
        } catch (SocketException e) {
        }
        // Lyra不为空且连接成功才找
        LyraManager lyraManager = LyraManager.getInstance();
        DeviceRegistry deviceRegistry = null;
        SharePcBusinessWrapper shareBusinessWrapper = null;
        // The Lyra sources are read only while the manager exists and reports connected. The car
        // device also needs CarAdapter.isLyraConnected(), but the registry and share device do
        // not.
        if (lyraManager != null && lyraManager.isConnected()) {
            if (CarAdapter.isLyraConnected()) {
                Terminal carTerminal = lyraManager.getConnectedDevice();
                if (carTerminal != null && Objects.equals(inetAddress, carTerminal.getAddress())) {
                    return carTerminal;
                }
            }
            deviceRegistry = lyraManager.getDeviceRegistry();
            shareBusinessWrapper = lyraManager.getSharePcBusiness();
        }
        if (deviceRegistry != null) {
            Terminal castTerminal = deviceRegistry.getTerminal();
            if (castTerminal != null && Objects.equals(inetAddress, castTerminal.getAddress())) {
                return castTerminal;
            }
        }
        if (shareBusinessWrapper != null) {
            Terminal shareTerminal = shareBusinessWrapper.getShareDevice();
            if (shareTerminal != null && Objects.equals(inetAddress, shareTerminal.getAddress())) {
                MirrorLogger.debug3(TAG, "find share lyra terminal!");
                return shareTerminal;
            }
        }
        // With no groups, no member loop can match.
        if (getGroups().size() == 0) {
            return null;
        }
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TerminalRegistry) it.next()).getTerminals().iterator();
            while (it2.hasNext()) {
                Terminal terminal = (Terminal) it2.next();
                if (Objects.equals(inetAddress, terminal.getAddress())) {
                    return terminal;
                }
            }
        }
        return null;
    }

    public void restartDiscovery() {
        this.idmConnection.resetIdm();
    }

    /**
     * A listener already in the list is ignored, so adding the same object twice gives one
     * callback per event. The check runs on the main thread, not at call time.
     */
    public void addListener(final GroupListener groupListener) {
        Mirror.getApp().getMainHandler().post(new Runnable() {
            public void run() {
                if (ConnectionManagerImpl.this.listeners.contains(groupListener)) {
                    return;
                }
                ConnectionManagerImpl.this.listeners.add(groupListener);
            }
        });
    }

    public Terminal findRelayTerminal() {
        return findTerminal(IS_SHARE_TERMINAL);
    }

    /**
     * For IDM connection infos, the pending adv connection is cancelled even when no group
     * matches. Unlike exitGroupAndDisconnect, members are not disconnected one by one; only
     * onGroupExited runs for the first group with the same id.
     */
    public void removeGroupById(ConnectionInfo connectionInfo) {
        ConnectionInfo groupInfo = connectionInfo;
        if (groupInfo instanceof IdmInfoBase) {
            this.idmConnection.cancelAdvConnection();
        }
        Iterator it = getGroups().iterator();
        while (true) {
            if (it.hasNext()) {
                TerminalRegistry group = (TerminalRegistry) it.next();
                if (TextUtils.equals(group.getConnection().getId(), groupInfo.getId())) {
                    onGroupExited(group);
                    break;
                }
            } else {
                break;
            }
        }
    }

    public Terminal findPcTerminal() {
        return findTerminal(IS_PC_TERMINAL);
    }

    /**
     * Returns the input unchanged when no non-local member has that id or when that member is
     * trusted. Only an untrusted member's id is swapped for its getTerminalId().
     */
    public String resolveDisplayName(String sz) {
        Terminal findLocalOppositeTerminal = findTerminalById(sz);
        if (findLocalOppositeTerminal == null || findLocalOppositeTerminal.isTrusted()) {
            return sz;
        }
        return findLocalOppositeTerminal.getTerminalId();
    }

    public Terminal findPcAccountTerminal() {
        // Finds the first non-local member for which isAndroidPad() is true.
        return findTerminal(OTHER_TERMINAL.and(IS_LOCAL_NET_TERMINAL));
    }

    public void disconnectLocalTerminal() {
        // Only the first non-local terminal carrying the secondary flag is disconnected, through
        // disconnectAdvConnectionImpl with true as the second argument.
        Terminal findLeaderTerminal = findLeaderTerminal();
        if (findLeaderTerminal != null) {
            idmConnection.disconnectAdvConnectionImpl(findLeaderTerminal, true);
        }
    }

    public Terminal findPcGroupTerminal() {
        // Finds the first non-local member for which isAndroidPhone() is true.
        return findTerminal(OTHER_TERMINAL.and(IS_ADV_PC_TERMINAL));
    }

    /**
     * For IDM groups, each remote member is disconnected by flag. With the secondary flag, its adv
     * version is updated and then its adv link dropped; with the primary flag, its basic link is
     * dropped; a member with both gets both. onGroupExited then runs for every group type, and the
     * result is 1 in every case.
     */
    public int exitGroupAndDisconnect(TerminalRegistry group) {
        MirrorLogger.debug3(TAG, "exit " + group);
        if (group.getConnection() instanceof IdmInfoBase) {
            Iterator it = group.getTerminals().iterator();
            while (it.hasNext()) {
                Terminal terminal = (Terminal) it.next();
                if (!Objects.equals(terminal, getInstance().getLocalTerminal())) {
                    if (terminal.hasSecondaryFlag()) {
                        idmConnection.updateAdvVersion(terminal);
                        idmConnection.disconnectAdvConnection(terminal);
                    }
                    if (terminal.hasPrimaryFlag()) {
                        idmConnection.disconnectBasicConnection(terminal);
                    }
                }
            }
        }
        onGroupExited(group);
        return 1;
    }

    public String getTerminalNameById(int screenId) {
        // Delegates the screen-to-terminal mapping to DisplayManagerImpl; nothing in the groups is
        // consulted.
        return DisplayManagerImpl.getInstance().getTerminalIdByScreen(screenId);
    }

    /**
     * Only adv links of remote members with the secondary flag are dropped. The list is then
     * emptied directly, with no listener notices and no onTerminalLost, unlike onGroupExited.
     */
    public void clearGroups() {
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TerminalRegistry) it.next()).getTerminals().iterator();
            while (it2.hasNext()) {
                Terminal terminal = (Terminal) it2.next();
                if (!Objects.equals(terminal, getInstance().getLocalTerminal()) && terminal.hasSecondaryFlag()) {
                    idmConnection.disconnectAdvConnection(terminal);
                }
            }
        }
        this.groups.clear();
    }

    public AdvConnectionReference getGroupSession(Terminal terminal) {
        return groupHelper.getAdvConnection(terminal);
    }

    /**
     * Maps a terminal's getTerminalId() back to its getId(), checking non-local members in group
     * order. The input is returned unchanged when none matches, so callers cannot tell a miss from
     * an id that was already in that form.
     */
    public String findGroupIdByName(String sz) {
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TerminalRegistry) it.next()).getTerminals().iterator();
            while (it2.hasNext()) {
                Terminal terminal = (Terminal) it2.next();
                if (!terminal.equals(getInstance().getLocalTerminal()) && TextUtils.equals(terminal.getTerminalId(), sz)) {
                    return terminal.getId();
                }
            }
        }
        return sz;
    }

    public Terminal findLeaderTerminal() {
        return findOtherTerminal(IS_LEADER_TERMINAL);
    }

    /**
     * Only the authority changes: it becomes the terminal's host address plus ':' plus its HTTP
     * port, while scheme, path and query are kept. A null terminal or address returns the uri
     * untouched. encodedAuthority inserts the text without escaping it.
     */
    public final String buildUriWithAuthority(String uri, Terminal terminal) {
        if (terminal == null) {
            return uri;
        }
        InetAddress address = terminal.getAddress();
        if (address == null) {
            return uri;
        }
        return Uri.parse(uri).buildUpon().encodedAuthority(address.getHostAddress() + ":" + terminal.getHttpPort()).toString();
    }

    /**
     * Returns the live list itself, so changes a caller makes go straight into this manager's
     * state.
     */
    public CopyOnWriteArrayList<TerminalRegistry> getGroups() {
        return this.groups;
    }

    /**
     * Returns the first group containing an equal terminal, skipping null entries. The result is
     * cast to TerminalGroup, which joinGroup is what adds.
     */
    public TerminalGroup findGroupOf(Terminal terminal) {
        if (terminal == null) {
            return null;
        }
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            TerminalRegistry group = (TerminalRegistry) it.next();
            if (group != null) {
                Iterator it2 = group.getTerminals().iterator();
                while (it2.hasNext()) {
                    if (Objects.equals(it2.next(), terminal)) {
                        return (TerminalGroup) group;
                    }
                }
            }
        }
        return null;
    }

    public NioEventLoopGroup getHttpGroup() {
        return this.httpGroup;
    }

    public IdmManager getIdmConnection() {
        return this.idmConnection;
    }

    public NioEventLoopGroup getMessageGroup() {
        return this.messageGroup;
    }

    public Terminal findOtherTerminal(final Predicate<Terminal> predicate) {
        return findTerminal(OTHER_TERMINAL.and(predicate));
    }

    /**
     * Group members are searched first, in list order, with the local terminal included. Only when
     * none matches is the Lyra device tried, and only if CarAdapter reports Lyra connected.
     */
    public Terminal findTerminal(final Predicate<Terminal> predicate) {
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TerminalRegistry) it.next()).getTerminals().iterator();
            while (it2.hasNext()) {
                Terminal terminal = (Terminal) it2.next();
                if (predicate.test(terminal)) {
                    return terminal;
                }
            }
        }
        Terminal lyra = LyraManager.getInstance().getConnectedDevice();
        if (CarAdapter.isLyraConnected() && lyra != null && predicate.test(lyra)) {
            return lyra;
        }
        return null;
    }

    public boolean hasGroups() {
        return !this.groups.isEmpty();
    }

    /**
     * Synchronized so concurrent callers cannot create two servers. Each server is built once; if
     * its constructor throws, the field stays null and a later call tries again. The local
     * terminal's message and HTTP ports are taken from the servers, and httpOnly skips the message
     * server.
     */
    public synchronized void initSessions(boolean httpOnly) {
        if (!httpOnly) {
            if (this.messageReception == null) {
                try {
                    this.messageReception = new MessageReceptionServer(this.listenGroup, this.messageGroup);
                    getLocalTerminal().setMsgPort(this.messageReception.getPort());
                } catch (Exception e) {
                    MirrorLogger.error2(TAG, "MessageReception init", e);
                }
            }
        }
        if (this.httpReception == null) {
            try {
                this.httpReception = new HttpReceptionServer(this.listenGroup, this.httpGroup);
                getLocalTerminal().setHttpPort(this.httpReception.getPort());
            } catch (Exception e2) {
                MirrorLogger.error2(TAG, "HttpReception init", e2);
            }
        }
    }

    /**
     * 判断新加入的IDM数据与老数据是否是PC冲突
     *
     * @param idmInfo  新加入的IDM 数据
     * @param term     新加入数据中的终端
     * @param oldGroup 老数据
     * @return 是否是冲突
     */
    public final boolean isConflictingPcJoin(IdmInfoBase idmInfo, Terminal term, TerminalRegistry oldGroup) {
        // 新加入的终端是PC，老数据是PC组
        if (term != null && term.isPcLike() && oldGroup.getConnection() instanceof IdmPcGroupInfo) {
            // When called from joinGroup, term is non-null only for an AccountGroupInfo. This case
            // is therefore a new account entry for a PC meeting an existing PC group.
            MirrorLogger.debug3(TAG, "already joined PC terminal old pcgroup new account");
            return true;
        }
        // 第一个是新加入的数据是PC组，第二个是老数据是帐号下的PC
        if (idmInfo instanceof IdmPcGroupInfo && oldGroup.getConnection() instanceof AccountGroupInfo &&
                ((AccountGroupInfo) oldGroup.getConnection()).getDevice().isPcLike()) {
            MirrorLogger.debug3(TAG, "already joined PC terminal old account new pcgroup");
            return true;
        }
        // Every other pairing is no conflict, for example a new account entry whose device is not
        // PC-like.
        return false;
    }

    /**
     * 判断新信息与老信息是否是同一个组
     *
     * @param newInfo  新信息
     * @param term     新信息中的终端数据
     * @param registry 老信息
     * @return 是否是同一个组
     */
    public final boolean isSameGroupMember(IdmInfoBase newInfo, Terminal term, TerminalRegistry registry) {
        // Ids must match first; with different ids, the result is false for every type.
        if (TextUtils.equals(registry.getConnection().getId(), newInfo.getId())) {
            // 如果是PC的话 只要是一个链接而且是PC链接那就是同一个
            if (newInfo instanceof IdmPcGroupInfo) {
                return true;
            }
            // 如果是帐号下的链接 判断终端是不是一个 ，是一个就是同一链接
            else if (newInfo instanceof AccountGroupInfo && ((AccountGroupInfo) registry.getConnection()).getDevice().equals(term)) {
                // The registry's connection is cast to AccountGroupInfo here, so an equal id is
                // expected to belong to the same info type.
                return true;
            }
        }
        // IDM info types that are neither IdmPcGroupInfo nor AccountGroupInfo never match, even
        // with equal ids.
        return false;
    }

    /**
     * Visits every member of every group in order, including the local terminal, and a terminal
     * listed in two groups is visited twice. Unlike findTerminal, the Lyra device is not visited.
     */
    public void forEachTerminal(final Predicate<Terminal> predicate, final Consumer<Terminal> consumer) {
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TerminalRegistry) it.next()).getTerminals().iterator();
            while (it2.hasNext()) {
                Terminal terminal = (Terminal) it2.next();
                if (predicate.test(terminal)) {
                    consumer.accept(terminal);
                }
            }
        }
    }

    /**
     * Returns -1 when an IDM info matches an existing group or conflicts with a PC join, and 1
     * when the group is added. The info must also be a MirrorCallbackExt for the cast below.
     * Example: an AccountGroupInfo with id X and device D, while a group with id X and device D
     * exists, returns -1.
     */
    public int joinGroup(ConnectionInfo connectionInfo) {
        ConnectionInfo groupInfo = connectionInfo;
        MirrorLogger.debug3(TAG, "join group " + groupInfo);
        // 如果是IDM下的话获取终端数据的信息
        Terminal term = null;
        if (groupInfo instanceof AccountGroupInfo) {
            term = ((AccountGroupInfo) groupInfo).getDevice();
        }
        // 对链接池子里面的数据同时判断 然后如果在链接池子里面找到相应的数据的话
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            TerminalRegistry oldGroup = (TerminalRegistry) it.next();
            // The type test sits inside the loop, so non-IDM infos skip every comparison and can
            // be added more than once.
            if (!(groupInfo instanceof IdmInfoBase)) {
                continue;
            }
            IdmInfoBase idmInfo = (IdmInfoBase) groupInfo;
            if (isSameGroupMember(idmInfo, term, oldGroup)) {
                MirrorLogger.warn3(TAG, "already joined cur group");
                return -1;
            }
            if (isConflictingPcJoin(idmInfo, term,oldGroup)) {
                return -1;
            }
        }
        TerminalGroup group = new TerminalGroup((MirrorCallbackExt) groupInfo);
        // State 1 is what onIdmTerminalConnected later promotes to 2 through onGroupJoined, and
        // onIdmTerminalDisconnected treats it as a group that never connected.
        group.setState(1);
        this.groups.add(group);
        if (groupInfo instanceof IdmInfoBase) {
            // The group is listed before connect is called, so callbacks from IdmManager can
            // already find it through isSameGroupMember.
            idmConnection.connect((IdmInfoBase) groupInfo);
        }
        return 1;
    }

    public AdvConnectionReference getGroupSessionForLocal(Terminal terminal) {
        return groupHelper.keepAdvConnection(terminal);
    }

    @Override
    public void onIdmTerminalDisconnected(Terminal terminal, int connType) {
        // connType is a flag bit. A terminal that lacks that bit has already lost the link, so the
        // call stops there. Example: flags 6 with connType 2 gives 6&2=2, so handling continues.
        MirrorLogger.debug3(TAG, "onIdmTerminalDisconnected " + terminal.getId() + ",connType=" + connType);
        TerminalGroup group = findGroupOf(terminal);
        if (group == null) {
            MirrorLogger.warn3(TAG, "onIdmTerminalDisconnected group is null");
            return;
        }
        if ((terminal.getFlags() & connType) == 0) {
            MirrorLogger.debug3(TAG, "already disconnected");
            return;
        }
        if (connType == 2) {
            ConnectionManager.cancelAllTasks();
        }
        // A group still in state 1 never finished connecting, so the whole group exits and one
        // disconnect notice follows. In state 2, only this terminal's link is handled.
        if (group.getState() == 1) {
            onGroupExited(group);
            notifyMemberDisconnected((MirrorCallbackExt) group, terminal);
            return;
        }
        if (group.getState() == 2) {
            onTerminalDisconnected(group, terminal, connType);
        }
    }

    @Override
    public void onIdmTerminalConnectFail(final IdmInfoBase groupInfo, final Terminal terminal) {
        MirrorLogger.debug3(TAG, "onIdmTerminalConnectFail");
        if (findGroupOf(terminal) != null) {
            Iterator it = this.groups.iterator();
            while (it.hasNext()) {
                TerminalRegistry old = (TerminalRegistry) it.next();
                if (isSameGroupMember(groupInfo, terminal, old)) {
                    notifyMemberAdvConnectFailed((TerminalGroup) old, terminal);
                    return;
                }
            }
            return;
        }
        Iterator it2 = this.groups.iterator();
        while (it2.hasNext()) {
            TerminalRegistry oldTemp = (TerminalRegistry) it2.next();

            if (isSameGroupMember(groupInfo, terminal, oldTemp)) {
                // Removed directly rather than through onGroupExited, so no member teardown or
                // exit notice runs for it.
                this.groups.remove(oldTemp);
                notifyMemberDisconnected(groupInfo, terminal);
                return;
            }
        }
    }

    public void sendRensaFenFiles(RensaFenMessage rensaFenMessage, RemoteDevice remoteDevice) {
        // Only the task id, port and file count from the message go to the pool, keyed by the
        // remote device.
        this.rensafenSender.addPool(remoteDevice, rensaFenMessage.taskId, rensaFenMessage.port, rensaFenMessage.fileCount);
    }

    /**
     * This is the path that marks a terminal connected. Only the first matching
     * group is handled: state 1 is promoted to 2 before the terminal is added, and other states
     * are ignored.
     */
    @Override
    public void onIdmTerminalConnected(final IdmInfoBase groupInfo, final Terminal terminal, int connType) {
        MirrorLogger.debug3(TAG, "onIdmTerminalConnected " + terminal.getId() + ",connType=" + connType + ",groupInfo=" + groupInfo);
        if (groupInfo == null) {
            MirrorLogger.warn3(TAG, "onIdmTerminalConnected group is null");
            return;
        }
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            // Every entry is cast to TerminalGroup; joinGroup adds entries of that type.
            TerminalGroup oldTerminalGroup = (TerminalGroup) it.next();
            boolean isSameGroupMember = isSameGroupMember(groupInfo, terminal, oldTerminalGroup);

            MirrorLogger.debug3(TAG, "onIdmTerminalConnected terminal in " + oldTerminalGroup + ":" + isSameGroupMember + ",state:" + oldTerminalGroup.getState());
            if (!isSameGroupMember) {
                continue;
            } else if (oldTerminalGroup.getState() == 1) {
                onGroupJoined(oldTerminalGroup);
                onTerminalConnected(oldTerminalGroup, terminal, connType);
            } else if (oldTerminalGroup.getState() == 2) {
                onTerminalConnected(oldTerminalGroup, terminal, connType);
            }
            break;
        }
        // connType 1 also reports the terminal's public key to NfcConnectManager, even when no
        // group matched.
        if (connType == 1) {
            NfcConnectManager.getInstance().onNfcInvitationConnected(terminal.getPublicKey(), 1);
        }
    }

    /**
     * Called off the main thread, this reposts itself there and returns at once, so listeners
     * always run on the main thread and after this call returns.
     */
    public final void notifyGroupExited(final TerminalGroup group) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyGroupExited(group);
                }
            });
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((GroupListener) it.next()).onGroupExited(group);
        }
    }

    @Override
    public void onIdmTerminalTobeConfirmed(final IdmInfoBase groupInfo, final Terminal terminal) {
        MirrorLogger.debug3(TAG, "onIdmTerminalTobeConfirmed " + terminal.getId() + ",groupInfo=" + groupInfo);
        // Only the first matching group is told; no state or flag changes here.
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            TerminalGroup terminalGroup = (TerminalGroup) it.next();
            boolean isSameGroupMember = isSameGroupMember(groupInfo, terminal, terminalGroup);
            MirrorLogger.debug3(TAG, "onIdmTerminalTobeConfirmed terminal in " + terminalGroup + ":" + isSameGroupMember + ",state:" + terminalGroup.getState());
            if (isSameGroupMember) {
                notifyMemberConnected(terminalGroup, terminal);
                return;
            }
        }
    }

    /**
     * Takes any MirrorCallbackExt, so onIdmTerminalConnectFail can pass the connection info of a
     * group it already removed. Listeners get it through onLocalChanged.
     */
    public final void notifyMemberDisconnected(final MirrorCallbackExt connectionInfo, final Terminal terminal) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberDisconnected(connectionInfo, terminal);
                }
            });
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((GroupListener) it.next()).onLocalChanged(connectionInfo, terminal);
        }
    }

    /**
     * Reaches listeners as onTerminalJoined. Only onIdmTerminalTobeConfirmed calls it, before the
     * terminal has any connected flag.
     */
    public final void notifyMemberConnected(final TerminalGroup group, final Terminal terminal) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberConnected(group, terminal);
                }
            });
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((GroupListener) it.next()).onTerminalJoined(group, terminal);
        }
    }

    public final void notifyGroupJoined(final TerminalGroup group) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyGroupJoined(group);
                }
            });
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((GroupListener) it.next()).onGroupJoined(group);
        }
    }

    /**
     * A null terminal is logged and dropped before any thread check. Otherwise listeners get
     * onGroupMemberUpdated with code 4.
     */
    public final void notifyMemberAdvConnectFailed(final TerminalGroup group, final Terminal terminal) {
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "notifyGroupMemberPrivoTorFailed,terminalImpl is null");
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberAdvConnectFailed(group, terminal);
                }
            });
        } else {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((GroupListener) it.next()).onGroupMemberUpdated(4, group, terminal);
            }
        }
    }

    /**
     * Passes code 2 to listeners and then asks ConnectionHelper to refresh relay status, on the
     * main thread.
     */
    public final void notifyMemberExited(final TerminalGroup group, final Terminal terminal) {
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "notifyGroupMemberExited,terminalImpl is null");
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberExited(group, terminal);
                }
            });
        } else {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((GroupListener) it.next()).onGroupMemberUpdated(2, group, terminal);
            }
            ConnectionHelper.getInstance().updateRelayStatus();
        }
    }

    /**
     * Passes code 1 and then refreshes relay status. onNewHandshake sends it once per terminal,
     * when mirroring is first enabled.
     */
    public final void notifyMemberJoined(final TerminalGroup group, final Terminal terminal) {
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "notifyGroupMemberJoined,terminalImpl is null");
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberJoined(group, terminal);
                }
            });
        } else {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((GroupListener) it.next()).onGroupMemberUpdated(1, group, terminal);
            }
            ConnectionHelper.getInstance().updateRelayStatus();
        }
    }

    /**
     * Passes code 3. Unlike the joined and exited notices, relay status is not refreshed. The
     * group may be null when onTerminalAdvConnected finds no group.
     */
    public final void notifyMemberUpdatedInternal(final TerminalGroup group, final Terminal terminal) {
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "notifyGroupMemberUpdated,terminalImpl is null");
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    notifyMemberUpdatedInternal(group, terminal);
                }
            });
        } else {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((GroupListener) it.next()).onGroupMemberUpdated(3, group, terminal);
            }
        }
    }

    public void onAddTerminal(TerminalGroup group, Terminal terminal) {
        MirrorLogger.debug3(TAG, "onAddTerminal " + group + "," + terminal);
        // No duplicate check here; onTerminalConnected checks membership before calling.
        group.addTerminal(terminal);
    }

    /**
     * Reposts itself onto the main thread. All later steps depend on remove returning true, so a
     * second call for the same group does nothing. The local terminal stays in the group's own
     * member list.
     */
    public final void onGroupExited(final TerminalRegistry group) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(new Runnable() {
                public void run() {
                    onGroupExited(group);
                }
            });
            return;
        }
        MirrorLogger.info3(TAG, "onGroupExited !");
        if (this.groups.remove(group)) {
            // A PC group info is disabled so it no longer counts as enabled after the group is
            // gone.
            if (group.getConnection() instanceof IdmPcGroupInfo) {
                ((IdmPcGroupInfo) group.getConnection()).setEnabled(false);
            }
            Iterator it = group.getTerminals().iterator();
            while (it.hasNext()) {
                Terminal terminal = (Terminal) it.next();
                // The local terminal is skipped; each other member is announced as exited and then
                // torn down through onTerminalLost.
                if (!Objects.equals(terminal, getLocalTerminal())) {
                    notifyMemberExited((TerminalGroup) group, terminal);
                    // 连接断开，需要更新icon
                    if (TextUtils.equals(terminal.getId(), StatusBarHelper.getInstance().getCurrentDeviceId())) {
                        MirrorLogger.debug3(TAG, "idm connection lost, close icon");
                        StatusBarHelper.getInstance().updateIcon(terminal.getId(), false);
                    }
                    group.removeTerminal(terminal);
                    onTerminalLost(terminal);
                }
            }
            // A group that had reached state 2 also sends onGroupExited to listeners after its
            // members are gone.
            if (((TerminalGroup) group).getState() == 2) {
                notifyGroupExited((TerminalGroup) group);
            }
        }
    }

    /**
     * State is set before listeners run, so they see the group as joined. Only
     * onIdmTerminalConnected calls this, and only for a group in state 1.
     */
    public final void onGroupJoined(TerminalGroup group) {
        MirrorLogger.debug3(TAG, "onGroupJoined");
        group.setState(2);
        notifyGroupJoined(group);
    }

    public void onHandshakeTimeout(Terminal terminal) {
        // Runs on the main thread from the handler. If the terminal has already left every group,
        // nothing happens.
        MirrorLogger.warn3(TAG, "onNewHandShakeTimeout " + terminal.getId());
        TerminalGroup group = findGroupOf(terminal);
        if (group != null) {
            exitGroupAndDisconnect(group);
        }
    }

    public void onNewHandshake(Terminal terminal, HandshakeMessage handshakeMessage) {
        MirrorLogger.debug3(TAG, "onNewHandshake " + terminal.getId());
        // Clears the timeout for every terminal, not only this one, and does so before the group
        // check below can return.
        if (this.handler.hasMessages(MSG_ON_HANDSHAKE_TIMEOUT)) {
            this.handler.removeMessages(MSG_ON_HANDSHAKE_TIMEOUT);
        }
        if (!TextUtils.isEmpty(handshakeMessage.os)) {
            terminal.setName(handshakeMessage.os);
        }
        // Tag, pair key and capabilities are overwritten even when empty, while the name, model
        // and alias below change only for non-empty values.
        terminal.setTag(handshakeMessage.oaid);
        terminal.setPairKey(handshakeMessage.sn);
        terminal.setCapabilities(handshakeMessage.capabilities);
        TerminalGroup group = findGroupOf(terminal);
        if (group == null) {
            MirrorLogger.error3(TAG, "onNewHandshake group is null");
            return;
        }
        // 3.0之前版本不支持帐号组
        if (terminal.isPcLike() && handshakeMessage.appVersion < 3 && group.getConnection() instanceof AccountGroupInfo) {
            MirrorLogger.debug3(TAG, "PC with appVersion < 3 is not support IDMAccountGroupInfo");
            ConnectionHelper.getInstance().onExitPCGroupAndSendMsg();
            return;
        }
        if (!TextUtils.isEmpty(handshakeMessage.deviceName)) {
            terminal.setModel(handshakeMessage.deviceName);
        }
        if (!TextUtils.isEmpty(handshakeMessage.manufacturer)) {
            terminal.setAlias(handshakeMessage.manufacturer);
        }
        // appVersion is stored both through the terminal's setPort and, below, as the group
        // connection's code.
        terminal.setPort(handshakeMessage.appVersion);
        terminal.setScope("");
        terminal.setHostName(handshakeMessage.productName);
        ((IdmInfoBase) group.getConnection()).setCode(handshakeMessage.appVersion);
        terminal.setVersion(handshakeMessage.featureVersion);
        // Runs while mirroring is off and turns it on first, so later handshakes from the same
        // terminal object only refresh fields.
        if (terminal.isMirrorEnabled() != true) {
            terminal.setMirrorEnabled(true);
            notifyMemberJoined(group, terminal);
            HistoryTerminalManager.get().addConnectHistory(terminal, terminal.getFlags());
            // 复用连接成功逻辑
            if (DeviceUtils2.isNotPad() && terminal.isPadCar()) {
                // On devices that are not pads, a pad-car terminal replays the connect path with
                // bit 2, which adds that flag and can start the handshake timer again.
                onIdmTerminalConnected((IdmInfoBase) group.getConnection(), terminal, 2);
                if (MirrorGate.supportsDesktopDisplay(terminal.getId())) {
                    CarConnectManager.getInstance().onConnected();
                }
            }
        }
    }

    public void onTerminalAdvConnected(Terminal terminal) {
        MirrorLogger.debug3(TAG, "onTerminalAdvConnected " + terminal.getId());
        // Adv mode 2 adds bits 2 and 4 together (value 6); every other mode adds only bit 2.
        // findGroupOf may return null, and that null is passed to the update notice.
        int advMode = this.idmConnection.getAdvMode();
        if (advMode == 2) {
            terminal.addFlag(6);
        } else {
            terminal.addFlag(2);
        }
        notifyMemberUpdatedInternal(findGroupOf(terminal), terminal);
    }

    public final void onTerminalConnected(final TerminalGroup group, final Terminal terminal, int connType) {
        // Local info is reloaded even when the call then stops on a null argument.
        idmConnection.loadLocalInfo();
        MirrorLogger.debug3(TAG, "onTerminalConnected " + terminal + " " + connType);
        if (terminal == null || group == null) {
            MirrorLogger.warn3(TAG, "onTerminalConnected terminal or group is null");
            return;
        }
        if ((connType & 2) > 0) {
            ResourceManagerImpl.getInstance().onTerminalFound(terminal);
        }
        // The resource manager has already been told about the terminal. If the local terminal is
        // its client, the flag is not added and the message manager is not called.
        if ((2 & connType) > 0 && getLocalTerminal().isClientOf(terminal)) {
            MirrorLogger.warn3(TAG, "onTerminalConnected connType is CONNECT_TYPE_ADVANCED, return");
            return;
        }
        terminal.addFlag(connType);
        MirrorLogger.warn3(TAG, "MessageManagerImpl.get().onTerminalUpdated");
        MessageManagerImpl.get().onTerminalUpdated(group, terminal, new CodeListener() {
            @Override
            public void onError(int code) {
                // Only error code 1 is acted on, and only when the terminal lacks the primary
                // flag: then the whole group exits and the terminal is torn down. A terminal that
                // still has its primary link keeps its group.
                if (code == 1) {
                    boolean hasPrimaryFlag = terminal.hasPrimaryFlag();
                    MirrorLogger.debug3(TAG, "onTerminalUpdated callback onFailure 1, " + hasPrimaryFlag);
                    if (!hasPrimaryFlag) {
                        ConnectionManagerImpl.this.onGroupExited(group);
                        ConnectionManagerImpl.this.onTerminalLost(terminal);
                    }
                }
            }

            @Override
            public void onSuccess() {
                MirrorLogger.warn3(TAG, "MessageManagerImpl.get().onTerminalUpdated.onSuccess");
                // An existing member only gets an update notice and a relay call; no handshake or
                // timer.
                if (group.getTerminals().contains(terminal)) {
                    MirrorLogger.warn3(TAG, "group contains terminal");
                    ConnectionManagerImpl.this.notifyMemberUpdatedInternal(group, terminal);
                    MirrorLogger.warn3(TAG, "notify call relay service");
                    CallRelayService.getInstance().onOppositeTerminalConnected(terminal);
                    return;
                }
                MirrorLogger.warn3(TAG, "group do not contains terminal");
                ConnectionManagerImpl.this.onAddTerminal(group, terminal);
                // PC 直接快速发送 handshake
                if (terminal.isPcLike()) {
                    MirrorLogger.debug3(TAG, "sendHandshake " + terminal.getId());
                    MessageManagerImpl.get().sendHandshake(terminal);
                } else {
                    ConnectionManagerImpl.this.handler.postDelayed(new Runnable() {
                        public void run() {
                            MirrorLogger.debug3(TAG, "sendHandshake delay " + terminal.getId());
                            MessageManagerImpl.get().sendHandshake(terminal);
                        }
                    }, 300);
                }
                MirrorLogger.warn3(TAG, "notify call relay service");
                CallRelayService.getInstance().onOppositeTerminalConnected(terminal);
                // 以下类型的终端连接时启动握手超时定时器
                if (!terminal.isAndroidPad() && !terminal.isPadCar()
                        && !terminal.isAndroidPhone() && (!terminal.isPcLike()
                        || !(group.getConnection() instanceof IdmExtendedGroupInfo)
                        || ((IdmExtendedGroupInfo) group.getConnection()).getType()
                        != 4)) {
                    return;
                }
                if (ConnectionManagerImpl.this.handler.hasMessages(MSG_ON_HANDSHAKE_TIMEOUT)) {
                    ConnectionManagerImpl.this.handler.removeMessages(MSG_ON_HANDSHAKE_TIMEOUT);
                }
                MirrorLogger.debug3(TAG, "send MSG_ON_HANDSHAKE_TIMEOUT delay 10s");
                Message msg = Message.obtain();
                msg.what = MSG_ON_HANDSHAKE_TIMEOUT;
                msg.obj = terminal;
                // If onNewHandshake does not clear this message within 10000 ms,
                // onHandshakeTimeout exits the terminal's whole group.
                ConnectionManagerImpl.this.handler.sendMessageDelayed(msg, 10000);
            }
        });
    }

    public final void onTerminalDisconnected(final TerminalGroup group, final Terminal terminal, int connType) {
        MirrorLogger.debug3(TAG, "onTerminalDisconnected " + terminal + " " + connType);
        // Bit 2 also clears the stored addresses, so findTerminalByAddress no longer finds this
        // terminal by address.
        terminal.removeFlag(connType);
        if ((connType & 2) > 0) {
            ResourceManagerImpl.getInstance().onTerminalLost(terminal);
            terminal.setAddress(null);
            if (group.getConnection() instanceof AccountGroupInfo) {
                ((AccountGroupInfo) group.getConnection()).setAddress(null);
            }
        }
        // A terminal that is not a pad-car and still has flag bits stays a member and only gets an
        // update notice. A pad-car terminal is removed even when other bits remain.
        if (!terminal.isPadCar() && terminal.getFlags() != 0) {
            MessageManagerImpl.get().onTerminalUpdated(group, terminal, new CallbackHolder.CodeListener() {
                @Override
                public void onError(int code) {
                }

                @Override
                public void onSuccess() {
                    ConnectionManagerImpl.this.notifyMemberUpdatedInternal(group, terminal);
                }
            });
        } else {
            // Only these types can have a handshake timer, so only they clear it, and this clears
            // any terminal's pending timer.
            if (terminal.isAndroidPad() || terminal.isPadCar() || terminal.isAndroidPhone()) {
                if (handler.hasMessages(MSG_ON_HANDSHAKE_TIMEOUT)) {
                    MirrorLogger.debug3(TAG, "removeMessages MSG_ON_HANDSHAKE_TIMEOUT");
                    handler.removeMessages(MSG_ON_HANDSHAKE_TIMEOUT);
                }
                CallRelayService.getInstance().onOppositeTerminalDisconnected();
            }
            // 连接断开，需要更新icon
            if (TextUtils.equals(terminal.getId(), StatusBarHelper.getInstance().getCurrentDeviceId())) {
                MirrorLogger.debug3(TAG, "idm connection lost, close icon");
                StatusBarHelper.getInstance().updateIcon(terminal.getId(), false);
            }
            group.removeTerminal(terminal);
            onTerminalLost(terminal);
            notifyMemberExited(group, terminal);
            // Once only the local terminal is left, the group itself is exited.
            if (group.getTerminals().size() == 1 && group.getTerminals().get(0).equals(getLocalTerminal())) {
                onGroupExited(group);
            }
        }

        // Both reports are sent on every call, whether the terminal stayed or was removed. The
        // duration is counted from the group connection's timestamp, not from this terminal's own
        // connect time.
        long duration = System.currentTimeMillis() - group.getConnection().getTimestamp();
        Map trackDataMap = new HashMap();
        trackDataMap.put("duration", Long.valueOf(duration));
        ReportUtils.trackWithTip("disconnect", "758.0.0.0.21234", trackDataMap);

        Map<String, Object> params = new HashMap<>();
        // The second event carries the same duration plus an action field.
        params.putAll(trackDataMap);
        params.put("action", "disconnect");
        ReportUtils.trackWithTip("smarthub_dau", "758.0.0.0.21283", params);
    }

    /**
     * Displays, messages, resources and the synergy SDK are torn down before the id is dropped
     * from Terminal's instances. After that, resolveTerminal treats the id as a host name.
     */
    public final void onTerminalLost(Terminal terminal) {
        MirrorLogger.debug3(TAG, "onTerminalLost " + terminal);
        DisplayManagerImpl.getInstance().destroyTerminalDisplays(terminal.getId());
        MessageManagerImpl.get().onTerminalLost(terminal);
        ResourceManagerImpl.getInstance().onTerminalLost(terminal);
        SynergySdkHelper.getInstance().onDeviceDisconnected(terminal);
        Terminal.removeInstance(terminal.getId());
    }

    public Terminal findTerminalById(final String id) {
        // A null entry fails the predicate here instead of throwing.
        return findOtherTerminal(t -> {
            if (t != null) {
                return TextUtils.equals(t.getId(), id);
            }
            return false;
        });
    }

    public Terminal findTerminalByDeviceName(final String deviceKey) {
        // Compares the argument with each non-local terminal's public key, ignoring case.
        return findOtherTerminal(t -> t.getPublicKey().equalsIgnoreCase(deviceKey));
    }

    public Terminal findTerminalByModel(final String model) {
        // Compares the argument with each non-local terminal's label, ignoring case; terminals
        // with an empty label never match.
        return findOtherTerminal(t -> ((!TextUtils.isEmpty(t.getLabel()) && t.getLabel().equalsIgnoreCase(model))));
    }

    public Terminal getLocalTerminal() {
        return Terminal.local();
    }

    /**
     * An extended info of terminal type rejects the basic link, other IDM infos reject the adv
     * link, and other infos reject nothing. The group exits in every case.
     */
    public void rejectJoin(TerminalRegistry group, RemoteDevice remoteDevice) {
        ConnectionInfo info = group.getConnection();
        MirrorLogger.debug3(TAG, "rejectJoin " + info);
        if (info instanceof IdmExtendedGroupInfo && ((IdmExtendedGroupInfo) info).isTerminalType()) {
            this.idmConnection.rejectBasicConnection((Terminal) remoteDevice);
        } else if (info instanceof IdmInfoBase) {
            this.idmConnection.rejectAdvConnection((Terminal) remoteDevice);
        }
        onGroupExited(group);
    }

    /**
     * Uses the same branches as rejectJoin but keeps the group, so its progress depends on the IDM
     * callbacks that follow.
     */
    public void acceptJoin(TerminalRegistry group, RemoteDevice remoteDevice) {
        ConnectionInfo info = group.getConnection();
        MirrorLogger.debug3(TAG, "acceptJoin " + info);
        if (info instanceof IdmExtendedGroupInfo && ((IdmExtendedGroupInfo) info).isTerminalType()) {
            this.idmConnection.acceptBasicConnection((Terminal) remoteDevice);
        } else if (info instanceof IdmInfoBase) {
            this.idmConnection.acceptAdvConnection((Terminal) remoteDevice);
        }
    }

    /**
     * Posted like addListener, so a notice already queued on the main thread can still reach this
     * listener.
     */
    public void removeListener(final GroupListener groupListener) {
        Mirror.getApp().getMainHandler().post(new Runnable() {
            public void run() {
                ConnectionManagerImpl.this.listeners.remove(groupListener);
            }
        });
    }

    public AdvConnectionReference getGroupSessionForAdv(Terminal terminal) {
        return groupHelper.requestAdvConnection(terminal);
    }

    /**
     * Priority 0 counts as 1, and 1 and 65538 take the normal path. 65537 goes straight to the
     * terminal's info builder, and any other value returns null. On the normal path, an untrusted
     * terminal without bit 2 first needs an adv link.
     */
    public NettyRequest requestConnection(Request request) throws IOException {
        MirrorLogger.debug5(LogCategory.FLOW, TAG, "requestConnection request=" + request);
        Terminal terminal = (Terminal) request.getTerminal();
        if (terminal == null) {
            throw new IOException("null terminal");
        }
        int priority = request.getPriority();
        if (priority == 0) {
            priority = 1;
        }
        AdvConnectionReference advConnectionRef = null;
        if (priority != 1) {
            switch (priority) {
                case 65537:
                    return ((Terminal) request.getTerminal()).getInfoBuilder().connect(request);
                case 65538:
                    break;
                default:
                    return null;
            }
        }
        if (!terminal.isTrusted() && (terminal.getFlags() & 2) == 0) {
            advConnectionRef = getInstance().getGroupSessionForAdv(terminal);
            // Waits at most 5000 ms; any result other than 0 is an IOException, and no request is
            // built.
            if (advConnectionRef.awaitState(5000) != 0) {
                throw new IOException("request Adv fail");
            }
        }
        NettyRequest nettyRequest = terminal.getStatusBuilder().connect(request);
        if (advConnectionRef != null) {
            // The adv reference becomes the request's callback, so it stays tied to the request.
            nettyRequest.setCallback(advConnectionRef);
        }
        Uri uri = Uri.parse(buildUriWithAuthority(request.getUrl(), terminal));
        // The request is written only for a "mirror" scheme on a terminal whose name is not
        // "Windows". Otherwise the unwritten request goes back to the caller.
        if (!uri.getScheme().equalsIgnoreCase("mirror") || request.getTerminal().getName().equals("Windows")) {
            return nettyRequest;
        }
        nettyRequest.write(new OutgoingRequest(uri, request.getMethod(), (RequestHeaders) request.getBody()));
        return nettyRequest;
    }
}
