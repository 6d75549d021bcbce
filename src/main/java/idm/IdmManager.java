/*
 * Binds the IDM connection service in two roles, a discovering client and an advertising server,
 * and turns their callbacks into numbered messages for four state machines. Requests from
 * ConnectionManagerImpl arrive through the connect, accept, reject and disconnect methods and
 * leave the same way, as machine messages. The machines report their results back through
 * ConnectManager to the callback. connectedTerminalIds, softApState and pendingConnect are shared
 * between the callbacks, the machines and these requests. Losing either IDM side nulls that side
 * and sends message 2 to every machine until checkAndStartMonitor binds it again.
 */
package idm;

import android.content.Context;
import android.net.Network;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Handler;
import android.os.Looper;

import app.idm.client.IdmClient;
import app.idm.client.IdmServer;
import app.idm.client.IdmService;
import app.idm.client.ServiceListener;
import app.idm.code.AdvertisingStatus;
import app.idm.code.ConnectCode;
import app.idm.code.ConnectStatus;
import app.idm.param.ConnParam;
import app.idm.param.Endpoint;
import app.task.RecvTask;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.connection.TrustedTerminalManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import privotor.ClientConnectStateMachine;
import privotor.PadConnStateMachine;
import privotor.PcConnStateMachine;
import privotor.PrivoTorStateMachine;

/**
 * Owns the IDM client and server of the connection service, the basic-link state machines (client,
 * PC server, pad server) and the advanced-link machine, and reports link changes to the
 * DeviceStateCallback (ConnectionManagerImpl).
 * Basic level is 1, advanced 2 (6 in advanced mode 2).
 */
public class IdmManager {
    public static final String TAG = "IDMManager";
    public static final String CLIENT_ID = "YOUR_IDM_CLIENT_ID";
    public static final String SERVICE_TYPE = "urn:aiot-spec-v3:service:multi-screen-collaboration:00000001:1";
    /**
     * Comm type bit passed when the advanced link should run over the peer's soft AP; see
     * clientConnectSoftApAdvService.
     */
    public static final int CONNECT_TYPE_WLAN_SOFTAP = 1 << 9;

    /**
     * Static, so every instance shares it. onConnectStatus adds an id on a basic connect and
     * ConnectManager.onConnected adds one at any level; basic disconnects and removeTerminal take
     * ids away.
     */
    public static final Set<String> connectedTerminalIds = ConcurrentHashMap.newKeySet();

    public final Context context;
    public final DeviceStateCallback callback;
    public final ConnectManager connectManager = new ConnectManager();
    /**
     * Main-thread handler on which lost IDM sides are bound again.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * clientStateMachine takes the client-side basic link events, pcStateMachine and
     * padStateMachine take the server-side ones chosen by sendToServerMachine, and
     * privoTorStateMachine takes the advanced link.
     */
    public final ClientConnectStateMachine clientStateMachine;
    public final PcConnStateMachine pcStateMachine;
    public final PadConnStateMachine padStateMachine;
    public final PrivoTorStateMachine privoTorStateMachine;
    public final EndpointFoundReceiver endpointFoundReceiver;

    /**
     * Each is null before binding and after onProcessLost for that side; checkAndInitIdm creates a
     * new one only while it is null.
     */
    public IdmClient idmClient;
    public IdmServer idmServer;
    public IdmServerService.Impl serverService;
    public AbstractIdmService.IdmClientService clientService;

    /**
     * The last PC group passed to connect; getConnectionFor falls back to it for any terminal
     * without an account group.
     */
    public IdmPcGroupInfo pendingConnect;
    public final Map<String, AccountGroupInfo> accountGroups = new ConcurrentHashMap<>();
    /**
     * Entries are put under the endpoint's id hash and looked up by terminal id.
     */
    public final Map<String, AbstractIdmService.IdmClientService> clientServices = new ConcurrentHashMap<>();
    public final Set<String> blockedClients = ConcurrentHashMap.newKeySet();

    /**
     * Written from IDM callbacks and from machine calls; onClientServiceFound takes services only
     * while it is true.
     */
    public volatile boolean discovering;
    public volatile boolean advConforming;
    public boolean handOffEnabled = true;
    public boolean screenOff;
    public int advMode = 1;
    /**
     * 0 means no soft-AP link, 1 a soft-AP connect requested by connectSoftAp, and 2 that link
     * connected; ConnectManager moves it forward, and disconnects bring it back to 0.
     */
    public int softApState = 0;
    public long lastConnTime;
    public String targetIdHash;
    public String targetName;
    public String targetDeviceId;
    public WifiP2pGroup p2pGroup;
    public Network carNetwork;

