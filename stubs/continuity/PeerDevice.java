// Stand-in for the other device (PC, tablet, phone or car) in runs and tests: a second endpoint of the
// loopback connection service on this machine, speaking its wire protocol (see LoopbackConnectionService)
// with its own device id and port. It joins the app as a trusted peer (attachTo), offers services the
// app can open channels to, opens channels to the app's services, sends packets (bytes the caller builds
// with the app's own message classes) and records every packet the app sends back. Over the IDM service stand-in (app.connection.ipc.MiConnectServiceStandIn)
// it links as a remote IDM client (linkIdm): it finds the app's service by type, connects from its own
// loopback address, sends the app's own messages (MessageConvert) and a PC's screen-cast commands as requests, and decodes and records
// the messages the app sends it as events; or it links without connecting (presentIdm), as a PC showing
// its QR code, and connects when the service asks it to, as the app's scan of the code does; it offers an IDM service of its own (offerService) and
// answers the app's client connects to it (on an advanced one it takes the app's message connection
// as on its own). On the advanced (WLAN) link (connectAdvanced) it takes the
// app's message connection at its link address and records the messages sent on it too, and its file server (shareFile) serves the files a run
// hands it to the app's HTTP client, as a peer serves the files it shares: GET /api/1.0/file?id=N;
// both over TLS with the app's own self-signed context while the app's SSL setting is on.
package continuity;

import android.content.Context;

import app.connection.ipc.MiConnectServiceStandIn;
import app.wire.ControlProto;

import com.google.protobuf.ByteString;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.connection.SslContexts;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.SinkPCMessage;
import com.xiaomi.mirror.message.proto.ScreenCastPc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import networking.LoopbackNetworkingService;

import settings.CapabilityChecker;

public class PeerDevice implements AutoCloseable {
    private final String deviceId;
    private final ServerSocket server;
    private final Set<ServiceName> offered = ConcurrentHashMap.newKeySet();
    private final List<PeerChannel> channels = new CopyOnWriteArrayList<>();
    private final List<Packet> received = new CopyOnWriteArrayList<>();
    private final Map<String, File> sharedFiles = new ConcurrentHashMap<>();
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private ServerSocket fileServer;

    public PeerDevice(String deviceId) throws IOException {
        this.deviceId = deviceId;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = new Thread(this::acceptLoop, "PeerDevice-" + deviceId);
        t.setDaemon(true);
        t.start();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Becomes a trusted peer of the app: its connection service can reach this device, its listeners hear of it. */
    public void attachTo(Context appContext) {
        LoopbackNetworkingService.get(appContext).announcePeer(deviceId,
                server.getInetAddress().getHostAddress(), server.getLocalPort());
    }

    public void offerService(ServiceName serviceName) {
        offered.add(serviceName);
    }

    /** Every packet the app sent to this device so far, in order. */
    public List<Packet> getReceived() {
        return new ArrayList<>(received);
    }

    public List<PeerChannel> getChannels() {
        return new ArrayList<>(channels);
    }

    /** Opens a channel to a service of the app (its connection service at host:port). */
    public PeerChannel openChannel(ServiceName serviceName, String appHost, int appPort, int trustLevel)
            throws IOException {
        return openChannel(serviceName, appHost, appPort, trustLevel, LoopbackConnectionService.MEDIUM_WLAN);
    }

    /** Opens a channel over the given medium (e.g. 32 for P2P, MEDIUM_WLAN) to a service of the app. */
    public PeerChannel openChannel(ServiceName serviceName, String appHost, int appPort, int trustLevel, int medium)
            throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(appHost, appPort), 10000);
        PeerChannel channel = new PeerChannel(socket, serviceName);
        channel.write(LoopbackConnectionService.OPEN, LoopbackConnectionService.body(deviceId,
                serviceName.toMergeString(), channel.hashCode(), trustLevel, medium, "peer"));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // the app's answer is waited for 10 s at most; once accepted, the reader waits for good
        socket.setSoTimeout(10000);
        try {
            if (in.readByte() != LoopbackConnectionService.ACCEPT) {
                throw new IOException("channel to " + serviceName + " refused");
            }
            in.readFully(new byte[in.readInt()]);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        socket.setSoTimeout(0);
        channels.add(channel);
        channel.startReading(in);
        return channel;
    }

