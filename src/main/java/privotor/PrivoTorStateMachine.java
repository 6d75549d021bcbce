/*
 * Drives the connection with one peer terminal through a hierarchical state machine on the main
 * looper: disabled, enabled, connecting, connecting-to-be-confirmed, connected and disconnecting.
 * Requests enter through enabledState: 101–104 start server-side connects, 151 and 152 client-side
 * ones, 203 an incoming terminal, and 105 a direct accept. The paths for 101, 102, 105 and 151
 * first take the P2P lock through P2pLockManager, whose task re-posts the triggering message once
 * the lock is granted. Connect steps arm delayed timeout messages that the success paths remove.
 * Messages that cannot be handled yet are deferred until the next transition. currentTerminal and
 * enabledState.p2pLocked carry the attempt's state across states and into P2pLockCallback.
 */
package privotor;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionTask;
import com.xiaomi.mirror.connection.P2pLockManager;

import idm.IdmExtendedGroupInfo;
import idm.IdmInfoBase;
import idm.IdmManager;
import idm.IdmManagerHelper;
import idm.IdmPcGroupInfo;
import app.idm.client.IdmService;
import app.idm.param.ConnParam;
import softap.SynergyNetworkHelper;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.common.DeviceControlManager;
import app.common.SlaveWifiUtils;
import app.common.WifiOpenController;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Child states pass any message they do not consume to their parent, so 101 arriving in
 * connectingToBeConfirmedState is handled by connectingState, and 2 in any enabled substate is
 * handled by enabledState.
 */
public class PrivoTorStateMachine extends StateMachine {

    protected static final String TAG = "PrivoTorStateMachine";

    // Message codes whose names appear in this class's log output.
    static final int MSG_PROCESS_CONNECTED_TIMEOUT = 3;
    static final int MSG_SERVER_ACCEPT_CONNECT = 105;
    static final int MSG_CLIENT_START_ADV_CONNECT = 151;
    static final int MSG_SERVER_CONNECT_TIMEOUT = 205;
    static final int MSG_SERVER_ACCEPT_CONNECT_TIMEOUT = 206;
    static final int MSG_CLIENT_CONNECT_TIMEOUT = 253;
    static final int MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT = 255;
    static final int MSG_CLIENT_CONNECT_FAIL = 256;
    static final int MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT = 305;

    /**
     * Connection backend that the states call to scan, accept, reject and disconnect; every
     * state's enter() calls checkAndStartMonitor() on it.
     */
    public final IdmManager connectionHost;

    /**
     * Peer of the attempt or connection in progress. It is cleared on each entry to enabledState,
     * set when a request is taken up, and read by the lock tasks and P2pLockCallback when they
     * re-post messages. It may be null, which several handlers check.
     */
    public Terminal currentTerminal;

    public final DisabledState disabledState = new DisabledState();

    public final EnabledState enabledState = new EnabledState();

    public final ConnectingState connectingState = new ConnectingState();

    public final ConnectingToBeConfirmedState connectingToBeConfirmedState = new ConnectingToBeConfirmedState();

    public final ConnectedState connectedState = new ConnectedState();

    public final DisconnectingState disconnectingState = new DisconnectingState();

    public PrivoTorStateMachine(IdmManager connectionHost) {
        // Every handler and state change runs on the main looper's thread.
        super("PrivoTorStateMachine", Looper.getMainLooper());
        this.connectionHost = connectionHost;
        // disabledState and enabledState are roots. connectingState, connectedState and
        // disconnectingState sit under enabledState, and connectingToBeConfirmedState sits under
        // connectingState, so it inherits the handling of both parents.
        addState(disabledState);
        addState(enabledState);
        addState(connectingState, enabledState);
        addState(connectingToBeConfirmedState, connectingState);
        addState(connectedState, enabledState);
        addState(disconnectingState, enabledState);
        setInitialState(disabledState);
    }

    public EnabledState getEnabledState() {
        return enabledState;
    }

    public Terminal getCurrentTerminal() {
        return currentTerminal;
    }

    /**
     * True while message 1, which DisabledState turns into a move to enabledState, is still
     * queued; the deferred list is not checked.
     */
    public boolean isEnablePending() {
        return hasMessages(1);
    }

    /**
     * These are exact comparisons, so any substate of enabledState, such as connectedState, counts
     * as busy.
     */
    public boolean isIdle() {
        return getCurrentState() == enabledState || getCurrentState() == disabledState;
    }

