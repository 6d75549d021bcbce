/*
 * Gives apps a client for a bound networking service that publishes and removes service info,
 * registers device-service listeners, runs discovery, and reads device properties and
 * trusted-device records. Most public methods hand a lambda to ServiceConnectionHolder, which runs
 * it against the service's NetworkingManager interface. The matching *Remote helper makes the
 * binder call and turns a RemoteException into a status code or null. Null results are mapped to
 * defaults: 1302000 for status calls, 0 for int properties and false for features. Registered
 * listeners are kept as local stubs in listenerMap, and when the service binder dies that map is
 * cleared and every death callback is posted to the main thread.
 */
package networking;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.DeviceFilter;
import com.xiaomi.continuity.networking.ServiceInfoOption;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import connect.service.ServiceConstants;
import continuity.ContinuityServiceManager;

public class TrustedDeviceManager {
    private static final String TAG = "TrustedDeviceManager";

    public final IBinder binder;
    public final Context context;
    public final String packageName;

    public final ServiceConnectionHolder serviceConnection;

    /**
     * Written from several threads and iterated in onBinderDied; the copy-on-write list keeps that
     * iteration stable while callbacks are added or removed.
     */
    public final List<Runnable> deathCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Maps each app listener to the stub registered with the service, guarded by synchronizing on
     * the map itself. An entry exists from just before registration until unregistration, a failed
     * registration or binder death.
     */
    public final Map<DeviceServiceListener, ServiceListenerStub> listenerMap = new HashMap<>();

    public TrustedDeviceManager(Context context) {
        Objects.requireNonNull(context);
        // Keeps the application context, so the shared singleton does not hold on to the caller's
        // own context.
        this.context = context.getApplicationContext();
        // A local token passed to addBinderFilter when the service supports continuous Apple BLE
        // discovery.
        binder = new Binder();
        packageName = context.getPackageName();

        Intent intent = new Intent();
        intent.setPackage("com.xiaomi.mi_connect_service");
        intent.setClassName("com.xiaomi.mi_connect_service", "com.xiaomi.continuity.networking.service.NetworkingService");
        // Binder death is routed to onBinderDied, and the bound binder is turned into a
        // NetworkingManager through asInterface; binding starts as soon as the manager is built.
        serviceConnection = new ServiceConnectionHolder(context, intent, TAG, NetworkingManager.NetworkingManagerStub::asInterface, this::onBinderDied);
        serviceConnection.connect();
    }

