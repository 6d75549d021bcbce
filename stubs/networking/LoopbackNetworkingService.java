// Stand-in for the connection service's trusted-device service (NetworkingService): the local device
// and the trusted peers are those of the loopback connection service (continuity.LoopbackConnectionService,
// peers set by the run); each peer runs this app, so it offers the services this device publishes.
// Listeners hear a peer's services when they register and when a peer is added.
package networking;

import android.content.Context;
import android.os.IBinder;
import android.os.SystemProperties;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.DeviceFilter;
import com.xiaomi.continuity.networking.ServiceInfoOption;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import continuity.LoopbackConnectionService;

public class LoopbackNetworkingService extends NetworkingManager.NetworkingManagerStub {
    public static final String COMPONENT = "com.xiaomi.continuity.networking.service.NetworkingService";
    private static LoopbackNetworkingService instance;

    private final LoopbackConnectionService connection;
    private final Map<String, BusinessServiceInfo> published = new ConcurrentHashMap<>();
    private final Map<ServiceListener, String> listeners = new ConcurrentHashMap<>();

    private LoopbackNetworkingService(Context context) {
        connection = LoopbackConnectionService.get(context);
    }

    public static synchronized LoopbackNetworkingService get(Context context) {
        if (instance == null) {
            instance = new LoopbackNetworkingService(context);
        }
        return instance;
    }

    private static TrustedDeviceInfo device(String id) {
        TrustedDeviceInfo info = new TrustedDeviceInfo();
        info.setDeviceId(id);
        info.setDeviceName(SystemProperties.get("persist.continuity.name." + id, id));
        info.setDeviceType(SystemProperties.getInt("persist.continuity.type." + id, 2));
        return info;
    }

    /** A peer came up (the run added it to the connection service): tell the listeners. */
    public void announcePeer(String peerId, String host, int port) {
        connection.addPeer(peerId, host, port);
        TrustedDeviceInfo peer = device(peerId);
        for (Map.Entry<ServiceListener, String> e : listeners.entrySet()) {
            e.getKey().onDeviceUpdated(peer);
            for (BusinessServiceInfo info : published.values()) {
                if (e.getValue() == null || e.getValue().equals(info.getServiceName())) {
                    e.getKey().onServiceAdded(info, peer);
                }
            }
        }
    }

    @Override
    public int subscribeService(BusinessServiceInfo info, String packageName) {
        return publishService(info, null, packageName);
    }

    @Override
    public int publishService(BusinessServiceInfo info, ServiceInfoOption option, String packageName) {
        published.put(info.getServiceName(), info);
        return 0;
    }

    @Override
    public int unpublishService(BusinessServiceInfo info, String packageName) {
        return published.remove(info.getServiceName()) != null ? 0 : 1303001;
    }

    @Override
    public int registerListener(String serviceName, ServiceListener listener) {
        listeners.put(listener, serviceName == null ? "" : serviceName);
        for (String peer : connection.getPeers().keySet()) {
            TrustedDeviceInfo device = device(peer);
            for (BusinessServiceInfo info : published.values()) {
                if (serviceName == null || serviceName.equals(info.getServiceName())) {
                    listener.onServiceAdded(info, device);
                }
            }
        }
        return 0;
    }

    @Override
    public void unregisterListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int updateDeviceState(String property, int network, String packageName) {
        return SystemProperties.getInt("persist.continuity.prop." + property, 0);
    }

    @Override
    public String queryDeviceProperty(String property, int network, String packageName) {
        return SystemProperties.get("persist.continuity.prop." + property, "");
    }

    @Override
    public int addBinderFilter(IBinder token, int type, String serviceName, DeviceFilter filter) {
        return 0;
    }

    @Override
    public int addDeviceFilter(int type, String serviceName, DeviceFilter filter) {
        return 0;
    }

    @Override
    public int removeService(int type, String serviceName) {
        return 0;
    }

    @Override
    public TrustedDeviceInfo getLocalDevice() {
        return device(connection.getDeviceId());
    }

    @Override
    public TrustedDeviceInfo getTrustedDevice(String deviceId) {
        return connection.getPeers().containsKey(deviceId) ? device(deviceId) : null;
    }

    @Override
    public List<TrustedDeviceInfo> getTrustedDevices() {
        List<TrustedDeviceInfo> list = new ArrayList<>();
        for (String peer : connection.getPeers().keySet()) {
            list.add(device(peer));
        }
        return list;
    }

    @Override
    public List<BusinessServiceInfo> getBusinessServices(String serviceName) {
        List<BusinessServiceInfo> list = new ArrayList<>();
        BusinessServiceInfo info = published.get(serviceName);
        if (info != null && !connection.getPeers().isEmpty()) {
            list.add(info);
        }
        return list;
    }
}
