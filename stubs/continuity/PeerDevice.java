// Stand-in for the other device (PC, tablet, phone or car) in runs and tests: a second endpoint of the
// loopback connection service on this machine, speaking its wire protocol (see LoopbackConnectionService)
// with its own device id and port. It joins the app as a trusted peer (attachTo), offers services the
// app can open channels to, opens channels to the app's services, sends packets (bytes the caller builds
// with the app's own message classes) and records every packet the app sends back; a receive handler
// lets a run answer from what it got.
package continuity;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import networking.LoopbackNetworkingService;

public class PeerDevice implements AutoCloseable {
    private final String deviceId;
    private final ServerSocket server;
    private final Set<ServiceName> offered = ConcurrentHashMap.newKeySet();
    private final List<PeerChannel> channels = new CopyOnWriteArrayList<>();
    private final List<Packet> received = new CopyOnWriteArrayList<>();
    private volatile BiConsumer<PeerChannel, Packet> onReceive;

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

    public void setOnReceive(BiConsumer<PeerChannel, Packet> handler) {
        onReceive = handler;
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
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(appHost, appPort), 10000);
        PeerChannel channel = new PeerChannel(socket, serviceName);
        channel.write(LoopbackConnectionService.OPEN, LoopbackConnectionService.body(deviceId,
                serviceName.toMergeString(), channel.hashCode(), trustLevel, LoopbackConnectionService.MEDIUM_WLAN, "peer"));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int answer = in.readByte();
        if (answer != LoopbackConnectionService.ACCEPT) {
            socket.close();
            throw new IOException("channel to " + serviceName + " refused");
        }
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        channels.add(channel);
        channel.startReading(in);
        return channel;
    }

    /** Opens a channel to a service of the app in this process's connection service. */
    public PeerChannel openChannel(Context appContext, ServiceName serviceName, int trustLevel) throws IOException {
        LoopbackConnectionService app = LoopbackConnectionService.get(appContext);
        return openChannel(serviceName, app.getHost(), app.getLocalPort(), trustLevel);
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

    @Override
    public void close() throws IOException {
        server.close();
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
                            Packet packet = Packet.fromWire(b);
                            received.add(packet);
                            BiConsumer<PeerChannel, Packet> handler = onReceive;
                            if (handler != null) {
                                handler.accept(this, packet);
                            }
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
}