    public IdmManager(Context context, DeviceStateCallback callback) {
        this.context = context;
        this.callback = callback;
        // The machines are started before checkAndInitIdm binds the service, so the open
        // callbacks' message 1 reaches running machines.
        clientStateMachine = new ClientConnectStateMachine(this);
        clientStateMachine.start();
        pcStateMachine = new PcConnStateMachine(this);
        pcStateMachine.start();
        padStateMachine = new PadConnStateMachine(this);
        padStateMachine.start();
        privoTorStateMachine = new PrivoTorStateMachine(this);
        privoTorStateMachine.start();
        endpointFoundReceiver = new EndpointFoundReceiver(this);
        endpointFoundReceiver.register();
        checkAndInitIdm();
        // The NFC path gets this manager only after binding has been requested for both sides.
        NfcConnectManager.getInstance().setIdmService(this);
    }

    public static boolean isAnyTerminalConnected() {
        return !connectedTerminalIds.isEmpty();
    }

    // ---- start of the IDM client and server ----

    /**
     * Binds the connection service for both roles once; the machines are told when each side is
     * up (message 1) or down (message 2).
     */
    public boolean checkAndInitIdm() {
        // serverService is built fresh for each new server, and registerIdmServer later advertises
        // it.
        if (idmServer == null) {
            serverService = new IdmServerService.Impl(this);
            idmServer = new IdmServer(context, CLIENT_ID, new ServiceListener() {
                @Override
                public void onOpen() {
                    MirrorLogger.debug3(TAG, "IDMServer onOpen");
                    registerIdmServer();
                    pcStateMachine.sendMessage(1);
                    padStateMachine.sendMessage(1);
                    privoTorStateMachine.sendMessage(1);
                }

                @Override
                public void onClose() {
                    onProcessLost("IDMServer");
                }

                @Override
                public void onMessage(ConnectCode event) {
                    // Any error code from the server connection is handled as a lost process.
                    MirrorLogger.warn3(TAG, "IDMServer " + event);
                    onProcessLost("IDMServer");
                }
            });
            idmServer.bindService();
        }
        if (idmClient == null) {
            idmClient = new IdmClient(context, CLIENT_ID, (client, proto) -> {
                // Only services of this type are wrapped as IdmClientService; any other type gives
                // null.
                if (proto != null && SERVICE_TYPE.equals(proto.getType())) {
                    return new AbstractIdmService.IdmClientService(client, proto);
                }
                return null;
            }, new ServiceListener() {
                @Override
                public void onOpen() {
                    MirrorLogger.debug3(TAG, "IDMClient onOpen");
                    // A new client session starts without discovery until clientStartDiscovery is
                    // called.
                    discovering = false;
                    // clientCallback is a field with an initializer, so it is already set when the
                    // constructor binds the client.
                    idmClient.registerClient(clientCallback, null);
                    clientStateMachine.sendMessage(1);
                    privoTorStateMachine.sendMessage(1);
                }

                @Override
                public void onClose() {
                    onProcessLost("IDMClient");
                }

                @Override
                public void onMessage(ConnectCode event) {
                    MirrorLogger.warn3(TAG, "IDMClient " + event);
                    onProcessLost("IDMClient");
                }
            });
            idmClient.bindService();
        }
        // Returns true whether or not a side was bound here.
        return true;
    }

    /**
     * Any name other than IDMServer clears the client. The group list is cleared and every machine
     * gets message 2, and rebinding waits for checkAndStartMonitor or another checkAndInitIdm.
     */
    public void onProcessLost(String who) {
        MirrorLogger.warn3(TAG, who + " process lost");
        if ("IDMServer".equals(who)) {
            idmServer = null;
        } else {
            idmClient = null;
        }
        clientStateMachine.sendMessage(2);
        pcStateMachine.sendMessage(2);
        padStateMachine.sendMessage(2);
        privoTorStateMachine.sendMessage(2);
        ConnectionManagerImpl.getInstance().clearGroups();
    }

    public void registerIdmServer() {
        Mirror.execute("registerIDMServer", () -> {
            // The id is registered before the service, whose app data is the byte from
            // buildAdvData.
            idmServer.registerIdm();
            IdmServer.RsParamBuilder param = new IdmServer.RsParamBuilder(serverService);
            param.setAppData(buildAdvData());
            idmServer.registerService(param);
        });
    }

