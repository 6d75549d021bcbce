/*
 * Runs one client connection on the main looper through idle, connecting and connected states.
 * Idle takes a service from message 101 or 102, records it as currentTarget and asks IdmManager to
 * connect. Connecting waits up to 10 s for one of two outcomes. On 201 it joins the group and
 * becomes connected. On 202 or the 203 timeout it ends the invitation and may ask the client
 * machine for a delayed rediscovery. Connected handles disconnect requests and results and returns
 * to idle. Each step updates the invitation records in NfcConnectManager.
 */
package privotor;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.NetworkUtils;

import android.os.Looper;
import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.NfcConnectManager;

import idm.AbstractIdmService;
import idm.AccountGroupInfo;
import idm.IdmManager;
import idm.RecentRequestGuard;

import java.net.InetAddress;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives the connection to a single service through the enabled (idle),
 * connecting and connected states.
 */
public class SingleConnectStateMachine extends StateMachine {
    public final SingleEnabledState idleState;
    public final SingleConnectingState connectingState;
    public final SingleConnectedState connectedState;
    public final IdmManager context;

    /**
     * Set only by idle when a connect starts and never cleared, so after a return to idle it still
     * names the last target.
     */
    public AbstractIdmService.IdmClientService currentTarget;

    /**
     * ClientConnectStateMachine's EnabledState creates and starts this machine. The states have no
     * parent, so unhandled messages are simply dropped.
     */
    public SingleConnectStateMachine(IdmManager context) {
        super("SingleBasicConnectStateMachine", Looper.getMainLooper());
        this.idleState = new SingleEnabledState();
        this.connectingState = new SingleConnectingState();
        this.connectedState = new SingleConnectedState();
        this.context = context;
        addState(idleState);
        addState(connectingState);
        addState(connectedState);

        setInitialState(idleState);
    }

    public AbstractIdmService.IdmClientService getTarget() {
        return currentTarget;
    }

    public SingleEnabledState getIdleState() {
        return idleState;
    }

    public class SingleEnabledState extends State {

        @Override
        public void enter() {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "EnabledState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "EnabledState process " + msg.what);
            AbstractIdmService.IdmClientService inviteService;
            switch (msg.what) {
                case 201:
                    // deferMessage re-queues 201 after the transition, so connecting handles it.
                    // Connecting joins the group if currentTarget is set and otherwise swallows
                    // the message. The 10 s timeout is already armed by the time the message is
                    // handled.
                    deferMessage(msg);
                    transitionTo(connectingState);
                    return true;

                case 102: {
                    String msgstr = "Invitation start CONNECT";
                    inviteService = (AbstractIdmService.IdmClientService) msg.obj;
                    String hash = inviteService.getServiceId();
                    // Marks the invitation accepted before falling through into the same connect
                    // path as 101.
                    NfcConnectManager.getInstance().onClientInvitationAccepted(hash);
                    MirrorLogger.debug3("NfcConnectManager", msgstr);
                }
                // falls through to connect
                case 101:
                    inviteService = (AbstractIdmService.IdmClientService) msg.obj;
                    // a car must be reached through its hotspot network
                    if (DeviceUtils2.isPad() && inviteService.getEndpoint().getDeviceType() == 5) {
                        // The endpoint IP must equal the host address of the car network's default
                        // gateway. A missing gateway or any mismatch consumes the message, and the
                        // machine stays idle without connecting.
                        String targetAddress = inviteService.getEndpoint().getIp();
                        InetAddress addr = NetworkUtils.getDefaultGateway(context.getCarNetworkValue());
                        if (addr == null || !Objects.equals(targetAddress, addr.getHostAddress())) {
                            MirrorLogger.warn3("SingleBasicConnectStateMachine", "found a car but not in car's hotspot network!");
                            return true;
                        }
                    }
                    // transitionTo only takes effect after this method returns, so connecting
                    // still sees currentTarget set below. The last argument is false only for car
                    // endpoints.
                    transitionTo(connectingState);
                    currentTarget = inviteService;
                    context.clientConnectBasicService(inviteService, true, currentTarget.getEndpoint().getDeviceType() != 5);
                    return true;
                default:
                    return false;
            }
        }
    }

