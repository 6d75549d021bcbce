// Stand-in for the IDM connection service (com.xiaomi.mi_connect_service/.MiConnectService): keeps the
// clients, servers and services the app registers and their discovery state, and answers from that
// state. Its version is system property "persist.idm.version" (default 9, the first that carries
// events to one client). Other devices reach it over TCP on this machine: it
// listens on "persist.idm.host" (default 127.0.0.1), port "persist.idm.port" (default 0: any free
// port). One socket is one remote IDM client (continuity.PeerDevice.IdmLink). Frames: type byte,
// length, body (the IDM service protos). A remote finds the app's services by type (FIND/FOUND),
// connects to one (CONNECT; the link address is the socket's remote address, a verified basic link
// connects at once, others wait for the app's accept or reject), sends requests (REQUEST/RESPONSE), receives the
// app's events (EVENT) and leaves (a DISCONNECT status or a closed socket). Each remote's client id is
// "idhash:its own client id", as the app expects. A remote also offers services of its own (OFFER):
// the app's clients discovering their type find them, and a client's connect (A1) asks the remote
// (SERVICE_CONNECT), whose answer (SERVICE_STATUS) the client hears with the link address (an accepted
// link above the basic level waits, to be confirmed, for the client's accept, M1); the remote hears the
// link's state back. A client's disconnect (g2), the remote's and its leaving end such a link for both.
// A remote may link without connecting, telling only its endpoint (PRESENT), as a PC showing its QR code
// waits for the scanner: a server's createConnection for the code (its extra data: the terminal id)
// asks the remote of that id (LINK) to connect to the server's service at the asked level, which it
// does with its own CONNECT; a code that names no linked remote reaches nothing.
package app.connection.ipc;

