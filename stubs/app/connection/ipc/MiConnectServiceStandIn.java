// Stand-in for the IDM connection service (com.xiaomi.mi_connect_service/.MiConnectService): keeps the
// clients, servers and services the app registers, their discovery state and event callbacks, and
// answers from that state. Its version is system property "persist.idm.version" (default 6). It finds
// no devices itself: the app's devices come through the continuity connection service
// (continuity.LoopbackConnectionService).
package app.connection.ipc;

import android.os.SystemProperties;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MiConnectServiceStandIn extends IMiConnect.Stub {
    public static final String PACKAGE = "com.xiaomi.mi_connect_service";
    public static final String CLASS = "com.xiaomi.mi_connect_service.MiConnectService";
    private static MiConnectServiceStandIn instance;

    private final Map<String, IdmClientCallback> clients = new ConcurrentHashMap<>();
    private final Map<String, IdmServiceProcCallback> servers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> services = new ConcurrentHashMap<>();
    private final Map<String, byte[]> eventCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, ConnectionCallback> connections = new ConcurrentHashMap<>();
    private final Set<String> discovering = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static synchronized MiConnectServiceStandIn get() {
        if (instance == null) {
            instance = new MiConnectServiceStandIn();
        }
        return instance;
    }

    public boolean isDiscovering(String clientId) {
        return discovering.contains(clientId);
    }

    @Override public int getVersion() { return SystemProperties.getInt("persist.idm.version", 6); }
    @Override public byte[] getDeviceInfo(String clientId) { return null; }

    @Override
    public String z1(String clientId, byte[] registerClient, IdmClientCallback callback) {
        clients.put(clientId, callback);
        return clientId;
    }

    @Override public void C(String clientId, byte[] startDiscovery) { discovering.add(clientId); }
    @Override public void y0(String clientId, byte[] stopDiscovery) { discovering.remove(clientId); }
    @Override public void A1(String clientId, byte[] connParam) { }
    @Override public void g2(String clientId, byte[] disconnect) { }
    @Override public byte[] Y0(String clientId, byte[] request) { return null; }

    @Override
    public int c2(String clientId, byte[] setEventCallback) {
        eventCallbacks.put(clientId, setEventCallback);
        return 0;
    }

    @Override public void M1(String clientId, byte[] acceptConnection) { }

    @Override
    public void G0(String clientId) {
        clients.remove(clientId);
        discovering.remove(clientId);
        eventCallbacks.remove(clientId);
    }

    @Override public int J0(String clientId, byte[] eventResponse) { return clients.containsKey(clientId) ? 0 : -1; }
    @Override public int notifyEvent(String clientId, byte[] event) { return servers.containsKey(clientId) ? 0 : -1; }

    @Override
    public int createConnection(String clientId, byte[] connParam, ConnectionCallback callback) {
        int id = nextId.getAndIncrement();
        connections.put(id, callback);
        return id;
    }

    @Override
    public int destroyConnection(String clientId, byte[] connParam) {
        return 0;
    }

    @Override
    public int registerIdmServer(String clientId, byte[] param, IdmServiceProcCallback callback) {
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
        return serviceId;
    }

    @Override
    public void updateService(String clientId, String serviceId, byte[] param) {
        services.put(serviceId, param);
    }

    @Override public void acceptInvitation(String clientId, byte[] param) { }
    @Override public void sendConnectServiceResponse(String clientId, byte[] param) { }
    @Override public void sendSubscribeEventResult(String clientId, byte[] result) { }
    @Override public void sendResponse(String clientId, byte[] response) { }
}