    public class SingleConnectingState extends State {
        /**
         * Raw map from service id to try count. It lives on the state object, so counts survive
         * leaving and re-entering connecting until cleared, and each clear drops every target's
         * count. ConcurrentHashMap rejects null keys, so service ids must be non-null.
         */
        public final Map pendingTries = new ConcurrentHashMap();

        @Override
        public void enter() {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "ClientConnectingState");
            // connecting timeout
            sendMessageDelayed(203, 10000L);
            context.checkAndStartMonitor();
        }

        @Override
        public void exit() {
            // Removes the timeout so that one left over from an earlier connect cannot end a later
            // one.
            removeMessages(203);
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "ClientConnectingState process " + msg.what);
            String targetId;
            switch (msg.what) {
                case 2:
                    // Goes idle without disconnecting or ending the invitation.
                    transitionTo(idleState);
                    return true;

                case 102: {
                    MirrorLogger.error3("NfcConnectManager", "Invitation in connecting");
                    AbstractIdmService.IdmClientService newService = (AbstractIdmService.IdmClientService) msg.obj;
                    AbstractIdmService.IdmClientService currentService = currentTarget;
                    if (newService != null && currentService != null) {
                        if (newService.getServiceId().equals(currentService.getServiceId())) {
                            MirrorLogger.error3("NfcConnectManager", "do nothing, use old one");
                        } else {
                            MirrorLogger.error3("NfcConnectManager", "disconnect old one");
                            // disconnect old one, connect new one
                            NfcConnectManager.getInstance().onClientInvitationAccepted(newService.getServiceId());
                            RecentRequestGuard.sendThrottled(context, currentService);
                            transitionTo(idleState);
                            // After the transition, this delayed 102 reaches the idle state 1 s
                            // later and starts a new connect to the new service.
                            sendMessageDelayed(102, newService, 1000L);
                        }
                    } else {
                        MirrorLogger.error3("NfcConnectManager", "inviteService null:" + (newService == null) + ",currentService null:" + (currentService == null));
                    }
                }
                return true;

                case 202:
                case 203: {
                    if (currentTarget == null) {
                        return true;
                    }
                    targetId = currentTarget.getServiceId();
                    // Seeds the count at 1 only on the first failure for this target.
                    if (!pendingTries.containsKey(targetId)) {
                        pendingTries.put(targetId, 1);
                    }
                    // Read before onClientInvitationEnd, so it shows whether this target held an
                    // accepted invitation.
                    boolean hadInvitation = NfcConnectManager.getInstance().isAcceptedClient(targetId);
                    NfcConnectManager.getInstance().onClientInvitationEnd(targetId, false);
                    transitionTo(idleState);

                    if (!hadInvitation && NfcConnectManager.getInstance().hasNoAcceptedClient()) {
                        // retry discovery with a growing delay until the try count exceeds 2
                        Integer tries = (Integer) pendingTries.get(targetId);
                        // Trace: the first failure stores 1, retries after 10000 ms and stores 2.
                        // The second retries after 20000 ms and stores 3. The third finds 3 > 2,
                        // clears the map and stops retrying.
                        if (tries == null || tries > 2) {
                            MirrorLogger.debug3("SingleBasicConnectStateMachine", "try times achieve: " + tries);
                            if (tries != null) {
                                pendingTries.clear();
                            }
                            return true;
                        }

                        context.getClientStateMachine().requestStartDiscovery("ClientConnectingState " + msg.what + " ", tries * 10000L);
                        pendingTries.put(targetId, tries + 1);
                    } else {
                        // An invitation was involved or another client is accepted, so all counts
                        // reset and no rediscovery is requested.
                        pendingTries.clear();
                        MirrorLogger.debug3("SingleBasicConnectStateMachine", "client Invitation State");
                    }
                }
                return true;

                case 201: {
                    if (currentTarget == null) {
                        return true;
                    }
                    targetId = currentTarget.getServiceId();
                    // Success resets every retry count and ends the invitation as succeeded.
                    pendingTries.clear();
                    NfcConnectManager.getInstance().onClientInvitationEnd(targetId, true);
                    AccountGroupInfo group = AccountGroupInfo.create((Terminal) msg.obj);
                    Terminal device = group.getDevice();
                    if (device != null && device.isPadCar()) {
                        // For a pad car, the group address is replaced by the local IP derived
                        // from the car's remote address.
                        group.setAddress(NetworkUtils.getLocalIpFromRemoteIp(device.getAddress()));
                    }


                    // Only 201 with a non-null currentTarget reaches connected, so currentTarget
                    // is never null in that state.
                    ConnectionHelper.getInstance().joinGroup(group);
                    transitionTo(connectedState);
                }
                return true;
                default:
                    break;
            }
            return false;
        }
    }

    public class SingleConnectedState extends State {

        @Override
        public void enter() {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "ClientConnectedState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3("SingleBasicConnectStateMachine", "ClientConnectedState process " + msg.what);
            AbstractIdmService.IdmClientService inviteService;
            String hash;
            switch (msg.what) {
                case 2:
                    // Goes idle without asking IdmManager to disconnect.
                    transitionTo(idleState);
                    return true;

                case 301:
                    transitionTo(idleState);
                    // Disconnects the recorded target, which is non-null in this state.
                    context.clientDisconnectBasic(currentTarget);
                    return true;

                case 303: // MSG_DISCONNECT_SUCCESS
                    MirrorLogger.info3("SingleBasicConnectStateMachine",
                            "CliBasicConnStateMachine.MSG_DISCONNECT_SUCCESS");

                    transitionTo(idleState);
                    Object obj = msg.obj;
                    // A non-Terminal obj skips the disconnect callbacks, but the invitation and
                    // rediscovery handling below still runs.
                    if (obj instanceof Terminal) {
                        Terminal terminal = (Terminal) obj;
                        context.getConnectManager().onDisconnected(terminal, 1);
                        if (terminal.hasSecondaryFlag()) {
                            context.disconnectAdvConnectionImpl(terminal, true);
                        }
                    }
                    hash = currentTarget.getServiceId();
                    boolean hadInvitation = NfcConnectManager.getInstance().isAcceptedClient(hash);
                    NfcConnectManager.getInstance().onClientInvitationEnd(hash, false);
                    // Rediscovery after 5 s is requested only when this target held no accepted
                    // invitation and no accepted client remains.
                    if (!hadInvitation && NfcConnectManager.getInstance().hasNoAcceptedClient()) {
                        context.getClientStateMachine().requestStartDiscovery("ClientConnectedState ", 5000L);
                    }
                    return true;
                case 102:
                    String msgstr = "Invitation in connected";
                    inviteService = (AbstractIdmService.IdmClientService) msg.obj;
                    hash = inviteService.getServiceId();
                    NfcConnectManager.getInstance().onClientInvitationAccepted(hash);
                    // resend after a delay so the old group can exit first
                    if (NfcConnectManager.getInstance().exitClientGroups()) {
                        MirrorLogger.error3("NfcConnectManager", "Invitation delay 1s for exit old");
                        sendMessageDelayed(102, msg.obj, 1000L);
                    } else {
                        // When no group was exited, the invitation stays marked accepted and no
                        // connect follows from here.
                        MirrorLogger.error3("NfcConnectManager", msgstr + " but no group");
                    }
                    return true;
                default:
                    break;
            }
            // Other messages, including 101 and 201, go unhandled while connected.
            return false;
        }
    }
}
