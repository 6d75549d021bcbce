/*
 * Client for a remote device service, reached through ServiceConnector, that answers device
 * queries asynchronously. Each query creates a PendingResult and wraps it in a ResultReceiver that
 * turns the reply Bundle into a value with a ResultParser, then sends the request. A reply code of
 * 0 completes the PendingResult; any other code, or a failure in the call itself, fails it.
 * queryDeviceInfoCompat uses a feature check to choose between a call that returns DeviceInfoV2
 * and one that returns DeviceInfo.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.Objects;

import connect.service.PendingResult;
import connect.service.ServiceConstants;
import continuity.ContinuityServiceManager;

public final class DeviceManager {
    public static DeviceManager instance;
    public final ServiceConnector serviceCaller;
    public final Context appContext;
    public final String packageName;

    public interface ResultParser<T> {
        T parse(Bundle data);
    }

    public static ResultReceiver createReceiver(PendingResult result, ResultParser<?> parser) {
        // Index 1 of the stack trace is the method that called createReceiver, such as
        // queryDeviceInfo. It is used only to label the log line.
        String callName = new Throwable().getStackTrace()[1].getMethodName();
        // With a null Handler, onReceiveResult is not posted to a Looper; it runs on the thread
        // that delivers the result.
        return new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Sets the class loader before the parser reads any parcelable from the bundle, so
                // DeviceInfo or DeviceInfoV2 can be unparcelled.
                resultData.setClassLoader(getClass().getClassLoader());
                // The message is read only on failure. On success msg is empty and the parsed
                // bundle value goes to succeed.
                String msg = (resultCode == 0) ? "" : resultData.getString("message");
                Log.d("NetBusDeviceManager", "%s result code:%s,message:%s", callName, resultCode, msg);
                if (resultCode == 0) {
                    result.succeed(parser.parse(resultData));
                } else {
                    result.fail(resultCode, msg);
                }
            }
        };
    }

    public DeviceManager(Context context) {
        // appContext comes from getApplicationContext and is what isDeviceInfoV2Enabled uses for
        // its feature lookup.
        appContext = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(ServiceConstants.getServicePackage(), "com.xiaomi.continuity.netbus.service.DeviceService");
        serviceCaller = new ServiceConnector(context, intent,
                "NetBusDeviceManager", IDeviceService.DeviceServiceStub::asInterface, () -> {
        });
        packageName = context.getPackageName();
    }

    public static synchronized DeviceManager getInstance(Context context) {
        Objects.requireNonNull(context);

        // Only the first call's context builds the instance; contexts passed in later calls are
        // ignored.
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public static void reportFailure(Exception e, PendingResult result) {
        Log.e("NetBusDeviceManager", e.getMessage(), e, new Object[0]);
        // Failures before any reply use result code -1 with the exception's message, which may be
        // null.
        result.fail(-1, e.getMessage());
    }

    /**
     * 获取自身注册其它设备的状态，与device_id 应一一对应
     *
     * @param deviceId 设备ID
     * @return device_id 所对应的DeviceInfo
     */

    public PendingResult queryDeviceInfo(String deviceId) {
        Objects.requireNonNull(deviceId);

        PendingResult result = new PendingResult();
        ResultReceiver receiver = createReceiver(result,
                bundle -> (DeviceInfo) bundle.getParcelable("result"));
        serviceCaller.executeAsync(
                service -> ((IDeviceService) service).sendRequest(deviceId, receiver),
                e -> reportFailure(e, result));
        return result;
    }


    /**
     * 获取自身注册其它设备的信息
     *
     * @return device_id 所对应的DeviceInfoV2
     */

    public PendingResult queryDeviceInfoCompat(String deviceId) {
        Objects.requireNonNull(deviceId);

        PendingResult result = new PendingResult();
        // The feature check runs on every call. When the feature is supported, sendCommand replies
        // with a DeviceInfoV2 directly; otherwise the DeviceInfo from sendRequest is wrapped by
        // toDeviceInfoV2.
        if (isDeviceInfoV2Enabled()) {
            ResultReceiver receiver = createReceiver(result,
                    bundle -> (DeviceInfoV2) bundle.getParcelable("result"));
            serviceCaller.executeAsync(
                    service -> ((IDeviceService) service).sendCommand(deviceId, receiver),
                    e -> reportFailure(e, result));
        } else {
            ResultReceiver receiver = createReceiver(result, this::toDeviceInfoV2);
            serviceCaller.executeAsync(
                    service -> ((IDeviceService) service).sendRequest(deviceId, receiver),
                    e -> reportFailure(e, result));
        }


        return result;
    }


    public final DeviceInfoV2 wrapDeviceInfo(DeviceInfo info) {
        DeviceInfoV2 deviceInfoV2 = null;
        // A null DeviceInfo gives null rather than a wrapper, so queryDeviceInfoCompat can succeed
        // with null.
        if(info != null){
            deviceInfoV2 = new DeviceInfoV2(info);
        }

        return deviceInfoV2;
    }



    public final boolean isDeviceInfoV2Enabled() {
        return ContinuityServiceManager.getInstance(appContext)
                .isFeatureSupported("device.DEVICE_INFO_V2");
    }


    public final DeviceInfoV2 toDeviceInfoV2(Bundle bundle) {
        return wrapDeviceInfo((DeviceInfo) bundle.getParcelable("result"));
    }

}