    /** Private data byte: version 4 in the low bits, the handoff switch in bit 3. */
    public byte[] buildAdvData() {
        // With handoff on: (1 << 3) + 4 = 12; with it off: 4. onClientServiceFound reads the low
        // three bits back as the version and bit 3 as the handoff flag.
        return new byte[]{(byte) (((handOffEnabled ? 1 : 0) << 3) + 4)};
    }

    /** Called by the machines on entering a state: the IDM sides are bound again if lost. */
    public void checkAndStartMonitor() {
        if (idmServer == null || idmClient == null) {
            // Posted rather than called, so binding runs on the main thread after the machine's
            // state change.
            handler.post(this::checkAndInitIdm);
        }
    }

    public void resetIdm() {
        MirrorLogger.debug3(TAG, "resetIdm");
        clientStateMachine.requestStartDiscovery("resetIdm", 0L);
    }

    public void loadLocalInfo() {
        // The server's id hash wins over the client's. The bytes become a String in the default
        // charset and serve as both the mirror id and the id; with neither side bound, nothing
        // changes.
        byte[] id = idmServer != null ? idmServer.getIdHash() : null;
        if (id == null && idmClient != null) {
            id = idmClient.getIdHash();
        }
        if (id != null) {
            ConnectionManagerImpl.getInstance().getLocalTerminal().setMirrorId(new String(id));
            ConnectionManagerImpl.getInstance().getLocalTerminal().setId(new String(id));
        }
    }

    // ---- group connect requests from ConnectionManagerImpl ----

    /**
     * A PC group starts the advanced machine by its pair type (1 scan, 2 secondary; 101-104 are the
     * V1/V2 forms); an account group is already linked at level 1.
     */
    public void connect(IdmInfoBase info) {
        MirrorLogger.debug3(TAG, "connect " + info);
        // Example: a type 2 IdmExtendedGroupInfo sends 104, and a plain type 1 group sends 101.
        // Another type whose data is a Terminal is reported connected at once at level 1; any
        // other is only marked enabled.
        if (info instanceof IdmPcGroupInfo) {
            pendingConnect = (IdmPcGroupInfo) info;
            pendingConnect.setEnabled(true);
            boolean extended = info instanceof IdmExtendedGroupInfo;
            int type = pendingConnect.getType();
            if (type == 1) {
                privoTorStateMachine.sendMessage(extended ? 102 : 101, info);
            } else if (type == 2) {
                privoTorStateMachine.sendMessage(extended ? 104 : 103, info);
            } else if (pendingConnect.getData() instanceof Terminal) {
                connectManager.onConnected(info, (Terminal) pendingConnect.getData(), 1);
            }
        } else if (info instanceof AccountGroupInfo) {
            Terminal terminal = ((AccountGroupInfo) info).getDevice();
            // The group is stored before the connect is reported, so getConnectionFor finds it
            // from within the callback; message 4 then goes to the peer's server machine.
            accountGroups.put(terminal.getId(), (AccountGroupInfo) info);
            connectManager.onConnected(info, terminal, 1);
            sendToServerMachine(4, terminal);
        }
    }

    public void sendToServerMachine(int what, Terminal terminal) {
        // The PC-like check comes first; a terminal that is neither PC-like nor a pad is only
        // logged.
        if (terminal.isPcLike()) {
            pcStateMachine.sendMessage(what, terminal);
        } else if (terminal.isAndroidPad()) {
            padStateMachine.sendMessage(what, terminal);
        } else {
            MirrorLogger.warn3(TAG, "unknown terminal type for server machine " + terminal.getId());
        }
    }

    public void acceptBasicConnection(Terminal terminal) {
        // Message 6 accepts and message 7 rejects the basic link in the peer's server machine.
        sendToServerMachine(6, terminal);
    }

    public void rejectBasicConnection(Terminal terminal) {
        sendToServerMachine(7, terminal);
    }

    public void acceptAdvConnection(Terminal terminal) {
        // 105 and 106 are the PrivoTor machine's accept and reject of the advanced link.
        privoTorStateMachine.sendMessage(105, terminal);
    }

    public void rejectAdvConnection(Terminal terminal) {
        privoTorStateMachine.sendMessage(106, terminal);
    }

