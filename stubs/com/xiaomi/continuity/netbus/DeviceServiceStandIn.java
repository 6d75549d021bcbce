// Stand-in for the connection service's device service (com.xiaomi.mi_connect_service/
// com.xiaomi.continuity.netbus.service.DeviceService): answers the app's device-info queries for the
// trusted devices of the loopback networking service (networking.LoopbackNetworkingService), with
// their id, name and type; for any other device it answers a failure with a message.
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import networking.LoopbackNetworkingService;

public class DeviceServiceStandIn extends Binder implements IDeviceService {
    public static final String PACKAGE = "com.xiaomi.mi_connect_service";
    public static final String CLASS = "com.xiaomi.continuity.netbus.service.DeviceService";
    private final Context context;

    public DeviceServiceStandIn(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public void sendRequest(String deviceId, ResultReceiver receiver) {
        answer(deviceId, receiver, false);
    }

    @Override
    public void sendCommand(String deviceId, ResultReceiver receiver) {
        answer(deviceId, receiver, true);
    }

    private void answer(String deviceId, ResultReceiver receiver, boolean v2) {
        TrustedDeviceInfo peer = LoopbackNetworkingService.get(context).getTrustedDevice(deviceId);
        Bundle result = new Bundle();
        if (peer == null) {
            result.putString("message", "no trusted device " + deviceId);
            receiver.send(1, result);
            return;
        }
        DeviceInfo info = new DeviceInfo(peer.getDeviceId(), peer.getDeviceName(), peer.getDeviceType());
        result.putParcelable("result", v2 ? new DeviceInfoV2(info) : info);
        receiver.send(0, result);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