import android.os.SystemProperties;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.idm.compat.proto.IPCParam;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MiConnectServiceStandIn extends IMiConnect.Stub {
    private static final String TAG = "MiConnectStandIn";
    public static final String PACKAGE = "com.xiaomi.mi_connect_service";
    public static final String CLASS = "com.xiaomi.mi_connect_service.MiConnectService";
    public static final int FIND = 1;
    public static final int FOUND = 2;
    public static final int CONNECT = 3;
    public static final int STATUS = 4;
    public static final int REQUEST = 5;
    public static final int RESPONSE = 6;
    public static final int EVENT = 7;
    public static final int OFFER = 8;
    public static final int SERVICE_CONNECT = 9;
    public static final int SERVICE_STATUS = 10;
    public static final int PRESENT = 11;
    public static final int LINK = 12;
    static final int CONNECTED = 0;
    static final int DISCONNECTED = 1;
    static final int TO_BE_CONFIRMED = 2;
    static final int REJECTED = 3;
    static final int ERR_NOT_FOUND = -2;
    private static MiConnectServiceStandIn instance;

    private final Map<String, IdmClientCallback> clients = new ConcurrentHashMap<>();
    private final Map<String, IdmServiceProcCallback> servers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> services = new ConcurrentHashMap<>();
    private final Map<String, String> serviceOwners = new ConcurrentHashMap<>();
    private final Map<String, Remote> remotes = new ConcurrentHashMap<>();
    /** Every remote linked through a socket, connected or not. */
    private final Set<Remote> linked = ConcurrentHashMap.newKeySet();
    /** Discovering clients, with the service types they look for (none: any). */
    private final Map<String, List<String>> discovering = new ConcurrentHashMap<>();
    /** The services remotes offer, by service id. */
    private final Map<String, Offer> offers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private ServerSocket listener;

    /** A fresh service for a new start of the host: the earlier one's links and registrations end. */
    public static synchronized MiConnectServiceStandIn restart() {
        if (instance != null) {
            instance.shutdown();
        }
        instance = new MiConnectServiceStandIn();
        return instance;
    }

    private synchronized void shutdown() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
        for (Remote remote : linked) {
            remote.request = null;
            remote.links.clear();
            remote.waiting.clear();
            remote.close();
        }
    }

    public static synchronized MiConnectServiceStandIn get() {
        if (instance == null) {
            instance = new MiConnectServiceStandIn();
        }
        return instance;
    }

    /** Where other devices of this machine reach this service; it starts listening on first use. */
    public synchronized InetSocketAddress getAddress() throws IOException {
        if (listener == null) {
            listener = new ServerSocket();
            listener.bind(new InetSocketAddress(InetAddress.getByName(SystemProperties.get("persist.idm.host", "127.0.0.1")),
                    SystemProperties.getInt("persist.idm.port", 0)));
            Thread t = new Thread(this::acceptLoop, TAG);
            t.setDaemon(true);
            t.start();
        }
        return new InetSocketAddress(listener.getInetAddress(), listener.getLocalPort());
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Remote remote = new Remote(listener.accept());
                linked.add(remote);
                Thread t = new Thread(remote::readLoop, TAG + "-remote");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                Log.w(TAG, "accept", e);
                return;
            }
        }
    }

    /** One remote IDM client (another device) linked through a socket. */
    private final class Remote {
        final Socket socket;
        final DataOutputStream out;
        String clientId;
        /** The remote's device, from its PRESENT or its CONNECT. */
        IDMServiceProto.Endpoint endpoint;
        IDMServiceProto.IDMConnectServiceRequest request;
        /** The app's client links to this remote's services: "client id|service id|level". */
        final Set<String> links = ConcurrentHashMap.newKeySet();
        /** Links the remote accepted that wait for the client's accept. */
        final Set<String> waiting = ConcurrentHashMap.newKeySet();

        Remote(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(int type, byte[] body) {
            try {
                out.writeByte(type);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "write to " + clientId, e);
            }
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int type = in.readByte();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    onFrame(type, body);
                }
            } catch (IOException e) {
                // the remote left
            }
            close();
        }

        void onFrame(int type, byte[] body) throws InvalidProtocolBufferException {
            switch (type) {
                case FIND:
                    write(FOUND, find(new String(body)));
                    break;
                case CONNECT:
                    connect(this, IDMServiceProto.IDMConnectServiceRequest.parseFrom(body));
                    break;
                case PRESENT:
                    endpoint = IDMServiceProto.Endpoint.parseFrom(body);
                    break;
                case REQUEST: {
                    IDMServiceProto.IDMRequest r = IDMServiceProto.IDMRequest.parseFrom(body).toBuilder()
                            .setClientId(clientId).build();
                    IdmServiceProcCallback server = serverOf(r.getServiceId());
                    if (server != null) {
                        server.onProcAttach(IPCParam.OnRequest.newBuilder().setIdmRequest(r).build().toByteArray());
                    }
                    break;
                }
                case OFFER: {
                    IDMServiceProto.IDMService service = IDMServiceProto.IDMService.parseFrom(body).toBuilder()
                            .setServiceId("remote#" + nextId.getAndIncrement()).build();
                    offers.put(service.getServiceId(), new Offer(this, service));
                    for (String client : discovering.keySet()) {
                        found(client, service);
                    }
                    break;
                }
                case SERVICE_STATUS: {
                    IDMServiceProto.IDMConnectServiceResponse r = IDMServiceProto.IDMConnectServiceResponse.parseFrom(body);
                    int status = r.getStatus();
                    if (status == CONNECTED && r.getConnLevel() != 1) {
                        status = TO_BE_CONFIRMED;
                        waiting.add(r.getClientId() + "|" + r.getServiceId() + "|" + r.getConnLevel());
                    }
                    write(SERVICE_STATUS, r.toBuilder().setStatus(status).build().toByteArray());
                    linkStatus(this, r.getClientId(), r.getServiceId(), r.getConnLevel(), status);
                    break;
                }
                case STATUS: {
                    IDMServiceProto.IDMConnectServiceResponse r = IDMServiceProto.IDMConnectServiceResponse.parseFrom(body);
                    if (r.getStatus() == DISCONNECTED) {
                        close();
                    }
                    break;
                }
                default:
                    Log.w(TAG, "unknown frame " + type);
            }
        }

        /** The link is gone: the app's service hears that this client disconnected, its clients that their links ended. */
        void close() {
            if (clientId != null && remotes.remove(clientId) == this && request != null) {
                report(request, DISCONNECTED);
            }
            for (Set<String> ending : List.of(links, waiting)) {
                for (String link : ending) {
                    String[] l = link.split("\\|");
                    linkStatus(this, l[0], l[1], Integer.parseInt(l[2]), DISCONNECTED);
                }
            }
            offers.values().removeIf(offer -> offer.remote == this);
            linked.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A service a remote offers. */
    private static final class Offer {
        final Remote remote;
        final IDMServiceProto.IDMService service;

        Offer(Remote remote, IDMServiceProto.IDMService service) {
            this.remote = remote;
            this.service = service;
        }
    }

    /** Tells a discovering client of a remote's service when it looks for that type. */
    private void found(String clientId, IDMServiceProto.IDMService service) {
        List<String> types = discovering.get(clientId);
        IdmClientCallback client = clients.get(clientId);
        if (types != null && client != null && (types.isEmpty() || types.contains(service.getType()))) {
            client.onDisconnected(IPCParam.OnServiceFound.newBuilder().setIdmService(service).build().toByteArray());
        }
    }

    /**
     * The link of the app's client to a remote's service at a level changed: the client hears the
     * status with the remote's endpoint and its link address (the socket's remote address).
     */
    private void linkStatus(Remote remote, String clientId, String serviceId, int connLevel, int status) {
        String link = clientId + "|" + serviceId + "|" + connLevel;
        boolean changed = status == CONNECTED ? remote.links.add(link)
                : remote.links.remove(link) | (status == DISCONNECTED && remote.waiting.remove(link));
        if (!changed && (status == CONNECTED || status == DISCONNECTED)) {
            return;
        }
        Offer offer = offers.get(serviceId);
        IdmClientCallback client = clients.get(clientId);
        if (client == null) {
            return;
        }
        IPCParam.OnServiceConnectStatus.Builder answer = IPCParam.OnServiceConnectStatus.newBuilder().setStatus(status)
                .setServiceId(serviceId).setConnParam(IDMServiceProto.ConnParam.newBuilder().setConnLevel(connLevel)
                        .setWifiConfig(IDMServiceProto.WifiConfig.newBuilder()
                                .setRemoteIp(remote.socket.getInetAddress().getHostAddress())));
        if (offer != null) {
            answer.setEndpoint(offer.service.getEndpoint());
        }
        client.onConnectRequest(answer.build().toByteArray());
    }

    /** The app's registered services of the given type, as a remote's discovery sees them. */
    private byte[] find(String type) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : services.entrySet()) {
            try {
                IDMServiceProto.IDMService service = IPCParam.RegisterService.parseFrom(e.getValue()).getServiceProto();
                if (type.equals(service.getType())) {
                    service.toBuilder().setServiceId(e.getKey()).build().writeDelimitedTo(bytes);
                }
            } catch (IOException ex) {
                Log.w(TAG, "service " + e.getKey(), ex);
            }
        }
        return bytes.toByteArray();
    }

    private IdmServiceProcCallback serverOf(String serviceId) {
        String owner = serviceOwners.get(serviceId);
        return owner == null ? null : servers.get(owner);
    }

    private void connect(Remote remote, IDMServiceProto.IDMConnectServiceRequest asked) {
        IDMServiceProto.ConnParam.Builder param = asked.getConnParam().toBuilder();
        param.setWifiConfig(IDMServiceProto.WifiConfig.newBuilder()
                .setRemoteIp(remote.socket.getInetAddress().getHostAddress()));
        remote.clientId = asked.getEndpoint().getIdhash() + ":" + asked.getClientId();
        remote.endpoint = asked.getEndpoint();
        remote.request = asked.toBuilder().setClientId(remote.clientId).setConnParam(param).build();
        // a basic link whose verification succeeded (result code 0 or below) connects at once;
        // any other link waits for the app's answer
        int status = serverOf(asked.getServiceId()) == null ? ERR_NOT_FOUND
                : param.getConnLevel() == 1 && param.getResultCode() <= 0 ? CONNECTED : TO_BE_CONFIRMED;
        remote.write(STATUS, IDMServiceProto.IDMConnectServiceResponse.newBuilder().setStatus(status)
                .setClientId(remote.clientId).setServiceId(asked.getServiceId()).setConnLevel(param.getConnLevel())
                .build().toByteArray());
        if (status != ERR_NOT_FOUND) {
            remotes.put(remote.clientId, remote);
            report(remote.request, status);
        }
    }

    private void report(IDMServiceProto.IDMConnectServiceRequest request, int status) {
        IdmServiceProcCallback server = serverOf(request.getServiceId());
        if (server != null) {
            server.onProcReady(IPCParam.OnConnectServiceRequest.newBuilder()
                    .setIdmConnectServiceRequest(request.toBuilder().setStatus(status)).build().toByteArray());
        }
    }

    @Override public int getVersion() { return SystemProperties.getInt("persist.idm.version", 9); }
    /** This device's IDM id hash: system property "persist.idm.idhash", else one made from the build fingerprint. */
    @Override public byte[] getDeviceInfo(String clientId) {
        return SystemProperties.get("persist.idm.idhash", Integer.toHexString(android.os.Build.FINGERPRINT.hashCode())).getBytes();
    }

    @Override
    public String z1(String clientId, byte[] registerClient, IdmClientCallback callback) {
        clients.put(clientId, callback);
        return clientId;
    }

    /** Discovery finds the services remotes offer of the types asked for, those offered later too. */
    @Override
    public void C(String clientId, byte[] startDiscovery) {
        try {
            discovering.put(clientId, new ArrayList<>(IPCParam.StartDiscovery.parseFrom(startDiscovery).getServiceTypesList()));
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "start discovery", e);
            return;
        }
        for (Offer offer : offers.values()) {
            found(clientId, offer.service);
        }
    }

    @Override public void y0(String clientId, byte[] stopDiscovery) { discovering.remove(clientId); }

    /** Asks the remote offering the service, which answers; a service no remote offers is not found. */
    @Override
    public void A1(String clientId, byte[] connParam) {
        try {
            IPCParam.ConnectService asked = IPCParam.ConnectService.parseFrom(connParam);
            Offer offer = offers.get(asked.getIdmService().getServiceId());
            IdmClientCallback client = clients.get(clientId);
            if (offer == null && client != null) {
                client.onConnectRequest(IPCParam.OnServiceConnectStatus.newBuilder().setStatus(ERR_NOT_FOUND)
                        .setServiceId(asked.getIdmService().getServiceId()).setEndpoint(asked.getIdmService().getEndpoint())
                        .setConnParam(IDMServiceProto.ConnParam.newBuilder().setConnLevel(asked.getConnLevel()))
                        .build().toByteArray());
            } else if (offer != null) {
                offer.remote.write(SERVICE_CONNECT, IDMServiceProto.IDMConnectServiceRequest.newBuilder()
                        .setClientId(clientId).setServiceId(offer.service.getServiceId())
                        .setConnParam(IDMServiceProto.ConnParam.newBuilder().setConnLevel(asked.getConnLevel())
                                .setLinkRole(asked.getLinkRole()).setPrivateData(asked.getPrivateData()))
                        .build().toByteArray());
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "connect service", e);
        }
    }

    /** Ends the client's link to a remote's service at that level: the remote and the client hear it. */
    @Override
    public void g2(String clientId, byte[] disconnect) {
        try {
            IPCParam.DisconnectService asked = IPCParam.DisconnectService.parseFrom(disconnect);
            Offer offer = offers.get(asked.getServiceId());
            if (offer != null) {
                offer.remote.write(SERVICE_STATUS, IDMServiceProto.IDMConnectServiceResponse.newBuilder()
                        .setStatus(DISCONNECTED).setClientId(clientId).setServiceId(asked.getServiceId())
                        .setConnLevel(asked.getConnLevel()).build().toByteArray());
                linkStatus(offer.remote, clientId, asked.getServiceId(), asked.getConnLevel(), DISCONNECTED);
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "disconnect service", e);
        }
    }
    @Override public byte[] Y0(String clientId, byte[] request) { return null; }

    @Override
    public int c2(String clientId, byte[] setEventCallback) {
        return 0;
    }

    /** The client accepts a link a remote's service accepted above the basic level: it connects for both. */
    @Override
    public void M1(String clientId, byte[] acceptConnection) {
        try {
            IPCParam.ClientAcceptConnection accept = IPCParam.ClientAcceptConnection.parseFrom(acceptConnection);
            Offer offer = offers.get(accept.getServiceId());
            if (offer != null && offer.remote.waiting.remove(clientId + "|" + accept.getServiceId() + "|" + accept.getConnLevel())) {
                offer.remote.write(SERVICE_STATUS, IDMServiceProto.IDMConnectServiceResponse.newBuilder()
                        .setStatus(CONNECTED).setClientId(clientId).setServiceId(accept.getServiceId())
                        .setConnLevel(accept.getConnLevel()).build().toByteArray());
                linkStatus(offer.remote, clientId, accept.getServiceId(), accept.getConnLevel(), CONNECTED);
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "accept connection", e);
        }
    }

    @Override
    public void G0(String clientId) {
        clients.remove(clientId);
        discovering.remove(clientId);
    }

    @Override public int J0(String clientId, byte[] eventResponse) { return clients.containsKey(clientId) ? 0 : -1; }

    /** An event goes to the remote client it names, or to every linked remote when it names none. */
    @Override
    public int notifyEvent(String clientId, byte[] event) {
        if (!servers.containsKey(clientId)) {
            return -1;
        }
        try {
            IDMServiceProto.IDMEvent e = IPCParam.Event.parseFrom(event).getIdmEvent();
            if (e.getClientId().isEmpty()) {
                for (Remote remote : remotes.values()) {
                    remote.write(EVENT, e.toByteArray());
                }
                return 0;
            }
            Remote remote = remotes.get(e.getClientId());
            if (remote == null) {
                return -1;
            }
            remote.write(EVENT, e.toByteArray());
            return 0;
        } catch (InvalidProtocolBufferException ex) {
            return -1;
        }
    }

    /**
     * A server's connect by a scanned code, whose extra data is the terminal id: the linked remote of
     * that id is asked to connect to the server's service at the asked level; no other is reached.
     */
    @Override
    public int createConnection(String clientId, byte[] connParam, ConnectionCallback callback) {
        try {
            IDMServiceProto.ConnParam asked = IPCParam.SetConnParam.parseFrom(connParam).getConnParam();
            String terminalId = asked.getExtraData().toStringUtf8();
            for (Map.Entry<String, String> service : serviceOwners.entrySet()) {
                for (Remote remote : linked) {
                    if (clientId.equals(service.getValue()) && remote.endpoint != null
                            && terminalId.equals(remote.endpoint.getIdhash())) {
                        remote.write(LINK, IDMServiceProto.IDMConnectServiceRequest.newBuilder().setServiceId(service.getKey())
                                .setConnParam(IDMServiceProto.ConnParam.newBuilder().setConnLevel(asked.getConnLevel()))
                                .build().toByteArray());
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "create connection", e);
        }
        return nextId.getAndIncrement();
    }

    @Override
    public int destroyConnection(String clientId, byte[] connParam) {
        return 0;
    }

    @Override
    public int registerIdmServer(String clientId, byte[] param, IdmServiceProcCallback callback) {
        // a server that registers again starts over: its earlier services are gone
        serviceOwners.values().removeIf(clientId::equals);
        services.keySet().retainAll(serviceOwners.keySet());
        servers.put(clientId, callback);
        return 0;
    }

    @Override
    public void unregisterIdmServer(String clientId) {
        servers.remove(clientId);
    }

    @Override
    public String registerService(String clientId, byte[] param) {
        String serviceId = clientId + "#" + nextId.getAndIncrement();
        services.put(serviceId, param);
        serviceOwners.put(serviceId, clientId);
        return serviceId;
    }

    @Override
    public void updateService(String clientId, String serviceId, byte[] param) {
        services.put(serviceId, param);
    }

    @Override public void acceptInvitation(String clientId, byte[] param) { }

    /** The app's answer on a link: the remote hears it; an accept connects, a disconnect ends the link. */
    @Override
    public void sendConnectServiceResponse(String clientId, byte[] param) {
        try {
            IDMServiceProto.IDMConnectServiceResponse r = IPCParam.ConnectServiceResponse.parseFrom(param)
                    .getIdmConnectServiceResponse();
            Remote remote = remotes.get(r.getClientId());
            if (remote == null) {
                return;
            }
            remote.write(STATUS, r.toByteArray());
            if (r.getStatus() == CONNECTED) {
                report(remote.request, CONNECTED);
            } else if (r.getStatus() == DISCONNECTED) {
                remote.close();
            } else if (r.getStatus() == REJECTED) {
                remote.request = null;
                remote.close();
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "connect response", e);
        }
    }

    @Override public void sendSubscribeEventResult(String clientId, byte[] result) { }

    @Override
    public void sendResponse(String clientId, byte[] response) {
        try {
            IDMServiceProto.IDMResponse r = IPCParam.Response.parseFrom(response).getIdmResponse();
            Remote remote = remotes.get(r.getClientId());
            if (remote != null) {
                remote.write(RESPONSE, r.toByteArray());
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "response", e);
        }
    }
}