    public void startAdv(Terminal terminal) {
        // Sessions are set up before the machine is asked, with message 151, to start the advanced
        // link.
        ConnectionManagerImpl.getInstance().initSessions(false);
        privoTorStateMachine.sendMessage(151, terminal);
    }

    public void stopAdv(Terminal terminal) {
        disconnectAdvConnection(terminal);
    }

    public void connectSoftAp(Terminal terminal) {
        // State 1 is set before the request, so that ConnectManager can mark the link connected
        // (2) or failed (0).
        softApState = 1;
        privoTorStateMachine.sendMessage(152, terminal);
    }

    public int getSoftApState() {
        return softApState;
    }

    public void cancelAdvConnection() {
        privoTorStateMachine.sendMessage(304);
    }

    public void disconnectAdvConnection(Terminal terminal) {
        disconnectAdvConnectionImpl(terminal, false);
    }

    /** A non-forced disconnect keeps a connected soft-AP link; a forced one ends it. */
    public void disconnectAdvConnectionImpl(Terminal terminal, boolean force) {
        // Example: with softApState 2 and force false, the method returns here and the link is
        // kept; force true sets the state to 0 and disconnects. State 1 is left as it is either
        // way.
        if (!force && softApState == 2) {
            MirrorLogger.debug3(TAG, "ignore disconnectAdvConnection because of softap");
            return;
        }
        softApState = softApState == 2 ? 0 : softApState;
        // The callback hears of the loss before the machine gets message 301.
        callback.onIdmTerminalDisconnected(terminal, 2);
        privoTorStateMachine.sendMessage(301, terminal);
    }

    public void disconnectAdvByIdHash(String idHash) {
        // Unlike disconnectAdvConnectionImpl, this leaves softApState alone and sends 302.
        Terminal terminal = Terminal.forId(idHash);
        callback.onIdmTerminalDisconnected(terminal, 2);
        privoTorStateMachine.sendMessage(302, terminal);
    }

    /** Phones leave through the client machine, others through their server machine. */
    public void disconnectBasicConnection(Terminal terminal) {
        callback.onIdmTerminalDisconnected(terminal, 1);
        // The callback is told before the machine.
        if (terminal.isAndroidPhone()) {
            clientStateMachine.sendMessage(301, terminal);
        } else {
            sendToServerMachine(20, terminal);
        }
    }

    /** Only the API call, without callback or machine update. */
    public void disconnectBasicOnly(Terminal terminal, boolean isServer) {
        if (isServer) {
            // Needs a bound server; on the client side, a terminal without a stored service is
            // skipped.
            serverDisconnectBasic(terminal);
        } else {
            clientDisconnectBasic(clientServices.get(terminal.getId()));
        }
    }

    public void disconnect(Terminal terminal, boolean force) {
        // The advanced link goes first, and the basic disconnect follows even when a kept soft-AP
        // link stops the advanced one.
        if (terminal.hasSecondaryFlag()) {
            disconnectAdvConnectionImpl(terminal, force);
        }
        disconnectBasicConnection(terminal);
    }

    public void closeTerminal(Terminal terminal, boolean force) {
        disconnect(terminal, force);
    }

    /**
     * Drops the terminal from these three collections only; the machines get no message.
     */
    public void removeTerminal(Terminal terminal) {
        connectedTerminalIds.remove(terminal.getId());
        accountGroups.remove(terminal.getId());
        clientServices.remove(terminal.getId());
    }

    public void updateAdvVersion(Terminal terminal) {
        // An account group comes before pendingConnect in getConnectionFor, so a terminal that has
        // one leaves pendingConnect unchanged.
        IdmInfoBase info = getConnectionFor(terminal);
        if (info instanceof IdmPcGroupInfo) {
            pendingConnect = (IdmPcGroupInfo) info;
        }
    }

    public int getAdvMode() {
        return advMode;
    }

    public void updateAdvModeScreenOff(boolean screenOff) {
        // Only stored here; advMode does not change.
        this.screenOff = screenOff;
    }

    public WifiP2pGroup getP2pGroup() {
        return p2pGroup;
    }

    public void setHandOffEnabled(boolean enabled) {
        handOffEnabled = enabled;
        // Re-registering advertises the new handoff bit at once; without a bound server, the new
        // bit goes out with the next onOpen.
        if (idmServer != null && serverService != null) {
            registerIdmServer();
        }
    }

