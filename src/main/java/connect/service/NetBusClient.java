/*
 * Wraps a NetBusManager in one lazily created, process-wide instance and forwards lookups of a
 * device name by integer id to it.
 */
package connect.service;

import android.content.Context;

import com.xiaomi.continuity.netbus.NetBusManager;

import java.util.Objects;

public class NetBusClient {

    public final NetBusManager netBusManager;

    public NetBusClient(Context context) {
        netBusManager = NetBusManager.l(context);
    }

    public static NetBusClient instance;

    /**
     * Synchronized so that only one instance is built; the instance keeps the application context,
     * and on later calls the context argument is only null-checked.
     */
    public static synchronized NetBusClient getInstance(Context context) {
        Objects.requireNonNull(context);
        if (instance == null) {
            instance = new NetBusClient(context.getApplicationContext());
        }
        return instance;
    }

    public String getDeviceNameById(int deviceId) {
        return netBusManager.j(deviceId);
    }

}
