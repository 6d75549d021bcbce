// Stand-in for the connection service (the system service behind "continuity_connection"): carries
// channels between devices over TCP on this machine. Each app instance runs one: it listens on
// host:port from system properties "persist.continuity.host" (default 127.0.0.1) and
// "persist.continuity.port" (default 0: any free port), calls itself "persist.continuity.device_id"
// (default "local"), and reaches the peers a run configures, in "persist.continuity.peers"
// ("id=host:port,...") or through addPeer. One socket carries one channel. Frames: type byte, length,
// body. OPEN asks for a service, ACCEPT/REJECT answer it (after the app confirms), DATA carries a
// payload, CLOSE ends the channel; a dropped socket releases it.
package continuity;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelConfirmOptions;
import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.ChannelInfoV2;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.IpcChannelInnerListener;
import com.xiaomi.continuity.channel.IpcSendResultCallback;
import com.xiaomi.continuity.channel.ReturnValueWrapper;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.IpLinkAddress;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.PayloadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LoopbackConnectionService extends ConnectionManagerInterface.Stub {
    private static final String TAG = "LoopbackConnection";
    static final int OPEN = 1;
    static final int ACCEPT = 2;
    static final int REJECT = 3;
    static final int DATA = 4;
    static final int CLOSE = 5;
    public static final int MEDIUM_WLAN = 128;
    public static final int ERROR_NO_PEER = 1102001;
    public static final int ERROR_NO_SERVICE = 1102002;
    public static final int ERROR_CONNECT = 1102003;
    public static final int REASON_PEER_CLOSED = 0;
    public static final int REASON_LINK_LOST = 1105000;

    private static LoopbackConnectionService instance;

    private final String deviceId;
    private final String host;
    private final Map<String, InetSocketAddress> peers = new ConcurrentHashMap<>();
    private final Map<ServiceName, IpcChannelInnerListener> servers = new ConcurrentHashMap<>();
    private final Map<Integer, Link> links = new ConcurrentHashMap<>();
    private final AtomicInteger nextChannelId = new AtomicInteger(1);
    private final AtomicInteger nextPayloadId = new AtomicInteger(1);
    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private ServerSocket serverSocket;

    /** One channel: this side's id, the peer's id once known, its socket and the app's listener. */
    private final class Link {
        final int channelId;
        final String peerDeviceId;
        final ServiceName serviceName;
        final IpcChannelInnerListener listener;
        final Socket socket;
        final DataOutputStream out;
        final int mediumType;
        volatile int peerChannelId = -1;
        volatile boolean open;

        Link(int channelId, String peerDeviceId, ServiceName serviceName, IpcChannelInnerListener listener,
             Socket socket, int mediumType) throws IOException {
            this.channelId = channelId;
            this.peerDeviceId = peerDeviceId;
            this.serviceName = serviceName;
            this.listener = listener;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.mediumType = mediumType;
        }

        synchronized void write(int type, byte[] body) throws IOException {
            out.writeByte(type);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        ChannelInfoV2 info() {
            return new ChannelInfoV2(channelId, peerChannelId, socket.getInetAddress().getHostAddress(),
                    socket.getLocalAddress().getHostAddress(), mediumType);
        }
    }

    private LoopbackConnectionService(String deviceId, String host, int port) {
        this.deviceId = deviceId;
        this.host = host;
        for (String entry : SystemProperties.get("persist.continuity.peers", "").split(",")) {
            int eq = entry.indexOf('=');
            int colon = entry.lastIndexOf(':');
            if (eq > 0 && colon > eq) {
                addPeer(entry.substring(0, eq).trim(), entry.substring(eq + 1, colon).trim(),
                        Integer.parseInt(entry.substring(colon + 1).trim()));
            }
        }
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            io.execute(this::acceptLoop);
            Log.i(TAG, deviceId + " listens on " + host + ":" + serverSocket.getLocalPort());
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + host + ":" + port, e);
        }
    }

    public static synchronized LoopbackConnectionService get(Context context) {
        if (instance == null) {
            instance = new LoopbackConnectionService(SystemProperties.get("persist.continuity.device_id", "local"),
                    SystemProperties.get("persist.continuity.host", "127.0.0.1"),
                    SystemProperties.getInt("persist.continuity.port", 0));
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getLocalPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public String getHost() {
        return host;
    }

    public void addPeer(String peerDeviceId, String peerHost, int peerPort) {
        peers.put(peerDeviceId, new InetSocketAddress(peerHost, peerPort));
    }

    public void removePeer(String peerDeviceId) {
        peers.remove(peerDeviceId);
    }

    public Map<String, InetSocketAddress> getPeers() {
        return peers;
    }

    // ---- wire helpers

    static byte[] body(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Integer) {
                out.writeInt((Integer) v);
            } else if (v instanceof String) {
                out.writeUTF((String) v);
            } else {
                byte[] b = (byte[]) v;
                out.writeInt(b.length);
                out.write(b);
            }
        }
        return bytes.toByteArray();
    }

    static DataInputStream in(byte[] body) {
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    // ---- server side

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                io.execute(() -> serveIncoming(socket));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    Log.e(TAG, "accept failed", e);
                }
            }
        }
    }

    private void serveIncoming(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readByte() != OPEN) {
                socket.close();
                return;
            }
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            DataInputStream open = in(b);
            String fromDevice = open.readUTF();
            ServiceName serviceName = ServiceName.fromMergeString(open.readUTF());
            int peerChannelId = open.readInt();
            int trustLevel = open.readInt();
            int medium = open.readInt();
            String appPackage = open.readUTF();
            IpcChannelInnerListener listener = servers.get(serviceName);
            if (listener == null) {
                new DataOutputStream(socket.getOutputStream()).writeByte(REJECT);
                socket.close();
                return;
            }
            int channelId = nextChannelId.getAndIncrement();
            Link link = new Link(channelId, fromDevice, serviceName, listener, socket, medium);
            link.peerChannelId = peerChannelId;
            links.put(channelId, link);
            listener.onChannelConfirmV2(fromDevice, serviceName, channelId, new ConfirmInfoV2(appPackage, medium, trustLevel));
            readLoop(link, in);
        } catch (IOException e) {
            Log.w(TAG, "incoming channel failed", e);
        }
    }

    @Override
    public void confirmChannel(int channelId, int result, ChannelConfirmOptions options) {
        Link link = links.get(channelId);
        if (link == null || link.open) {
            return;
        }
        try {
            if (result == 0) {
                link.write(ACCEPT, body(channelId));
                link.open = true;
                link.listener.onChannelCreatedV2(link.peerDeviceId, link.serviceName, link.info());
            } else {
                link.write(REJECT, body(result));
                drop(link, result, false);
                // the refused channel never came up: its server hears it failed, as a failed create
                link.listener.onChannelCreateFailed(link.peerDeviceId, link.serviceName, channelId, result);
            }
        } catch (IOException e) {
            drop(link, REASON_LINK_LOST, true);
        }
    }

    @Override
    public void reportChannelError(int channelId, int error, byte[] userData) {
        confirmChannel(channelId, error, new ChannelConfirmOptions(null, userData));
    }

    @Override
    public void closeChannel(int channelId, int error) {
        confirmChannel(channelId, error, new ChannelConfirmOptions(null, null));
    }

    // ---- client side

    private int connect(String packageName, String peerDeviceId, InetSocketAddress address, ServiceName serviceName,
                        ClientChannelOptions options, IpcChannelInnerListener listener) {
        int channelId = nextChannelId.getAndIncrement();
        int medium = options.getConnectMediumType() == 0 ? MEDIUM_WLAN : options.getConnectMediumType();
        io.execute(() -> {
            if (address == null) {
                listener.onChannelCreateFailed(peerDeviceId, serviceName, channelId, ERROR_NO_PEER);
                return;
            }
            Link link = null;
            try {
                Socket socket = new Socket();
                socket.connect(address, options.getTimeout() > 0 ? (int) options.getTimeout() : 10000);
                link = new Link(channelId, peerDeviceId, serviceName, listener, socket, medium);
                links.put(channelId, link);
                link.write(OPEN, body(deviceId, serviceName.toMergeString(), channelId, options.getTrustLevel(),
                        medium, packageName == null ? "" : packageName));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int answer = in.readByte();
                if (answer != ACCEPT) {
                    int error = ERROR_NO_SERVICE;
                    if (answer == REJECT && in.available() >= 4) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        error = in(b).readInt();
                    }
                    links.remove(channelId);
                    socket.close();
                    listener.onChannelCreateFailed(peerDeviceId, serviceName, channelId, error);
                    return;
                }
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                link.peerChannelId = in(b).readInt();
                link.open = true;
                listener.onChannelCreatedV2(peerDeviceId, serviceName, link.info());
                readLoop(link, in);
            } catch (IOException e) {
                Log.w(TAG, "connect to " + peerDeviceId + " failed", e);
                if (link == null || !link.open) {
                    links.remove(channelId);
                    listener.onChannelCreateFailed(peerDeviceId, serviceName, channelId, ERROR_CONNECT);
                }
            }
        });
        return channelId;
    }

    @Override
    public int connectChannelWithId(String packageName, String peerDeviceId, ServiceName serviceName,
                                    ClientChannelOptions options, IpcChannelInnerListener listener) {
        return connect(packageName, peerDeviceId, peers.get(peerDeviceId), serviceName, options, listener);
    }

    @Override
    public int connectChannelWithIdV2(String packageName, String peerDeviceId, ServiceName serviceName,
                                      ClientChannelOptionsV2 options, IpcChannelInnerListener listener) {
        return connectChannelWithId(packageName, peerDeviceId, serviceName, options, listener);
    }

    @Override
    public int connectChannel(String packageName, LinkAddress address, ServiceName serviceName,
                              ClientChannelOptions options, IpcChannelInnerListener listener) {
        InetSocketAddress target = null;
        String peer = String.valueOf(address);
        if (address instanceof IpLinkAddress && ((IpLinkAddress) address).getIp() != null) {
            IpLinkAddress.Ip ip = ((IpLinkAddress) address).getIp();
            target = new InetSocketAddress(ip.getIp(), ip.getPort());
            for (Map.Entry<String, InetSocketAddress> e : peers.entrySet()) {
                if (e.getValue().equals(target)) {
                    peer = e.getKey();
                }
            }
        }
        return connect(packageName, peer, target, serviceName, options, listener);
    }

    @Override
    public int connectChannelV2(String packageName, LinkAddress address, ServiceName serviceName,
                                ClientChannelOptionsV2 options, IpcChannelInnerListener listener) {
        return connectChannel(packageName, address, serviceName, options, listener);
    }

    // ---- both sides

    private void readLoop(Link link, DataInputStream in) {
        try {
            while (true) {
                int type = in.readByte();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                if (type == ACCEPT && !link.open) {
                    continue;
                }
                if (type == DATA) {
                    link.listener.onPayloadReceived(link.channelId, b, new PayloadInfo(), 0);
                } else if (type == CLOSE) {
                    drop(link, in(b).readInt(), true);
                    return;
                }
            }
        } catch (IOException e) {
            drop(link, REASON_LINK_LOST, true);
        }
    }

    private void drop(Link link, int reason, boolean notify) {
        if (links.remove(link.channelId) == null) {
            return;
        }
        try {
            link.socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (notify && link.open) {
            link.listener.onChannelRelease(link.channelId, reason);
        }
        link.open = false;
    }

    @Override
    public int sendChannelData(int channelId, byte[] data, Bundle extras, IpcSendResultCallback callback) {
        Link link = links.get(channelId);
        int payloadId = nextPayloadId.getAndIncrement();
        if (link == null || !link.open) {
            callback.onResult(payloadId, "channel closed");
            return 1104000;
        }
        io.execute(() -> {
            try {
                link.write(DATA, data);
                callback.onResult(payloadId, "success");
            } catch (IOException e) {
                callback.onResult(payloadId, "failed: " + e.getMessage());
                drop(link, REASON_LINK_LOST, true);
            }
        });
        return 0;
    }

    @Override
    public int sendFileChannel(int channelId, ParcelFileDescriptor data, Bundle extras, IpcSendResultCallback callback) {
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(data)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return sendChannelData(channelId, out.toByteArray(), extras, callback);
        } catch (IOException e) {
            callback.onResult(nextPayloadId.getAndIncrement(), "failed: " + e.getMessage());
            return 1104000;
        }
    }

    @Override
    public void releaseChannel(int channelId) {
        Link link = links.get(channelId);
        if (link == null) {
            return;
        }
        io.execute(() -> {
            try {
                link.write(CLOSE, body(REASON_PEER_CLOSED));
            } catch (IOException ignored) {
                // the peer sees the socket drop instead
            }
            drop(link, REASON_PEER_CLOSED, true);
        });
    }

    @Override
    public int registerServerChannel(String packageName, ServiceName serviceName, ServerChannelOptions options,
                                     IpcChannelInnerListener listener) {
        if (servers.putIfAbsent(serviceName, listener) != null) {
            return 1103001;
        }
        listener.onServerRegisterStatus(serviceName, 0);
        return 0;
    }

    @Override
    public int registerServerChannelV2(String packageName, ServiceName serviceName, ServerChannelOptionsV2 options,
                                       IpcChannelInnerListener listener) {
        return registerServerChannel(packageName, serviceName, options, listener);
    }

    @Override
    public int unregisterService(ServiceName serviceName) {
        return servers.remove(serviceName) != null ? 0 : 1103000;
    }

    @Override
    public String getSessionId() {
        return DeviceFeatures.toJson(DeviceFeatures.getFeatures());
    }

    @Override
    public Bundle getChannelInfo(int channelId, int infoType) {
        Bundle bundle = new Bundle();
        Link link = links.get(channelId);
        if (link == null) {
            bundle.putInt("result", 1104000);
            return bundle;
        }
        ChannelInfo info = link.info();
        bundle.putInt("result", 0);
        bundle.putInt("mediumType", link.mediumType);
        bundle.putString("address", info.getAddress());
        bundle.putString("local_address", info.getLocalAddress());
        return bundle;
    }

    @Override
    public int queryChannel(int channelId, Bundle query, Bundle result) {
        Bundle info = getChannelInfo(channelId, 0);
        result.putAll(info);
        return info.getInt("result");
    }

    @Override
    public int sendRequest(int channelId, Bundle request) {
        return links.containsKey(channelId) ? 0 : 1104000;
    }

    @Override
    public void setChannelState(int channelId, int port) {
    }

    @Override
    public void setServiceState(ServiceName serviceName, int status) {
    }

    @Override
    public ReturnValueWrapper callRemoteMethod(String peerDeviceId, Bundle request) {
        Bundle values = new Bundle();
        values.putInt("key_medium_type", MEDIUM_WLAN);
        return new ReturnValueWrapper(peers.containsKey(peerDeviceId) ? 0 : ERROR_NO_PEER, values);
    }
}