    public void startHandOff() {
        clientStateMachine.requestStartDiscovery("startHandOff", 0L);
    }

    public void stopHandOff() {
        clientStateMachine.sendMessage(12);
    }

    /**
     * An account change restarts discovery and sends message 11 to the PC machine; a removal only
     * sends 12 to the client machine.
     */
    public void onAccountChanged() {
        clientStateMachine.requestStartDiscovery("onAccountChanged", 0L);
        pcStateMachine.sendMessage(11);
    }

    public void onAccountRemoved() {
        clientStateMachine.sendMessage(12);
    }

    /** A wake-up of the connection service starts discovery while the connectivity service is on. */
    public void onWakeUpEvent(boolean connectivityEnabled) {
        MirrorLogger.debug3(TAG, "onWakeUpEvent " + connectivityEnabled);
        // With connectivity off, the wake-up is only logged.
        if (connectivityEnabled) {
            checkAndInitIdm();
            clientStateMachine.requestStartDiscovery("onWakeUpEvent", 0L);
        }
    }

    // ---- server side, called by IdmServerService.Impl ----

    public Terminal getAdvCurrentConnection() {
        return privoTorStateMachine.getCurrentTerminal();
    }

    public void setAdvConforming(boolean conforming) {
        advConforming = conforming;
    }

    /** Same-account peers, and PCs that already hold an advanced link, are accepted at once. */
    public void onBasicConnStateToBeConfirmed(Terminal terminal, ResultCode result, boolean softAp) {
        // Example: a PC with the secondary flag gets message 3 even on a failed result. A failed
        // PC without the flag gets 5, with arg1 1 for soft AP and 0 otherwise, and a failed pad
        // gets 5.
        boolean hasPcGroup = terminal.isPcLike() && terminal.hasSecondaryFlag();
        if (hasPcGroup || result.isSuccess()) {
            sendToServerMachine(3, terminal);
        } else if (terminal.isPcLike()) {
            pcStateMachine.sendMessage(5, softAp ? 1 : 0, 0, terminal);
        } else {
            sendToServerMachine(5, terminal);
        }
    }

    /** The responder side is the server of the advanced link (203/204), else the client (251/252). */
    public void sendAdvStateMessage(Terminal terminal, boolean master) {
        privoTorStateMachine.sendMessage(master ? 203 : 251, terminal);
    }

    public void sendAdvConnectMessage(Terminal terminal, boolean master) {
        // Only the connect message stamps lastConnTime; the state message does not.
        lastConnTime = System.currentTimeMillis();
        privoTorStateMachine.sendMessage(master ? 204 : 252, terminal);
    }

    public void addBlockedClient(String idHash) {
        blockedClients.add(idHash);
    }

    public void removeBlockedClient(String idHash) {
        blockedClients.remove(idHash);
    }

    public void onAdvertisingResult(AdvertisingStatus status) {
        MirrorLogger.debug3(TAG, "onAdvertisingResult " + status);
    }

    public void serverAcceptConnection(Terminal terminal, int connLevel) {
        // These server calls need idmServer and serverService bound, and they address the peer by
        // the client id that IdmManagerHelper derives from the terminal.
        idmServer.acceptConnection(serverService.getServiceId(), IdmManagerHelper.getTerminalClientId(terminal), connLevel);
    }

    public void serverRejectConnection(Terminal terminal, int connLevel) {
        idmServer.rejectConnection(serverService.getServiceId(), IdmManagerHelper.getTerminalClientId(terminal), connLevel);
    }

    public void serverDisconnectBasic(Terminal terminal) {
        idmServer.disconnectClient(serverService.getServiceId(), IdmManagerHelper.getTerminalClientId(terminal), 1);
    }

    public void serverDisconnectConnection(Terminal terminal) {
        idmServer.disconnectClient(serverService.getServiceId(), IdmManagerHelper.getTerminalClientId(terminal), 2);
    }

    public void serverStartScanConnect(String qrCode) {
        idmServer.createConnectionByQrCode(qrCode, null);
    }

    public void serverStartScanConnectV2(String qrCode) {
        // The QR-code form makes the same call as serverStartScanConnect.
        idmServer.createConnectionByQrCode(qrCode, null);
    }

    public void serverStartSecondaryConnect(ConnParam connParam) {
        idmServer.createConnection(connParam, null);
    }

    public void acceptInvitation(String mac, String inviteData) {
        // Only the invite data and the server's service id are passed on.
        idmServer.acceptInvitation(serverService.getServiceId(), inviteData);
    }