    public static TrustedDeviceManager instance;
    /**
     * Lazily builds one shared manager; the context given on the first call is the one kept, and
     * contexts passed later are ignored.
     */
    public static synchronized TrustedDeviceManager getInstance(Context context) {
        Objects.requireNonNull(context);
        if (instance == null) {
            instance = new TrustedDeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public final boolean hasFeature(String feature) {
        // A null result from the connection is logged and treated as unsupported.
        Boolean hasFeature = serviceConnection.call(manager -> checkFeature(feature, manager));
        if (hasFeature == null) {
            Log.e(TAG, "hasFeature exception");
            return false;
        }
        return hasFeature;
    }

    /**
     * Returns 1302000 when the binder call throws RemoteException.
     */
    public final Integer addServiceInfoRemote(BusinessServiceInfo info, NetworkingManager manager) {
        try {
            return manager.subscribeService(info, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1302000;
    }

    /**
     * Reserves the map entry before the remote call, so a second registration of the same listener
     * is rejected with 1301000 even while the first is still in flight.
     */
    public final Integer addServiceListenerRemote(ServiceConfig config, DeviceServiceListener listener, NetworkingManager manager) {
        try {
            String serviceName = config == null ? null : config.getServiceName();
            ServiceListenerStub listenerStub;
            synchronized (listenerMap) {
                if (listenerMap.containsKey(listener)) {
                    Log.e(TAG, "listener has been registered");
                    return 1301000;
                }
                listenerStub = new ServiceListenerStub(listener);
                listenerMap.put(listener, listenerStub);
            }
            // code stays null if registerListener throws, so the finally block also rolls back on
            // a RemoteException, which is then caught and turned into 1302000.
            Integer code = null;
            try {
                code = manager.registerListener(serviceName, listenerStub);
                return code;
            } finally {
                if (code == null || code != 0) {
                    synchronized (listenerMap) {
                        // Removes the entry only if it still holds this stub, so an entry replaced
                        // in the meantime is left alone, for example after onBinderDied cleared
                        // the map and the listener registered again.
                        if (listenerMap.get(listener) == listenerStub) {
                            listenerMap.remove(listener);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1302000;
    }

    /**
     * 0 is returned both for a real 0 and for a RemoteException, so callers cannot tell them
     * apart.
     */
    public final Integer queryIntProperty(String property, int network, NetworkingManager manager) {
        try {
            return manager.updateDeviceState(property, network, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final String queryProperty(String property, int network, NetworkingManager manager) {
        try {
            String value = manager.queryDeviceProperty(property, network, packageName);
            // An empty build region falls back to "cn"
            if (TextUtils.isEmpty(value) && network == DeviceProperty.PropBuildRegion.getIndex()) {
                value = "cn";
            }
            return value;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The manager argument is unused; the answer comes from ContinuityServiceManager, and any
     * exception counts as unsupported.
     */
    public final Boolean checkFeature(String feature, NetworkingManager manager) {
        try {
            return ContinuityServiceManager.getInstance(this.context).isFeatureSupported(feature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the remote call by feature support. Example: with DEVICE_FILTER supported but not
     * continuous Apple BLE, type 5 returns 1304000 and type 3 goes to addDeviceFilter. With
     * DEVICE_FILTER unsupported, a null filter goes to removeService and a non-null filter returns
     * 1304000.
     */
    public final Integer discoverServicesRemote(int type, String serviceName, DeviceFilter filter, NetworkingManager manager) {
        try {
            boolean isSupportBleApple = false;
            boolean isSupportDeviceFilter = false;
            // If a feature query throws, both flags stay false and the branch without device
            // filters is taken.
            try {
                isSupportDeviceFilter = ContinuityServiceManager.getInstance(this.context).isFeatureSupported("network.DEVICE_FILTER");
                isSupportBleApple = ContinuityServiceManager.getInstance(this.context).isFeatureSupported("network.BLE.CONTINUOUS_APPLE_BLE");
            } catch (Exception ignore) {}
            if (isSupportDeviceFilter) {
                // Without the continuous Apple BLE feature, types 5 and 6 are not supported
                return isSupportBleApple ? manager.addBinderFilter(binder, type, serviceName, filter) : (type == 5 || type == 6) ? 1304000 : manager.addDeviceFilter(type, serviceName, filter);
            }
            else if (filter == null) {
                return manager.removeService(type, serviceName);
            } else {
                return 1304000;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1302000;
    }

    public final Integer addServiceInfoWithOptionRemote(BusinessServiceInfo businessServiceInfo, ServiceInfoOption serviceInfoOption, NetworkingManager manager) {
        try {
            return manager.publishService(businessServiceInfo, serviceInfoOption, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 1302000;
        }
    }

    public final Integer removeServiceInfoRemote(BusinessServiceInfo info, NetworkingManager manager) {
        try {
            return manager.unpublishService(info, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 1302000;
        }
    }

    /**
     * Always returns null; the Object return type only lets it be passed to
     * serviceConnection.call.
     */
    public final Object unregisterListenerRemote(DeviceServiceListener listener, NetworkingManager manager) {
        try {
            ServiceListenerStub listenerStub;
            synchronized (listenerMap) {
                if (!listenerMap.containsKey(listener)) {
                    Log.e(TAG, "listener is not registered");
                    return null;
                }
                listenerStub = listenerMap.get(listener);
                // The entry is dropped before the remote call, so a RemoteException still leaves
                // the listener unregistered locally and a later add of it is accepted.
                listenerMap.remove(listener);
            }
            manager.unregisterListener(listenerStub);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int addServiceInfo(BusinessServiceInfo info) {
        Log.i(TAG, "addServiceInfo, version:" + ServiceConstants.getVersionName());
        // 1303000 comes from the fallback supplier, which is logged as an executor exception; a
        // null code becomes 1302000. The same mapping is used by the other status methods below.
        Integer code = serviceConnection.callOrDefault(manager -> addServiceInfoRemote(info, manager), () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
        return code != null ? code : 1302000;
    }

    public int removeServiceInfo(BusinessServiceInfo info) {
        Integer code = serviceConnection.callOrDefault(manager -> removeServiceInfoRemote(info, manager), () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
        return code != null ? code : 1302000;
    }

    public int addServiceInfoWithOption(BusinessServiceInfo info, ServiceInfoOption option) {
        // option must not be null, since toString is called on it before any check.
        Log.i(TAG, "addServiceInfo, version:" + ServiceConstants.getVersionName() + ", " + option.toString());
        // Without SERVICE_OPTION support, the option is dropped and the info is published through
        // addServiceInfo.
        if (!hasFeature("network.SERVICE_OPTION")) {
            return addServiceInfo(info);
        }
        Integer code = serviceConnection.callOrDefault(manager -> addServiceInfoWithOptionRemote(info, option, manager), () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
        return code != null ? code : 1302000;
    }

    public int getIntProperty(String property, int network) {
        Integer code = serviceConnection.call(manager -> queryIntProperty(property, network, manager));
        return code != null ? code : 0;
    }

    public String getProperty(String property, int network) {
        // May return null, either from the connection or because queryProperty caught a
        // RemoteException.
        return serviceConnection.call(manager -> queryProperty(property, network, manager));
    }

    public int addServiceListener(ServiceConfig config, DeviceServiceListener listener) {
        Log.i(TAG, "addServiceListener, version:" + ServiceConstants.getVersionName());
        Integer code = serviceConnection.callOrDefault(manager -> addServiceListenerRemote(config, listener, manager), () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
        return code != null ? code : 1302000;
    }

    public void removeServiceListener(DeviceServiceListener listener) {
        Log.i(TAG, "removeServiceListener");
        // The result is discarded, so callers get no status back for a removal.
        serviceConnection.call(manager -> unregisterListenerRemote(listener, manager));
    }

    public int discoverServices(int type, String serviceName) {
        // With a null filter, discoverServicesRemote calls removeService when device filters are
        // unsupported.
        return discoverServicesWithFilter(type, serviceName, null);
    }

    public int discoverServicesWithFilter(int type, String serviceName, DeviceFilter filter) {
        Integer code = serviceConnection.callOrDefault(manager -> discoverServicesRemote(type, serviceName, filter, manager), () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
        return code != null ? code : 1302000;
    }

    public TrustedDeviceInfo getLocalDevice() {
        // Returns null when the connection yields nothing or the binder call throws; the three
        // lookups below follow the same pattern.
        return serviceConnection.call(manager -> {
            TrustedDeviceInfo result = null;
            try {
                result = manager.getLocalDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        });
    }

    public TrustedDeviceInfo getTrustedDevice(String deviceId) {
        return serviceConnection.call(manager -> {
            TrustedDeviceInfo result = null;
            try {
                result = manager.getTrustedDevice(deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        });
    }

    public List<TrustedDeviceInfo> getAllTrustedDevices() {
        return serviceConnection.call(manager -> {
            List<TrustedDeviceInfo> result = null;
            try {
                result = manager.getTrustedDevices();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        });
    }

    public List<BusinessServiceInfo> listDevicesByName(String serviceName) {
        return serviceConnection.call(manager -> {
            List<BusinessServiceInfo> result = null;
            try {
                result = manager.getBusinessServices(serviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        });
    }

    /**
     * Wraps an app listener as the binder callback object the service invokes; each callback logs
     * the service name and device, then forwards its arguments unchanged to the wrapped listener.
     */
    public static class ServiceListenerStub extends ServiceListener.ServiceListenerStub {
        public DeviceServiceListener listener;

        public ServiceListenerStub(DeviceServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceAdded(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
            Log.i(TAG, "onServiceOnline, serviceName:" + businessServiceInfo.getServiceName() + ", deviceId:" + trustedDeviceInfo.e());
            listener.onServiceAdded(businessServiceInfo, trustedDeviceInfo);
        }

        @Override
        public void onServiceUpdated(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) {
            Log.i(TAG, "onServiceOffline, serviceName:" + businessServiceInfo.getServiceName() + ", deviceId:" + trustedDeviceInfo.e() + ", reason = " + reason);
            listener.onServiceUpdated(businessServiceInfo, trustedDeviceInfo, reason);
        }

        @Override
        public void onDeviceUpdated(TrustedDeviceInfo trustedDeviceInfo) {
            Log.i(TAG, "onDeviceChanged, deviceId:" + trustedDeviceInfo.e());
            listener.onDeviceUpdated(trustedDeviceInfo);
        }

        @Override
        public void onServiceRemoved(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
            Log.i(TAG, "onServiceChanged, serviceName:" + businessServiceInfo.getServiceName() + ", deviceId:" + trustedDeviceInfo.e());
            listener.onServiceRemoved(businessServiceInfo, trustedDeviceInfo);
        }
    }

    /**
     * Clears listenerMap because stubs registered with the dead service no longer get events, so
     * apps must register their listeners again. Death callbacks are posted to the main looper, so
     * they run on the main thread after this method returns.
     */
    public final synchronized void onBinderDied(){
        Log.d(TAG, "binderDied need notify app.size=" + deathCallbacks.size());
        synchronized (listenerMap) {
            listenerMap.clear();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable runnable : deathCallbacks) {
            handler.post(runnable);
        }
    }

    /**
     * Synchronized with onBinderDied and unregisterDeathCallback, so the contains check and the
     * add happen as one step and each runnable is stored once; adding the same runnable again does
     * nothing.
     */
    public synchronized void registerDeathCallback(Runnable runnable){
        Objects.requireNonNull(runnable);
        if (!deathCallbacks.contains(runnable)){
            deathCallbacks.add(runnable);
        }
        Log.d(TAG, "registerDeathCallback.size=" + deathCallbacks.size());
    }

    public synchronized  void unregisterDeathCallback(Runnable runnable){
        Objects.requireNonNull(runnable);
        // Removing a runnable that was never registered does nothing.
        deathCallbacks.remove(runnable);
        Log.d(TAG, "unregisterDeathCallback.size=" + deathCallbacks.size());
    }
}