    /**
     * Holds server connect requests until the machine is enabled, and drops them if enabling does
     * not come within 5 seconds.
     */
    public class DisabledState extends State {
        @Override
        public void enter() {
            MirrorLogger.d(TAG, "DisabledState");
            connectionHost.checkAndStartMonitor();
        }
        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "DisabledState process " + message.what);
            switch (message.what) {
                case 1:
                    // Cancel the drop timer so the held 101–104 requests survive; the transition
                    // re-queues them for enabledState, which passes them on to connectingState.
                    removeMessages(MSG_PROCESS_CONNECTED_TIMEOUT);
                    transitionTo(enabledState);
                    return true;
                // Already disabled, so the request is simply consumed.
                case 2:
                    return true;
                case MSG_PROCESS_CONNECTED_TIMEOUT:
                    MirrorLogger.w(TAG, "MSG_PROCESS_CONNECTED_TIMEOUT");
                    // The timer expired while still disabled, so every held connect request is
                    // discarded.
                    if (hasDeferredMessages(101) ||
                            hasDeferredMessages(102) ||
                            hasDeferredMessages(103) ||
                            hasDeferredMessages(104)) {
                        removeDeferredMessages(101);
                        removeDeferredMessages(102);
                        removeDeferredMessages(103);
                        removeDeferredMessages(104);
                    }
                    return true;
                case 101:
                case 102:
                case 103:
                case 104:
                   // Only the first held request starts the 5 s timer and later ones share it, so
                   // requests arriving at 0 s and 3 s are both dropped at 5 s.
                   if (!hasMessages(MSG_PROCESS_CONNECTED_TIMEOUT)) {
                       sendMessageDelayed(MSG_PROCESS_CONNECTED_TIMEOUT, 5000L);
                   }
                   deferMessage(message);
                   return true;
            }
            return false;
        }
    }

    /**
     * Ready-but-idle state and parent of the connecting, connected and disconnecting states; it
     * dispatches new connect requests and handles disable (2) for all of them.
     */
    public class EnabledState extends State {

        /**
         * Marks an attempt that runs over the soft-AP path (set by 152) or was confirmed with arg1
         * == 1 (204). It selects flag 6 over 2 in onConnected and triggers the
         * SynergyNetworkHelper status reports.
         */
        public boolean p2pLocked = false;

        public boolean hasP2pLock() {
            return p2pLocked;
        }

        @Override
        public void enter() {
            MirrorLogger.d(TAG, "EnabledState");
            currentTerminal = null;
            p2pLocked = false;
            SlaveWifiUtils.getInstance().onSlaveWifiEnabled();
            if (FusionUtils.hasActiveConnection()) {
                MirrorLogger.d(TAG, "exist Lyra P2P.");
            } else {
                // The lock is kept if a deferred 101–104 or 203 request is about to be re-queued
                // and may still need it, and is released only when nothing is waiting. During
                // enter() the deferred list has not yet been moved back to the queue.
                if (!hasDeferredMessages(101) &&
                        !hasDeferredMessages(103) &&
                        !hasDeferredMessages(102) &&
                        !hasDeferredMessages(104) &&
                        !hasDeferredMessages(203) &&
                        P2pLockManager.getInstance().isLocked()) {
                    MirrorLogger.d(TAG, "EnabledState unlock p2p");
                    P2pLockManager.getInstance().unlock();
                }
            }
            connectionHost.checkAndStartMonitor();
        }
        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "EnabledState process " + message.what);
            switch (message.what) {
                // Disable from any enabled substate lands here, since none of them handles 2.
                case 2:
                    transitionTo(disabledState);
                    return true;
                // Posted by lock tasks whose lock request failed; it drops any pending retries of
                // the client start and the server accept.
                case 199:
                    removeMessages(MSG_CLIENT_START_ADV_CONNECT);
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT);
                    return true;
                case 203: {
                    RemoteDevice target = (Terminal) message.obj;
                    // arg1 == 1 selects the P2P-lock path; any other value takes the Wi-Fi path,
                    // which may need Wi-Fi switched on first.
                    boolean withP2pLock = message.arg1 == 1;
                    // Is the requested terminal already part of a known device group?
                    boolean connected = false;
                    // The inner break only ends the scan of one group, so later groups are still
                    // walked, but connected stays true once set. A match on the local terminal is
                    // ignored.
                    Iterator<?> iterator = ConnectionManagerImpl.getInstance().getGroups().iterator();
                    while (iterator.hasNext()) {
                        for (RemoteDevice device : ((TerminalRegistry) iterator.next()).getTerminals()) {
                            if (TextUtils.equals(device.getId(), target.getId())
                                    && !device.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                                connected = true;
                                break;
                            }
                        }
                    }
                    MirrorLogger.d(TAG, "isCurrentTerminalConnected:" + connected);
                    // The terminal is not in a group yet: ask to join with an empty extended group
                    // info and hold the request. It is re-queued only at the next transition, and
                    // 302 drops it.
                    if (!connected) {
                        IdmExtendedGroupInfo info = IdmExtendedGroupInfo.empty();
                        ConnectionHelper.getInstance().joinGroup(info);
                        deferMessage(message);
                    } else {
                        // The first argument is true only on the Wi-Fi path, that is, when arg1 is
                        // not 1.
                        IdmManagerHelper.stopServices(!withP2pLock, true);
                        currentTerminal = (Terminal) message.obj;
                        // On the Wi-Fi path with Wi-Fi off, turn the screen on and let
                        // WifiOpenController decide: P2pLockCallback then posts 105 on success or
                        // 106 on failure, and connectingToBeConfirmedState handles both.
                        if (!withP2pLock && !Mirror.getInstance().getWifiManager().isWifiEnabled()) {
                            DeviceControlManager.getInstance().turnOnScreen();
                            Mirror.getInstance().getMainHandler().post(() ->
                                    WifiOpenController.getInstance().openWifi(new P2pLockCallback(PrivoTorStateMachine.this)));
                        } else {
                            // Posted before the transition below but processed after it, because
                            // transitionTo takes effect only once processMessage returns;
                            // connectingToBeConfirmedState therefore handles this message.
                            sendMessage(MSG_SERVER_ACCEPT_CONNECT, currentTerminal);
                        }
                        transitionTo(connectingToBeConfirmedState);
                    }
                    return true;
                }
                case 302:
                    // Drops join-group requests still held by the not-in-group branch of 203.
                    removeDeferredMessages(203);
                    return true;
                case 101:
                case 102:
                case 103:
                case 104:
                    // Deferring before the transition makes this request the first message
                    // connectingState sees.
                    deferMessage(message);
                    transitionTo(connectingState);
                    return true;
                case MSG_SERVER_ACCEPT_CONNECT:
                    // Remember the peer and let connectingToBeConfirmedState run its
                    // lock-then-accept sequence on the re-queued message.
                    deferMessage(message);
                    currentTerminal = (Terminal)message.obj;
                    transitionTo(connectingToBeConfirmedState);
                    return true;
                case MSG_CLIENT_START_ADV_CONNECT: {
                    Terminal terminal = (Terminal) message.obj;
                    IdmService idmService = connectionHost.findClientConnection(terminal);
                    // The request is dropped unless a client connection exists whose endpoint id
                    // hash equals the terminal's id.
                    if (idmService == null || !TextUtils.equals(terminal.getId(), idmService.getEndpoint().getIdhash())) {
                        MirrorLogger.w(TAG, "mIDMClientService is null or error id");
                        return true;
                    }
                    // Sampled before the lock is requested; if P2P was enabled at that moment, the
                    // retry after locking waits 1000 ms.
                    boolean cpFork = IdmManagerHelper.isP2pEnabled();
                    // Two passes: without the lock, request it and let start() re-post this same
                    // message; the second pass finds the lock held and connects.
                    if (!P2pLockManager.getInstance().isLocked()) {
                        MirrorLogger.d(TAG, "EnabledState lock p2p");
                        P2pLockManager.getInstance().lock(new ConnectionTask() {

                            @Override
                            public void start() {
                                MirrorLogger.d(TAG, "EnabledState on p2p lock");
                                // Exact match: if the machine has left enabledState in the
                                // meantime, even for a substate, the new lock is released instead
                                // of used.
                                if (getCurrentState() == enabledState) {
                                    if (cpFork) {
                                        MirrorLogger.d(TAG, "MSG_CLIENT_START_ADV_CONNECT on p2p lock delay 1000 ms");
                                        sendMessageDelayed(MSG_CLIENT_START_ADV_CONNECT, terminal, 1000L);
                                    } else {
                                        sendMessage(MSG_CLIENT_START_ADV_CONNECT, terminal);
                                    }
                                } else {
                                    MirrorLogger.d(TAG, "EnabledState state missed");
                                    P2pLockManager.getInstance().unlock();
                                }
                            }

                            @Override
                            public void stop() {
                                MirrorLogger.d(TAG, "EnabledState on p2p lock failed");
                                // Lock failed; 199 makes enabledState cancel the pending retries.
                                sendMessage(199);
                            }

                            @Override
                            public void release() {
                                MirrorLogger.d(TAG, "EnabledState on p2p unlock");
                                // Lock released later; 301 with this terminal is deferred by the
                                // connecting states and tears down the link in connectedState.
                                sendMessage(301, terminal);
                            }
                        });
                    } else {
                        // Connect now with a 10 s client timeout (253), which 251 cancels in
                        // connectingState; on a pad, services are stopped first.
                        transitionTo(connectingState);
                        if (DeviceUtils2.isPad()) {
                            IdmManagerHelper.stopServices(true, true);
                        }
                        connectionHost.clientConnectAdvService(idmService);
                        sendMessageDelayed(MSG_CLIENT_CONNECT_TIMEOUT, message.obj, 10000L);
                    }
                    return true;
                }
                // Soft-AP client connect takes no P2P lock. Instead p2pLocked is set, so later
                // stages report flag 6 and soft-AP status; the value survives because moving to a
                // child state does not re-enter enabledState.
                case 152: {
                    Terminal terminal = (Terminal) message.obj;
                    IdmService idmService = connectionHost.findClientConnection(terminal);
                    if (idmService == null || !TextUtils.equals(terminal.getId(), idmService.getEndpoint().getIdhash())) {
                        MirrorLogger.w(TAG, "mIDMClientService is null or error id");
                        return true;
                    }
                    transitionTo(connectingState);
                    connectionHost.clientConnectSoftApAdvService(idmService);
                    p2pLocked = true;
                    sendMessageDelayed(MSG_CLIENT_CONNECT_TIMEOUT, message.obj, 10000L);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs one server-side connect (101–104) or waits for an answer to a client connect (151/152);
     * its 10 s timeouts lead back to enabledState.
     */
    public class ConnectingState extends State {

        /**
         * Set once a scan or secondary connect has started during this entry; while it is set,
         * another server request aborts the current one with 106 and waits deferred.
         */
        public boolean connectingOnP2p;

        @Override
        public void enter() {
            MirrorLogger.d(TAG, "ConnectingState");
            connectingOnP2p = false;
            connectionHost.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "ConnectingState process " + message.what);
            switch (message.what) {
                // Soft-AP requests are ignored during an attempt; connectingToBeConfirmedState
                // ignores them too.
                case 152:
                    return true;
                case 199:
                    // Lock request failed: post 106 for the current terminal.
                    sendMessage(106, currentTerminal);
                    return true;
                case 201:
                    // The scan succeeded: cancel its timeout, report the pending request as
                    // accepted and go straight to connectedState.
                    removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                    currentTerminal = (Terminal) message.obj;
                    connectionHost.getConnectManager().onConnectAccepted(connectionHost.getPendingConnect(),
                            currentTerminal);
                    transitionTo(connectedState);
                    return true;
                case 203:
                    // An incoming terminal while a server request is pending is accepted against
                    // that request and then waits for confirmation.
                    if (connectionHost.hasPendingConnect()) {
                        removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                        currentTerminal = (Terminal) message.obj;
                        IdmPcGroupInfo pendingConnect = connectionHost.getPendingConnect();
                        if (pendingConnect instanceof IdmExtendedGroupInfo) {
                            IdmExtendedGroupInfo extendedInfo = (IdmExtendedGroupInfo) pendingConnect;
                            // A positive priority on an extended pending group becomes the
                            // terminal's message port, so priority 5 sets port 5; 0 or less leaves
                            // the port unchanged.
                            if (extendedInfo.getPriority() > 0) {
                                currentTerminal.setMsgPort(extendedInfo.getPriority());
                            }
                        }
                        connectionHost.getConnectManager().onConnectAccepted(pendingConnect,
                            currentTerminal);
                        transitionTo(connectingToBeConfirmedState);
                    } else if (hasDeferredMessages(304)) {
                        removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                        currentTerminal = (Terminal) message.obj;
                        transitionTo(connectingToBeConfirmedState);
                    } else if (hasDeferredMessages(304)) {
                        removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                        currentTerminal = (Terminal) message.obj;
                        transitionTo(connectingToBeConfirmedState);
                    }
                    return true;
                case MSG_SERVER_CONNECT_TIMEOUT:
                    MirrorLogger.w(TAG, "MSG_SERVER_CONNECT_TIMEOUT");
                    // Reports failure of the pending request without a terminal.
                    connectionHost.getConnectManager().onConnectFailed(connectionHost.getPendingConnect(), null);
                    transitionTo(enabledState);
                    return true;
                case 251:
                    removeMessages(MSG_CLIENT_CONNECT_TIMEOUT);
                    // The client side answered: cancel the 10 s timeout and carry the terminal
                    // over as a deferred 153, which connectingToBeConfirmedState handles first to
                    // register the callback.
                    Message deferred = Message.obtain(getHandler(), 153);
                    deferred.obj = message.obj;
                    deferMessage(deferred);
                    transitionTo(connectingToBeConfirmedState);
                    return true;
                // Falls through: timeout and failure share the clean-up below, and only the log
                // line differs.
                case MSG_CLIENT_CONNECT_TIMEOUT:
                    MirrorLogger.w(TAG, "MSG_CLIENT_CONNECT_TIMEOUT");
                case MSG_CLIENT_CONNECT_FAIL: {
                    if (message.what == MSG_CLIENT_CONNECT_FAIL) {
                        MirrorLogger.w(TAG, "MSG_CLIENT_CONNECT_FAIL");
                    }
                    // Failure is reported only if the host still maps a connection to this
                    // terminal.
                    IdmInfoBase info = connectionHost.getConnectionFromMap((Terminal) message.obj);
                    if (info != null) {
                        connectionHost.getConnectManager().onConnectFailed(info, (Terminal) message.obj);
                    }
                    transitionTo(enabledState);
                    // Read before the transition takes effect, so the flag still reflects this
                    // attempt; enabledState.enter() clears it afterwards.
                    if (enabledState.hasP2pLock()) {
                        SynergyNetworkHelper.getInstance().onConnectSoftApStatus(false);
                    }
                    return true;
                }
                case 301:
                case 304:
                    // Release (301) and 304 wait for the next state; in
                    // connectingToBeConfirmedState, 304 becomes a reject and 301 is deferred
                    // again.
                    deferMessage(message);
                    return true;
                case 101:
                    // A second request while one is running is kept for later, and 106 is posted
                    // to end the current attempt.
                    if (connectingOnP2p) {
                        deferMessage(message);
                        sendMessage(106, currentTerminal);
                    } else {
                    // Same two-pass lock scheme as the client start: the lock task re-posts 101,
                    // which then finds the lock held and starts the scan with a 10 s timeout
                    // (205).
                    if (!P2pLockManager.getInstance().isLocked()) {
                        MirrorLogger.d(TAG, "ConnectingState v1 lock p2p");
                        P2pLockManager.getInstance().lock(new ConnectionTask() {

                            @Override
                            public void start() {
                                MirrorLogger.d(TAG, "ConnectingState v1 on p2p lock");
                                // Only the exact connectingState reuses the lock; being in
                                // connectingToBeConfirmedState counts as missed.
                                if (getCurrentState() == connectingState) {
                                    sendMessage(101);
                                } else {
                                    MirrorLogger.d(TAG, "ConnectingState state missed");
                                    P2pLockManager.getInstance().unlock();
                                }
                            }

                            @Override
                            public void stop() {
                                MirrorLogger.d(TAG, "ConnectingState v1 on p2p lock failed");
                                sendMessage(199);
                            }

                            @Override
                            public void release() {
                                MirrorLogger.d(TAG, "ConnectingState v1 on p2p unlock");
                                sendMessage(301, currentTerminal);
                            }
                        });
                    } else {
                        connectingOnP2p = true;
                        // This scan requires the pending request's data to be a String.
                        connectionHost.serverStartScanConnect((String) connectionHost.getPendingConnect().getData());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, 10000L);
                    }
                    }
                    return true;
                case 102:
                    if (connectingOnP2p) {
                        deferMessage(message);
                        sendMessage(106, currentTerminal);
                    } else {
                    // Mirrors 101 but runs the V2 scan.
                    if (!P2pLockManager.getInstance().isLocked()) {
                        MirrorLogger.d(TAG, "ConnectingState v2 lock p2p");
                        P2pLockManager.getInstance().lock(new ConnectionTask() {

                            @Override
                            public void start() {
                                MirrorLogger.d(TAG, "ConnectingState v2 on p2p lock");
                                if (getCurrentState() == connectingState) {
                                    sendMessage(102);
                                } else {
                                    MirrorLogger.d(TAG, "ConnectingState v2 state missed");
                                    P2pLockManager.getInstance().unlock();
                                }
                            }

                            @Override
                            public void stop() {
                                MirrorLogger.d(TAG, "ConnectingState v2 on p2p lock failed");
                                sendMessage(199);
                            }

                            @Override
                            public void release() {
                                MirrorLogger.d(TAG, "ConnectingState v2 on p2p unlock");
                                sendMessage(301, currentTerminal);
                            }
                        });
                    } else {
                        connectingOnP2p = true;
                        // The V2 scan requires the pending request to be an IdmExtendedGroupInfo;
                        // any other type throws ClassCastException at this cast.
                        IdmExtendedGroupInfo pendingGroup = (IdmExtendedGroupInfo) connectionHost.getPendingConnect();
                        connectionHost.serverStartScanConnectV2((String) pendingGroup.getData());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, 10000L);
                    }
                    }
                    return true;
                case 103:
                    if (connectingOnP2p) {
                        deferMessage(message);
                        sendMessage(106, currentTerminal);
                    } else {
                        // The secondary connect takes no P2P lock, and its data must be a
                        // ConnParam.
                        connectingOnP2p = true;
                        connectionHost.serverStartSecondaryConnect((ConnParam) connectionHost.getPendingConnect().getData());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, 10000L);
                    }
                    return true;
                case 104:
                    if (connectingOnP2p) {
                        deferMessage(message);
                        sendMessage(106, currentTerminal);
                    } else {
                        // 104 only marks the attempt as active; nothing is started and no timeout
                        // is armed.
                        connectingOnP2p = true;
                    }
                    return true;
            }
            return false;
        }

    }

    /**
     * Waits for final confirmation of a link: on the server side after the accept (105) until 204
     * or a 15 s timeout, and on the client side after 153 until 252 or a 10 s timeout.
     */
    public class ConnectingToBeConfirmedState extends State {

        @Override
        public void enter() {
            MirrorLogger.d(TAG, "ConnectingToBeConfirmedState");
            // Drop a pending socket-interrupt disconnect (305) so that it cannot reach
            // connectedState after this attempt succeeds.
            if (hasMessages(MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT)) {
                removeMessages(MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT);
            }
            connectionHost.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "ConnectingToBeConfirmedState process " + message.what);
            switch (message.what) {
                case MSG_SERVER_ACCEPT_CONNECT: {
                    // Same two-pass lock scheme, but the retry carries currentTerminal rather than
                    // this message's obj, and waits 1000 ms if P2P was enabled when the lock was
                    // requested.
                    boolean cpFork = IdmManagerHelper.isP2pEnabled();
                    if (!P2pLockManager.getInstance().isLocked()) {
                        MirrorLogger.d(TAG, "ConnectingToBeConfirmedState lock p2p");
                        P2pLockManager.getInstance().lock(new ConnectionTask() {

                            @Override
                            public void start() {
                                MirrorLogger.d(TAG, "ConnectingToBeConfirmedState on p2p lock");
                                if (getCurrentState() == connectingToBeConfirmedState) {
                                    if (cpFork) {
                                        MirrorLogger.d(TAG, "MSG_SERVER_ACCEPT_CONNECT on p2p lock delay 1000 ms");
                                        sendMessageDelayed(MSG_SERVER_ACCEPT_CONNECT, currentTerminal, 1000L);
                                    } else {
                                        sendMessage(MSG_SERVER_ACCEPT_CONNECT, currentTerminal);
                                    }
                                } else {
                                    MirrorLogger.d(TAG, "ConnectingToBeConfirmedState state missed");
                                    P2pLockManager.getInstance().unlock();
                                }
                            }

                            @Override
                            public void stop() {
                                MirrorLogger.d(TAG, "ConnectingToBeConfirmedState on p2p lock failed");
                                sendMessage(199);
                            }

                            @Override
                            public void release() {
                                MirrorLogger.d(TAG, "ConnectingToBeConfirmedState on p2p unlock");
                                sendMessage(301, currentTerminal);
                            }
                        });
                        // No accept is sent on this pass; it happens when start() re-posts 105.
                        return true;
                    }
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        connectionHost.serverAcceptConnection(terminal, 2);
                        // The peer has 15 s to confirm with 204.
                        sendMessageDelayed(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT, terminal, 15000L);
                    }
                    return true;
                }
                case 106: {
                    // Reject path, reached for example from 199 or from a failed Wi-Fi open.
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        connectionHost.serverRejectConnection(terminal, 2);
                    }
                    transitionTo(enabledState);
                    return true;
                }
                case 152:
                    return true;
                case 153: {
                    Terminal terminal = (Terminal) message.obj;
                    final IdmService idmService = connectionHost.findClientConnection(terminal);
                    // With no client connection for the terminal, give up and return to
                    // enabledState.
                    if (idmService == null) {
                        transitionTo(enabledState);
                        return true;
                    }
                    connectionHost.setCallback(idmService);
                    // The client has 10 s to confirm with 252.
                    sendMessageDelayed(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT, terminal, 10000L);
                    return true;
                }
                case 199:
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                    // Also cancel pending lock retries (151 and 105), then reject through 106.
                    removeMessages(MSG_CLIENT_START_ADV_CONNECT);
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT);
                    sendMessage(106, currentTerminal);
                    return true;
                case MSG_SERVER_ACCEPT_CONNECT_TIMEOUT: {
                    // The accept was not confirmed within 15 s: drop the advertising link if
                    // unsupported, report failure only for PC-like peers, then wait in
                    // disconnectingState.
                    MirrorLogger.d(TAG, "MSG_SERVER_ACCEPT_CONNECT_TIMEOUT");
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        IdmInfoBase connectionFor = connectionHost.getConnectionFor(terminal);
                        if (connectionFor != null) {
                            connectionHost.disconnectAdvIfUnsupported(terminal, connectionFor);
                            if (terminal.isPcLike()) {
                                connectionHost.getConnectManager().onConnectFailed(connectionFor, terminal);
                            }
                        }
                    }
                    transitionTo(disconnectingState);
                    return true;
                }
                case 252: {
                    // The client confirmed: report connected with flag 6 on the soft-AP path or 2
                    // otherwise.
                    removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                    Terminal terminal = (Terminal) message.obj;
                    if (connectionHost.findClientConnection(terminal) == null) {
                        transitionTo(enabledState);
                        return true;
                    }
                    IdmInfoBase fromMap = connectionHost.getConnectionFromMap(terminal);
                    if (fromMap != null) {
                        connectionHost.getConnectManager().onConnected(fromMap, terminal, enabledState.hasP2pLock() ? 6 : 2);
                    }
                    if (enabledState.hasP2pLock()) {
                        SynergyNetworkHelper.getInstance().onConnectSoftApStatus(true);
                    }
                    currentTerminal = terminal;
                    transitionTo(connectedState);
                    return true;
                }
                case 304:
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                    // This rejects currentTerminal, not the message's object.
                    connectionHost.serverRejectConnection(currentTerminal, 2);
                    transitionTo(enabledState);
                    return true;
                case 203:
                    // A second incoming terminal while one is being confirmed is rejected if it
                    // belongs to no group. The current peer is kept only while it still belongs to
                    // a group, with its advertising connection rejected; otherwise the machine
                    // returns to enabledState.
                    MirrorLogger.w(TAG, "ignore tobeconfrim when ConnectinToBeConfirmedState");
                    if (ConnectionManagerImpl.getInstance().findGroupOf((Terminal) message.obj) == null) {
                        connectionHost.serverRejectConnection((Terminal) message.obj, 2);
                    }
                    if (currentTerminal != null && ConnectionManagerImpl.getInstance().findGroupOf(currentTerminal) != null) {
                        connectionHost.rejectAdvConnection(currentTerminal);
                    } else {
                        transitionTo(enabledState);
                    }
                    return true;
                case 204: {
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                    boolean withP2pLock = message.arg1 == 1;
                    // Flags start at 6 for arg1 == 1 and at 2 otherwise; a trusted terminal adds
                    // bit 1, so 2 becomes 3 and 6 becomes 7.
                    int flags = withP2pLock ? 6 : 2;
                    // Stored before entering connectedState so its 152 handling knows whether this
                    // link used the P2P path.
                    enabledState.p2pLocked = withP2pLock;
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        if (connectionHost.isTrustedDevice(terminal.getId())) {
                            flags |= 1;
                        }
                        IdmInfoBase connectionFor = connectionHost.getConnectionFor(terminal);
                        if (connectionFor != null) {
                            connectionHost.getConnectManager().onConnected(connectionFor, terminal, flags);
                        }
                    }
                    transitionTo(connectedState);
                    return true;
                }
                // Falls through: 256 cancels the client timeout, and the 255 timeout also
                // disconnects the advertising client; both then report failure and disconnection
                // and return to enabledState.
                case MSG_CLIENT_CONNECT_FAIL:
                    removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                    MirrorLogger.w(TAG, "MSG_CLIENT_CONNECT_FAIL");
                case MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT: {
                    Terminal terminal = (Terminal) message.obj;
                    if (message.what == MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT) {
                        MirrorLogger.d(TAG, "MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT");
                        connectionHost.disconnectAdvClient(terminal);
                    }
                    IdmInfoBase fromMap = connectionHost.getConnectionFromMap(terminal);
                    if (fromMap != null) {
                        connectionHost.getConnectManager().onConnectFailed(fromMap, terminal);
                    }
                    connectionHost.getConnectManager().onDisconnected(terminal, 2);
                    transitionTo(enabledState);
                    // Read before the transition applies, so it reflects this attempt's flag.
                    if (enabledState.hasP2pLock()) {
                        SynergyNetworkHelper.getInstance().onConnectSoftApStatus(false);
                    }
                    return true;
                }
                case 301:
                    // A lock release during confirmation waits for the next state.
                    deferMessage(message);
                    return true;
                case 302: {
                    // Disconnected before confirmation: cancel both timeouts, report soft-AP
                    // failure on that path, and report failure only for PC-like peers.
                    removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                    if (enabledState.hasP2pLock()) {
                        SynergyNetworkHelper.getInstance().onConnectSoftApStatus(false);
                    }
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null && terminal.isPcLike()) {
                        IdmInfoBase connectionFor = connectionHost.getConnectionForEndpoint(terminal);
                        if (connectionFor != null) {
                            connectionHost.getConnectManager().onConnectFailed(connectionFor, terminal);
                        }
                    }
                    removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                    transitionTo(enabledState);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Holds an established link; new connect requests first tear it down, then stay deferred until
     * a later transition.
     */
    public class ConnectedState extends State {

        @Override
        public void enter() {
            MirrorLogger.d(TAG, "ConnectedState");
            connectionHost.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "ConnectedState process " + message.what);
            switch (message.what) {
                case 152:
                    // Acts only for a non-P2P link with a known peer; otherwise the request is
                    // consumed silently. A pad drops an Android phone peer as its client, and any
                    // other pair drops the advertising link if unsupported.
                    if (!enabledState.hasP2pLock() && currentTerminal != null) {
                        if (DeviceUtils2.isPad() && currentTerminal != null &&
                                currentTerminal.isAndroidPhone()) {
                            connectionHost.disconnectAdvClient(currentTerminal);
                        } else {
                            IdmInfoBase connectionFor = connectionHost.getConnectionFor(currentTerminal);
                            if (connectionFor != null) {
                                connectionHost.disconnectAdvIfUnsupported(currentTerminal, connectionFor);
                            }
                        }
                        connectionHost.getConnectManager().onDisconnected(currentTerminal, 2);
                        transitionTo(disconnectingState);
                        // Deferred after the transition call, so disconnectingState receives it
                        // and defers it again until enabledState.
                        deferMessage(message);
                    }
                    return true;
                case 301:
                case MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT:
                    if (message.what == MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT) {
                        MirrorLogger.d(TAG, "MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT");
                    }
                    // The disconnect call is skipped while a 302 is deferred; the move to
                    // disconnectingState happens either way.
                    if (!hasDeferredMessages(302)) {
                        Terminal terminal = (Terminal) message.obj;
                        if (terminal != null) {
                            // If the peer is the server of the local terminal, this side
                            // disconnects as client; otherwise it closes the connection as server.
                            if (terminal.isServerOf(Terminal.local())) {
                                connectionHost.disconnectAdvClient(terminal);
                            } else {
                                connectionHost.serverDisconnectConnection(terminal);
                            }
                        }
                    }
                    transitionTo(disconnectingState);
                    return true;
                case 302: {
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        connectionHost.getConnectManager().onDisconnected(terminal, 2);
                    }
                    // A 302 without a terminal still reports the current peer when that peer is
                    // PC-like.
                    if (terminal == null && currentTerminal != null && currentTerminal.isPcLike()) {
                        connectionHost.getConnectManager().onDisconnected(currentTerminal, 2);
                    }
                    transitionTo(enabledState);
                    return true;
                }
                case MSG_SERVER_ACCEPT_CONNECT: {
                    // A repeated accept while connected only re-reports the link with flag 2 and
                    // changes no state.
                    Terminal terminal = (Terminal) message.obj;
                    if (terminal != null) {
                        IdmInfoBase connectionFor = connectionHost.getConnectionForEndpoint(terminal);
                        if (connectionFor != null) {
                            connectionHost.getConnectManager().onConnected(connectionFor, terminal, 2);
                        }
                    }
                    return true;
                }
                case 106: {
                    Terminal terminal = (Terminal) message.obj;
                    // 106 with a null terminal is ignored and the link is kept.
                    if (terminal != null) {
                        IdmInfoBase connectionFor = connectionHost.getConnectionFor(terminal);
                        if (connectionFor != null) {
                            connectionHost.disconnectAdvIfUnsupported(terminal, connectionFor);
                        }
                        transitionTo(disconnectingState);
                    }
                    return true;
                }
                case 101:
                case 102:
                case 103:
                case 104:
                case 203:
                    // Tear down the current link the same way as 152, but without reporting it or
                    // changing state; the request stays deferred until a later transition, for
                    // example 302 moving to enabledState.
                    if (DeviceUtils2.isPad() && currentTerminal != null &&
                            currentTerminal.isAndroidPhone()) {
                        connectionHost.disconnectAdvClient(currentTerminal);
                    } else {
                        IdmInfoBase connectionFor = connectionHost.getConnectionFor(currentTerminal);
                        if (connectionFor != null) {
                            connectionHost.disconnectAdvIfUnsupported(currentTerminal, connectionFor);
                        }
                    }
                    deferMessage(message);
                    return true;
            }
            return false;
        }
    }

    /**
     * Waits at most 3 seconds (303) for the disconnection to finish (302), holding new requests in
     * the meantime.
     */
    public class DisconnectingState extends State {

        @Override
        public void enter() {
            MirrorLogger.d(TAG, "DisconnectingState");
            // Only 302 removes this timer; when 303 itself fires, it has already been consumed.
            sendMessageDelayed(303, 3000L);
            connectionHost.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.d(TAG, "DisconnectingState process " + message.what);
            switch (message.what) {
                case 101:
                case 102:
                case 103:
                case 104:
                case MSG_CLIENT_START_ADV_CONNECT:
                case 152:
                case 203:
                    // New requests wait here and are re-queued on the move to enabledState.
                    deferMessage(message);
                    return true;
                case 302:
                    removeMessages(303);
                    transitionTo(enabledState);
                    return true;
                case 303:
                    MirrorLogger.d(TAG, "disconnecting timeout");
                    // The timeout ends the wait even without a 302, so a link that never reports
                    // its end cannot block new requests.
                    transitionTo(enabledState);
                    return true;
            }
            return false;
        }
    }

}