    public void reAcceptInvitation(String mac, String inviteData) {
        acceptInvitation(mac, inviteData);
    }

    /** A terminal counts as linked at the basic level once its connect was reported. */
    public boolean isBasicConnected(Terminal terminal) {
        // A null terminal gives false.
        return terminal != null && connectedTerminalIds.contains(terminal.getId());
    }

    public long getLastConnTime() {
        return lastConnTime;
    }

    /** Sends app data to a terminal: pads and PCs through the server service, phones through the client one. */
    public PendingResult sendRmiData(int type, byte[] data, Terminal terminal) {
        // PCs and pads are addressed by client id through serverService, while phones need a
        // service stored in clientServices. Null is returned when the needed service is missing.
        if (terminal.isPcLike() || terminal.isAndroidPad()) {
            return serverService == null ? null
                    : serverService.notifySendData(type, data, IdmManagerHelper.getTerminalClientId(terminal));
        }
        AbstractIdmService.IdmClientService service = clientServices.get(terminal.getId());
        return service == null ? null : service.sendDataToServer(type, data);
    }

    // ---- client side, called by the client machines ----

    public final IdmClient.ClientCallback clientCallback = new IdmClient.ClientCallback() {
        @Override
        public void onServiceFound(IdmService service) {
            // Found and updated services take the same path, so an update can start a handoff too.
            onClientServiceFound(service);
        }

        @Override
        public void onServiceUpdated(IdmService service) {
            onClientServiceFound(service);
        }

        @Override
        public void onInvitationAccepted(IdmService service) {
            // Ignored while handoff is off; otherwise discovery stops before the client machine
            // gets message 102.
            if (service instanceof AbstractIdmService.IdmClientService && handOffEnabled) {
                clientStopDiscovery();
                clientStateMachine.sendMessage(102, service);
            }
        }

        /** Basic level goes to the client machine (201/202/303), advanced to PrivoTor (251/252/302/256). */
        @Override
        public boolean onConnectStatus(int status, String serviceId, Endpoint endpoint, ConnParam param) {
            // Every path returns true, including this one for reports without an endpoint or
            // connection parameters.
            if (endpoint == null || param == null) {
                return true;
            }
            Terminal terminal = IdmManagerHelper.createTerminalInfo(endpoint, serviceId);
            ConnectStatus connectStatus = ConnectStatus.fromCode(status);
            // Level 1 is basic; any other level is treated as advanced.
            boolean basic = param.getConnLevel() == 1;
            if (connectStatus == ConnectStatus.CONN_STAT_CONNECTED) {
                // The address is updated and lastConnTime is stamped before either machine hears
                // of the connect.
                IdmManagerHelper.updateTerminalAddress(terminal, endpoint, param, true);
                lastConnTime = System.currentTimeMillis();
                if (basic) {
                    connectedTerminalIds.add(terminal.getId());
                    clientStateMachine.sendMessage(201, terminal);
                } else {
                    privoTorStateMachine.sendMessage(252, terminal);
                }
            } else if (connectStatus == ConnectStatus.CONN_STAT_TO_BE_CONFIRM) {
                // A link to be confirmed always goes to the PrivoTor machine as 251, whatever its
                // level.
                privoTorStateMachine.sendMessage(251, terminal);
            } else if (connectStatus == ConnectStatus.CONN_STAT_DISCONNECT) {
                if (basic) {
                    connectedTerminalIds.remove(terminal.getId());
                    clientStateMachine.sendMessage(303, terminal);
                } else {
                    privoTorStateMachine.sendMessage(302, terminal);
                }
            } else if (status < 0) {
                if (basic) {
                    clientStateMachine.sendMessage(202, terminal);
                } else {
                    privoTorStateMachine.sendMessage(256, terminal);
                }
            }
            return true;
        }
    };