    /** Opens a channel to a service of the app in this process's connection service. */
    public PeerChannel openChannel(Context appContext, ServiceName serviceName, int trustLevel) throws IOException {
        LoopbackConnectionService app = LoopbackConnectionService.get(appContext);
        return openChannel(serviceName, app.getHost(), app.getLocalPort(), trustLevel);
    }

    public PeerChannel openChannel(Context appContext, ServiceName serviceName, int trustLevel, int medium) throws IOException {
        LoopbackConnectionService app = LoopbackConnectionService.get(appContext);
        return openChannel(serviceName, app.getHost(), app.getLocalPort(), trustLevel, medium);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (in.readByte() != LoopbackConnectionService.OPEN) {
                    socket.close();
                    continue;
                }
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                DataInputStream open = LoopbackConnectionService.in(b);
                open.readUTF();
                ServiceName name = ServiceName.fromMergeString(open.readUTF());
                PeerChannel channel = new PeerChannel(socket, name);
                if (!offered.contains(name)) {
                    channel.write(LoopbackConnectionService.REJECT, LoopbackConnectionService.body(LoopbackConnectionService.ERROR_NO_SERVICE));
                    socket.close();
                    continue;
                }
                channel.write(LoopbackConnectionService.ACCEPT, LoopbackConnectionService.body(channel.hashCode()));
                channels.add(channel);
                channel.startReading(in);
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * Serves this file from this device's file server at host (the address the app knows this device
     * by) and returns its address, as a peer names a shared file in a ClipDataMessage.
     */
    public synchronized String shareFile(InetAddress host, File file) throws IOException {
        if (fileServer == null) {
            fileServer = listen(host, 0, this::serveFiles);
        }
        String id = String.valueOf(sharedFiles.size() + 1);
        sharedFiles.put(id, file);
        return (CapabilityChecker.isSslEnabled() ? "https" : "http") + "://" + host.getHostAddress() + ":"
                + fileServer.getLocalPort() + "/api/1.0/file?id=" + id;
    }

