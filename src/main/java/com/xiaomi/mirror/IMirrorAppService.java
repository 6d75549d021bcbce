/*
 * Declares the mirror service contract as plain Java methods. The interface does not extend
 * IInterface, and its Stub extends Binder but overrides nothing, so none of these methods is
 * dispatched from a Binder transaction here.
 */
package com.xiaomi.mirror;

import android.content.ClipData;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IMirrorAppService {
    boolean isWorking();

    void notifyLaunchAppCasting(RemoteAppInfo remoteAppInfo);

    void notifyStartActivity(Intent intent, boolean fullscreen);

    void notifyStartActivityFromRecents(int taskId, Bundle options, boolean checkFullscreen);

    void notifyMoveTaskToBack(IBinder token, boolean nonRoot);

    void notifyGarviZoAppExitStarting();

    void notifyGarviZoAppExitDone();

    int getTotalNumberOfAppCasting();

    @Deprecated
    int getSupportedDragFeatureVersion();

    boolean tryToShareDrag(String packageName, int action, ClipData clipData);

    @Deprecated
    boolean isDeviceInDesktop();

    @Deprecated
    int getRemoteDeviceType();

    @Deprecated
    boolean isDeviceInCasting();

    String getMasterName();

    boolean isAppSupportedCasting(String packageName);

    boolean isMirrorFloatWindowShow();

    void notifyOpenGarviZoAppDone();

    void deliverRemoteAppInfo(RemoteAppInfo remoteAppInfo);

    void notifyStopCastingAndStartGarviZoApp(int type);

    void notifyInputTypeAndPos(int keyType, int posX, int posY);

    /**
     * Abstract, so a subclass must implement every method; as a Binder it has only the inherited
     * default transaction handling.
     */
    abstract class Stub extends Binder implements IMirrorAppService {
    }

    /**
     * Device type codes numbered 0 through 4, where 0 means unknown.
     */
    int REMOTE_DEVICE_TYPE_UNKNOWN = 0;
    int REMOTE_DEVICE_TYPE_PAD = 1;
    int REMOTE_DEVICE_TYPE_PC = 2;
    int REMOTE_DEVICE_TYPE_CAR = 3;
    int REMOTE_DEVICE_TYPE_PHONE = 4;
}