    /**
     * Only while discovering: a verified service whose private data carries version 3 or newer and
     * the handoff bit is handed to the client machine, and discovery stops.
     */
    public void onClientServiceFound(IdmService service) {
        if (!discovering || !(service instanceof AbstractIdmService.IdmClientService)) {
            return;
        }
        Endpoint endpoint = service.getEndpoint();
        byte[] appData = service.getAppData();
        if (endpoint == null || appData == null || appData.length == 0) {
            return;
        }
        // Example: byte 12 gives version 12 & 7 = 4 and handoff bit 12 & 8 = 8, so the service is
        // taken; byte 4 has no handoff bit and is ignored.
        int version = appData[0] & 7;
        boolean handoff = (appData[0] & 8) != 0;
        // With no target id hash set, any qualifying endpoint is taken; with one set, only that
        // endpoint is.
        if (version >= 3 && handoff && (targetIdHash == null || targetIdHash.equals(endpoint.getIdhash()))) {
            clientServices.put(endpoint.getIdhash(), (AbstractIdmService.IdmClientService) service);
            clientStateMachine.sendMessage(101, service);
            clientStopDiscovery();
        }
    }

    public void clientStartDiscovery(boolean nearby, boolean wide) {
        // Without a bound client, discovering stays false.
        if (idmClient == null) {
            return;
        }
        discovering = true;
        IdmClient.DiscoveryParamBuilder builder = new IdmClient.DiscoveryParamBuilder(
                new IdmClient.ServiceFilter().addType(SERVICE_TYPE));
        // A wide search keeps the builder's default discovery type; otherwise nearby chooses
        // between the two values set here.
        if (!wide) {
            builder.setDiscType(nearby ? 2 : 195);
        }
        idmClient.startDiscovery(builder);
    }