    /**
     * A server socket of this device at host:port (0: any free port), over TLS with the app's own
     * context while the app's SSL setting is on; each connection is served on its own thread.
     */
    private ServerSocket listen(InetAddress host, int port, Consumer<Socket> serve) throws IOException {
        ServerSocket listener;
        try {
            listener = CapabilityChecker.isSslEnabled()
                    ? SslContexts.createSslContext().getServerSocketFactory().createServerSocket() : new ServerSocket();
        } catch (Exception e) {
            throw new IOException(e);
        }
        listener.bind(new InetSocketAddress(host, port));
        listeners.add(listener);
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread s = new Thread(() -> serve.accept(socket), "PeerConnection-" + deviceId);
                    s.setDaemon(true);
                    s.start();
                } catch (IOException e) {
                    // the listener closed
                }
            }
        }, "PeerListener-" + deviceId);
        t.setDaemon(true);
        t.start();
        return listener;
    }

    /** Answers the requests of one kept-alive connection: a shared file's bytes, else 404. */
    private void serveFiles(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] request = line.split(" ");
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers: a GET carries no body
                }
                String query = request.length > 1 ? URI.create(request[1]).getQuery() : null;
                File file = "GET".equals(request[0]) && query != null && query.startsWith("id=")
                        ? sharedFiles.get(query.substring(3)) : null;
                byte[] body = file != null ? Files.readAllBytes(file.toPath()) : new byte[0];
                out.write(((file != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        for (PeerChannel channel : channels) {
            channel.close();
        }
    }

    /** One channel between the app and this device. */
    public final class PeerChannel {
        private final Socket socket;
        private final DataOutputStream out;
        private final ServiceName serviceName;
        private volatile boolean open = true;

        PeerChannel(Socket socket, ServiceName serviceName) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.serviceName = serviceName;
        }

        public ServiceName getServiceName() {
            return serviceName;
        }

        public boolean isOpen() {
            return open;
        }

        synchronized void write(int type, byte[] body) throws IOException {
            out.writeByte(type);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        public void send(Packet packet) throws IOException {
            write(LoopbackConnectionService.DATA, packet.toWire(null));
        }

        public void sendBytes(byte[] bytes) throws IOException {
            send(Packet.fromBytes(bytes));
        }

        public void close() throws IOException {
            if (open) {
                open = false;
                try {
                    write(LoopbackConnectionService.CLOSE, LoopbackConnectionService.body(0));
                } finally {
                    socket.close();
                }
            }
        }

        void startReading(DataInputStream in) {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        int type = in.readByte();
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        if (type == LoopbackConnectionService.DATA) {
                            received.add(Packet.fromWire(b));
                        } else if (type == LoopbackConnectionService.CLOSE) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // the app closed the link
                }
                open = false;
                channels.remove(this);
            }, "PeerChannel-" + serviceName);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Links to the app's IDM service from the local address {@code from} as the remote IDM client
     * {@code clientId}: finds the app's service of {@code serviceType} and connects to it with this
     * endpoint and connection parameters. Returns once the service answered the connect.
     */
    public IdmLink linkIdm(InetAddress from, String serviceType, String clientId,
                           IDMServiceProto.Endpoint endpoint, IDMServiceProto.ConnParam param) throws IOException {
        IdmLink link = openIdm(from);
        Socket socket = link.socket;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        link.write(MiConnectServiceStandIn.FIND, serviceType.getBytes());
        byte[] found = link.read(in, MiConnectServiceStandIn.FOUND);
        IDMServiceProto.IDMService service = IDMServiceProto.IDMService.parseDelimitedFrom(new ByteArrayInputStream(found));
        if (service == null) {
            socket.close();
            throw new IOException("no service of type " + serviceType);
        }
        link.serviceId = service.getServiceId();
        link.connect = IDMServiceProto.IDMConnectServiceRequest.newBuilder()
                .setClientId(clientId).setServiceId(link.serviceId).setEndpoint(endpoint).setConnParam(param).build();
        link.write(MiConnectServiceStandIn.CONNECT, link.connect.toByteArray());
        link.status = IDMServiceProto.IDMConnectServiceResponse.parseFrom(link.read(in, MiConnectServiceStandIn.STATUS)).getStatus();
        link.startReading(in);
        return link;
    }

    /**
     * Links to the IDM service from {@code from} as the remote IDM client {@code clientId} without
     * connecting to the app, as a PC showing its QR code waits for the scanner: the service knows it by
     * its endpoint, and when it asks (the app scanned the code) this device connects to the app's
     * service at the asked level with these connection parameters. Its status is 1 until then.
     */
    public IdmLink presentIdm(InetAddress from, String clientId, IDMServiceProto.Endpoint endpoint,
                              IDMServiceProto.ConnParam param) throws IOException {
        IdmLink link = openIdm(from);
        link.status = 1;
        link.connect = IDMServiceProto.IDMConnectServiceRequest.newBuilder()
                .setClientId(clientId).setEndpoint(endpoint).setConnParam(param).build();
        link.write(MiConnectServiceStandIn.PRESENT, endpoint.toByteArray());
        link.startReading(new DataInputStream(link.socket.getInputStream()));
        return link;
    }

    private IdmLink openIdm(InetAddress from) throws IOException {
        Socket socket = new Socket();
        // The message port (the server's port number) is later listened on at this address too:
        // a link that holds that number there, or held it (TIME_WAIT), then lets it bind.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(MiConnectServiceStandIn.get().getAddress(), 10000);
        return new IdmLink(socket);
    }

    /** This device's IDM link to the app: requests out, the app's events and answers in. */
    public final class IdmLink implements AutoCloseable {
        private final Socket socket;
        private final DataOutputStream out;
        private final MessageConvert convert = new MessageConvert();
        private final AtomicInteger nextRequest = new AtomicInteger(1);
        private final Map<String, IDMServiceProto.IDMResponse> responses = new ConcurrentHashMap<>();
        private final List<Message> messages = new CopyOnWriteArrayList<>();
        private volatile Consumer<Message> onMessage;
        private volatile int status;
        private volatile int connectAnswer;
        private boolean messagePortOpen;
        private final Map<Integer, Integer> serviceStatus = new ConcurrentHashMap<>();
        private volatile String serviceId;
        private volatile IDMServiceProto.IDMConnectServiceRequest connect;

        IdmLink(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(int type, byte[] body) throws IOException {
            out.writeByte(type);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        byte[] read(DataInputStream in, int expected) throws IOException {
            int type = in.readByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (type != expected) {
                throw new IOException("expected frame " + expected + ", got " + type);
            }
            return body;
        }

        /** The last connection status the service reported for this link (0 connected, 1 disconnected). */
        public int getStatus() {
            return status;
        }

        /**
         * Asks the app's service for the advanced (WLAN) link on top of the basic one: a connect at
         * level 2 that this device starts and the app answers (link role 2, responder). Over it the
         * app opens its message connection to this device's message port at the link's address.
         */
        public void connectAdvanced() throws IOException {
            connectAt(2);
        }

        /** Connects to the app's service at that level; above the basic one, as connectAdvanced says. */
        private void connectAt(int connLevel) throws IOException {
            IDMServiceProto.ConnParam.Builder param = connect.getConnParam().toBuilder().setConnLevel(connLevel);
            if (connLevel != 1) {
                takeMessageConnections();
                param.setLinkRole(2);
            }
            write(MiConnectServiceStandIn.CONNECT, connect.toBuilder().setConnParam(param).build().toByteArray());
        }

        /** Listens, once, on this device's message port at the link's address for the app's message connection. */
        private synchronized void takeMessageConnections() throws IOException {
            if (!messagePortOpen) {
                listen(socket.getLocalAddress(), getPort(), this::readMessages);
                messagePortOpen = true;
            }
        }

        /** Sends a request with this event id and payload; returns its request id. */
        public String request(int eid, byte[] payload) throws IOException {
            String requestId = deviceId + "-" + nextRequest.getAndIncrement();
            write(MiConnectServiceStandIn.REQUEST, IDMServiceProto.IDMRequest.newBuilder().setServiceId(serviceId)
                    .setEid(eid).setAid(eid).setRequestId(requestId).setRequest(ByteString.copyFrom(payload))
                    .build().toByteArray());
            return requestId;
        }

        /** The app's answer to a request, or null while none came. */
        public IDMServiceProto.IDMResponse getResponse(String requestId) {
            return responses.get(requestId);
        }

        /** Sends one of the app's messages, encoded by the app's converter, as an app-message request. */
        public String send(Message message) throws IOException {
            try {
                byte[] encoded = convert.encodeMsg(message, false);
                return request(4, ControlProto.Envelope.newBuilder().setPayload(ByteString.copyFrom(encoded)).build().toByteArray());
            } catch (MessageConvert.EncodeException e) {
                throw new IOException(e);
            }
        }

        /**
         * Sends a PC's screen-cast command (its source request, source confirm or state change), which
         * the app reads as a ScreenCastPCMessage: the frame the app's converter writes for its own
         * screen-cast messages (SinkPCMessage), holding this command.
         */
        public String sendScreenCast(ScreenCastPc.ScreenCast command) throws IOException {
            return send(new SinkPCMessage() {
                @Override
                public ScreenCastPc.ScreenCast fill() {
                    return command;
                }
            });
        }

        /** Offers an IDM service of this device (its endpoint from linkIdm) to the app's clients discovering that type. */
        public void offerService(String type, byte[] appData) throws IOException {
            write(MiConnectServiceStandIn.OFFER, IDMServiceProto.IDMService.newBuilder().setType(type)
                    .setName(connect.getEndpoint().getName()).setEndpoint(connect.getEndpoint())
                    .setAppData(ByteString.copyFrom(appData)).build().toByteArray());
        }

        /** The status this device answers the app's connects to its service with: 0 accepts (the default), a negative code refuses. */
        public void setConnectAnswer(int status) {
            connectAnswer = status;
        }

        /**
         * The app's link to this device's service at that level, as the service reports it: 0 connected, 1
         * disconnected, 2 waiting for the app's accept, the refusal, or -1 never asked.
         */
        public int getServiceStatus(int connLevel) {
            return serviceStatus.getOrDefault(connLevel, -1);
        }

        /** The app's messages decoded from its events, in order. */
        public List<Message> getMessages() {
            return new ArrayList<>(messages);
        }

        /** Called on the link's (or its message connection's) thread for each message the app sends, so a run can answer it. */
        public void setOnMessage(Consumer<Message> handler) {
            onMessage = handler;
        }

        /**
         * The app's message connection over the advanced link: its frames (type byte, little-endian
         * length, payload) are decoded by the app's converter and recorded with this link's messages
         * until the app closes it; heartbeats carry no message.
         */
        private void readMessages(Socket connection) {
            try (Socket s = connection) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                MessageConvert decoder = new MessageConvert();
                while (true) {
                    byte type = in.readByte();
                    byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(payload);
                    try {
                        Message message = decoder.decodeMsg(type, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
                        if (message != null) {
                            onMessage(message);
                        }
                    } catch (MessageConvert.DecodeException e) {
                        // a frame the converter can't read is skipped
                    }
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        }

        private void onMessage(Message message) {
            messages.add(message);
            Consumer<Message> handler = onMessage;
            if (handler != null) {
                handler.accept(message);
            }
        }

        void startReading(DataInputStream in) {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        int type = in.readByte();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        if (type == MiConnectServiceStandIn.RESPONSE) {
                            IDMServiceProto.IDMResponse r = IDMServiceProto.IDMResponse.parseFrom(body);
                            responses.put(r.getRequestId(), r);
                        } else if (type == MiConnectServiceStandIn.STATUS) {
                            status = IDMServiceProto.IDMConnectServiceResponse.parseFrom(body).getStatus();
                        } else if (type == MiConnectServiceStandIn.EVENT) {
                            onEvent(IDMServiceProto.IDMEvent.parseFrom(body));
                        } else if (type == MiConnectServiceStandIn.SERVICE_CONNECT) {
                            IDMServiceProto.IDMConnectServiceRequest r = IDMServiceProto.IDMConnectServiceRequest.parseFrom(body);
                            int answer = connectAnswer;
                            if (answer == 0 && r.getConnParam().getConnLevel() != 1) {
                                // an advanced link it accepts: the app will open its message connection over it
                                takeMessageConnections();
                            }
                            write(MiConnectServiceStandIn.SERVICE_STATUS, IDMServiceProto.IDMConnectServiceResponse.newBuilder()
                                    .setStatus(answer).setClientId(r.getClientId()).setServiceId(r.getServiceId())
                                    .setConnLevel(r.getConnParam().getConnLevel()).build().toByteArray());
                        } else if (type == MiConnectServiceStandIn.LINK) {
                            // the service asks, for the app's scan of this device's code, for a connect to the app's service
                            IDMServiceProto.IDMConnectServiceRequest r = IDMServiceProto.IDMConnectServiceRequest.parseFrom(body);
                            serviceId = r.getServiceId();
                            connect = connect.toBuilder().setServiceId(serviceId).build();
                            connectAt(r.getConnParam().getConnLevel());
                        } else if (type == MiConnectServiceStandIn.SERVICE_STATUS) {
                            IDMServiceProto.IDMConnectServiceResponse r = IDMServiceProto.IDMConnectServiceResponse.parseFrom(body);
                            serviceStatus.put(r.getConnLevel(), r.getStatus());
                        }
                    }
                } catch (IOException e) {
                    // the link closed
                }
                status = 1;
            }, "PeerIdmLink-" + deviceId);
            t.setDaemon(true);
            t.start();
        }

        private void onEvent(IDMServiceProto.IDMEvent event) {
            try {
                byte[] payload = ControlProto.Reply.parseFrom(event.getPayload()).getPayload().toByteArray();
                Message message = convert.decodeMsg(java.nio.ByteBuffer.wrap(payload));
                if (message != null) {
                    onMessage(message);
                }
            } catch (IOException | MessageConvert.DecodeException e) {
                // an event that carries no app message is skipped
            }
        }

        /** Leaves: the service hears the disconnect (a link that never connected just closes). */
        @Override
        public void close() throws IOException {
            try {
                if (serviceId != null) {
                    write(MiConnectServiceStandIn.STATUS, IDMServiceProto.IDMConnectServiceResponse.newBuilder()
                            .setStatus(1).setServiceId(serviceId).build().toByteArray());
                }
            } catch (IOException e) {
                // the service already ended the link
            } finally {
                socket.close();
            }
        }
    }
}
