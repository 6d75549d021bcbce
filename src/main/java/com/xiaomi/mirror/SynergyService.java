/*
 * Bound service whose binder lets other processes register synergy callbacks and pass relay
 * bundles in. Each callback is kept in a RemoteCallbackList with a cookie built from the caller's
 * package name and process id. Package-targeted events reach only cookies that begin with a given
 * name, while relay on/off events reach every observer. The start, update and stop calls stamp the
 * caller's pid into the bundle and hand it to RelayAppLocalHelper. isSynergyEnabled delegates to
 * ConnectionHelper.hasOtherConnectedDevice.
 */
package com.xiaomi.mirror;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import app.mirror.util.MiscUtils;

import com.xiaomi.mirror.relay.RelayAppLocalHelper;

public class SynergyService extends Service {

    private static final String TAG = "SynergyService";

    public final LocalBinder localBinder = new LocalBinder();

    public SynergyService() {
        Log.d(TAG, "Initialize.");
    }

    public void notifyRelayEnabled(boolean open) {
        // Event 1 means enabled and 0 disabled. The same 1 is sent to a newly registered observer
        // when synergy is already on.
        localBinder.notifyAllObservers(open ? 1 : 0);
    }


    public void notifyRelaySyncForPackage(String packageName) {
        Log.d(TAG, "notifyAppRelaySync, packageName:" + packageName);
        // Event 2 goes only to observers registered under a matching package.
        localBinder.notifyObserversByPackage(packageName, 2);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind, " + intent);
        // Every bind receives the same binder instance.
        return localBinder;
    }

    public final class LocalBinder extends SynergyService2.Stub {
        private static final String TAG = "SynergyService:LocalBinder";

        public final RemoteCallbackList<SynergyCallback> observers = new RemoteCallbackList<>(); //镜像跨进程服务注册的回调


        public void notifyObserversByPackage(String packageName, int event) {
            // Locks on the class because a RemoteCallbackList allows only one broadcast at a time
            // between beginBroadcast and finishBroadcast. The lock serializes the two notify
            // methods.
            synchronized (LocalBinder.class) {
                final int size = observers.beginBroadcast();
                for (int i = 0; i < size; i++) {
                    try {
                        SynergyCallback observer = observers.getBroadcastItem(i);
                        String pkg = (String) observers.getBroadcastCookie(i);
                        if (pkg == null) continue;
                        // Prefix match, so "com.example" also reaches cookies that begin with
                        // "com.example.app". Null cookies are skipped.
                        if (observer != null && pkg.startsWith(packageName)) {
                            observer.onSynergyChanged(event);
                        }
                    } catch (RuntimeException | RemoteException e) {
                        e.printStackTrace();
                    }
                }
                observers.finishBroadcast();
            }
        }

        public void notifyAllObservers(int event) {
            synchronized (LocalBinder.class) {
                final int size = observers.beginBroadcast();
                for (int i = 0; i < size; i++) {
                    try {
                        SynergyCallback observer = observers.getBroadcastItem(i);
                        if (observer != null) {
                            observer.onSynergyChanged(event);
                        }
                    } catch (RuntimeException | RemoteException e) {
                        e.printStackTrace();
                    }
                }
                observers.finishBroadcast();
            }
        }

        @Override
        public boolean isSynergyEnabled() {
            return ConnectionHelper.getInstance().hasOtherConnectedDevice();
        }

        @Override
        public void registerCallback(String pkgName, SynergyCallback callback) {
            // 注册时将包名加入到cookie中
            int callPid = Binder.getCallingPid();
            Log.d(TAG, "registerSynergy, packageName:" + pkgName + ", callingPid:" + callPid);
            // The calling pid is read here, during the incoming binder call, which is the only
            // time it names the caller.
            registerAppObserver(MiscUtils.joinWithTilde(pkgName, callPid), callback);
        }

        @Override
        public void startSynergy(Bundle bundle) {
            //过滤空指针
            if (bundle == null) {
                Log.w(TAG, "showRelayData ignore, bundle is null.");
                return;
            }
            // putInt replaces any relay_app_pid the caller supplied with the real calling pid.
            bundle.putInt("relay_app_pid", Binder.getCallingPid());
            RelayAppLocalHelper.getInstance().onRelaySyncBundle(bundle);
        }

        @Override
        public void updateConfig(Bundle bundle) {
            //过滤空指针
            if (bundle == null) {
                Log.w(TAG, "syncRelayData ignore, bundle is null.");
                return;
            }
            bundle.putInt("relay_app_pid", Binder.getCallingPid());
            RelayAppLocalHelper.getInstance().onRelayBundleAck(bundle);
        }

        @Override
        public void stopSynergy(Bundle bundle) {
            //过滤空指针
            if (bundle == null) {
                Log.w(TAG, "cancelRelayData ignore, bundle is null.");
                return;
            }
            bundle.putInt("relay_app_pid", Binder.getCallingPid());
            RelayAppLocalHelper.getInstance().onRelayCommandBundle(bundle);
        }

        public void registerAppObserver(String processName, SynergyCallback callback) {
            // The process name becomes the broadcast cookie that notifyObserversByPackage matches.
            // A new observer is told 1 right away if synergy is already enabled. No 0 is sent when
            // it is not.
            observers.register(callback, processName);
            Log.d(TAG, "registerAppObserver, processName:" + processName
                    + ", count:" + observers.getRegisteredCallbackCount());
            if (isSynergyEnabled()) {
                try {
                    callback.onSynergyChanged(1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }

        public SynergyService getService() {
            // Returns the outer service to in-process callers that bind locally.
            return SynergyService.this;
        }
    }
}