    public void clientStopDiscovery() {
        // Cleared even when no client is bound, so found services are ignored from here on.
        discovering = false;
        if (idmClient != null) {
            idmClient.stopDiscovery();
        }
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public void clientConnectBasicService(AbstractIdmService.IdmClientService service, boolean verify, boolean p2pCheck) {
        clientService = service;
        // Stored under the endpoint's id hash before connecting, so that sendRmiData and
        // disconnects can find it.
        clientServices.put(service.getEndpoint().getIdhash(), service);
        // Verification sets security type 1; the flags come from IdmManagerHelper, and the cast
        // keeps their low eight bits.
        IdmClient.ConnectParamBuilder builder = new IdmClient.ConnectParamBuilder(service.toProto())
                .setConnLevel(1)
                .setSecurityType(verify ? 1 : 0)
                .setExtraData(new byte[]{(byte) IdmManagerHelper.buildFlags(p2pCheck, verify)});
        idmClient.connectService(builder);
    }

    public void clientConnectAdvService(IdmService service) {
        idmClient.connectService(new IdmClient.ConnectParamBuilder(service.toProto()).setConnLevel(2));
    }

    public void clientConnectSoftApAdvService(IdmService service) {
        // Same as clientConnectAdvService, with the soft-AP comm type added.
        idmClient.connectService(new IdmClient.ConnectParamBuilder(service.toProto())
                .setConnLevel(2).setCommType(CONNECT_TYPE_WLAN_SOFTAP));
    }

    public void clientDisconnectBasic(AbstractIdmService.IdmClientService service) {
        // Does nothing without a service or a bound client.
        if (service != null && idmClient != null) {
            idmClient.disconnectService(service.getServiceId(), 1);
        }
    }

    public void disconnectAdvClient(Terminal terminal) {
        // The service is looked up by terminal id, then disconnected at level 2 only.
        IdmService service = findClientConnection(terminal);
        if (service != null && idmClient != null) {
            idmClient.disconnectService(service.getServiceId(), 2);
        }
    }

    /** A PC peer of an old version keeps no advanced link once its group is gone. */
    public void disconnectAdvIfUnsupported(Terminal terminal, IdmInfoBase info) {
        // An extended group keeps the link; any other group info, null included, drops the PC's
        // advanced link through the server.
        if (!(info instanceof IdmExtendedGroupInfo) && terminal.isPcLike()) {
            serverDisconnectConnection(terminal);
        }
    }

    public void setCallback(IdmService service) {
        if (idmClient != null) {
            // Accepts the service's connection at level 2 on the client side.
            idmClient.acceptConnection(service.getServiceId(), 2);
        }
    }

    public IdmService findClientConnection(Terminal terminal) {
        return clientServices.get(terminal.getId());
    }

    public IdmInfoBase getConnectionFor(Terminal terminal) {
        // A stored account group wins; otherwise pendingConnect is returned, which is not tied to
        // this terminal and may be null.
        AccountGroupInfo account = accountGroups.get(terminal.getId());
        if (account != null) {
            return account;
        }
        return pendingConnect;
    }

    public IdmInfoBase getConnectionFromMap(Terminal terminal) {
        return getConnectionFor(terminal);
    }

    /** The connection of the group the terminal joined, if it is an IDM one. */
    public IdmInfoBase getConnectionForEndpoint(Terminal terminal) {
        TerminalRegistry group = ConnectionManagerImpl.getInstance().findGroupOf(terminal);
        // When the terminal's group holds no IDM connection, the lookup falls back to
        // getConnectionFor.
        Object connection = group == null ? null : group.getConnection();
        return connection instanceof IdmInfoBase ? (IdmInfoBase) connection : getConnectionFor(terminal);
    }

    public ConnectManager getConnectManager() {
        return connectManager;
    }

    public IdmPcGroupInfo getPendingConnect() {
        return pendingConnect;
    }

    public boolean hasPendingConnect() {
        // connect enables the PC group it stores.
        return pendingConnect != null && pendingConnect.isEnabled();
    }

    public ClientConnectStateMachine getClientStateMachine() {
        return clientStateMachine;
    }

    public PcConnStateMachine getStateMachine() {
        return pcStateMachine;
    }

    public String getTargetIdHashValue() {
        return targetIdHash;
    }

    public void setTargetIdHash(String idHash) {
        targetIdHash = idHash;
    }

    /** The target is kept while a terminal with that id is still known. */
    public void updateTargetIdHash() {
        // Cleared once no Terminal instance with that id remains.
        if (targetIdHash != null && !Terminal.hasInstance(targetIdHash)) {
            targetIdHash = null;
        }
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetDevice(String idHash, String name) {
        targetDeviceId = idHash;
        targetName = name;
    }

    public boolean isMisInstalled() {
        // True while an IDM client is bound.
        return idmClient != null;
    }

    public Network getCarNetworkValue() {
        return carNetwork;
    }

    public boolean isTrustedDevice(String id) {
        return TrustedTerminalManager.getInstance().isTrusted(id);
    }

    /**
     * Hands the machines' link results to the DeviceStateCallback: onIdmTerminalConnected marks
     * connected, onIdmTerminalConnectFail a failed connect, onIdmTerminalTobeConfirmed a link to be
     * confirmed, onIdmTerminalDisconnected a lost link.
     */
    public final class ConnectManager {
        public void onConnected(IdmInfoBase info, Terminal terminal, int connLevel) {
            // The id is added at any level; an advanced connect also turns a requested soft-AP
            // link (1) into a connected one (2).
            connectedTerminalIds.add(terminal.getId());
            if (connLevel != 1) {
                softApState = softApState == 1 ? 2 : softApState;
            }
            callback.onIdmTerminalConnected(info, terminal, connLevel);
        }

        public void onConnectFailed(IdmInfoBase info, Terminal terminal) {
            // Only a requested soft-AP link goes back to 0; a connected one (2) stays.
            if (softApState == 1) {
                softApState = 0;
            }
            callback.onIdmTerminalConnectFail(info, terminal);
        }

        public void onConnectAccepted(IdmInfoBase info, Terminal terminal) {
            // Both confirm paths report through the same callback.
            callback.onIdmTerminalTobeConfirmed(info, terminal);
        }

        public void requestConnect(IdmInfoBase info, Terminal terminal) {
            callback.onIdmTerminalTobeConfirmed(info, terminal);
        }

        public void onDisconnected(Terminal terminal, int connLevel) {
            // A basic loss removes the id; a loss at any other level clears softApState, whatever
            // it was.
            if (connLevel == 1) {
                connectedTerminalIds.remove(terminal.getId());
            } else {
                softApState = 0;
            }
            callback.onIdmTerminalDisconnected(terminal, connLevel);
        }
    }

    /** The outcome of data sent over IDM; ready while a reply task is pending. */
    public static class PendingResult {
        public final RecvTask task;

        public PendingResult(RecvTask task) {
            this.task = task;
        }

        /**
         * setCallback needs a task, so check this first.
         */
        public boolean isReady() {
            return task != null;
        }

        public void setCallback(Callback callback) {
            // The reply value is dropped; the callback only learns success or failure.
            task.setResultListener(new RecvTask.ResultListener<Object>() {
                @Override
                public void onSuccess(RecvTask t, Object result) {
                    callback.onResult(true);
                }

                @Override
                public void onFailure(RecvTask t, Throwable e) {
                    callback.onResult(false);
                }
            });
        }

        public interface Callback {
            void onResult(boolean success);
        }
    }
}
