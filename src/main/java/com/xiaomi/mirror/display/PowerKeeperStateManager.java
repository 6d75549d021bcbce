/*
 * Tracks whether an external thermal service reports a high-power casting state, and tells
 * registered observers when that flag flips. The singleton's constructor registers a broadcast
 * receiver and binds the service; fold-screen devices skip both. Once the service connects, the
 * current value is read once on a worker thread, applied on the main handler, and the service is
 * then unbound. After that, only broadcasts update the state. checkStateChange is the single place
 * that writes the flag and calls observers, and it runs on the main thread.
 */
package com.xiaomi.mirror.display;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.MainThread;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.DeviceUtils;

import d.e.b.a.IThermalService;

import java.util.ArrayList;
import java.util.List;

public class PowerKeeperStateManager {
    public static final String TAG = "PowerKeeperStateManager";
    public static final String PACKAGE_POWERKEEPER = "com.miui.powerkeeper";
    public static final String CLASS_POWERKEEPER_SERVICE = "com.miui.powerkeeper.thermal.ThermalService";
    public static final String BROADCAST_ACTION = "com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED";
    public static final String BROADCAST_KEY_POWER_KEEPER_SATATE_EXTEA = "state";
    /**
     * Only POWER_HIGH counts as high in checkStateChange. Every other value, unknown ones
     * included, is treated as low.
     */
    public static final int POWER_HIGH = 1;
    public static final int POWER_LOW = 0;
    public IThermalService mService;
    /**
     * The state starts low, and observers are called only when it changes.
     */
    public boolean mIsHighPowerState = false;
    public List<PowerKeeperStateObserver> mObservers = new ArrayList<>();
    public ThermalScenarioReceiver mReceiver;

    /**
     * The holder class delays construction, and with it the receiver registration and the binding,
     * until the first call. Class initialization makes that happen once.
     */
    public static PowerKeeperStateManager getInstance() {
        return Holder.sInstance;
    }

    public static class Holder {
        public static final PowerKeeperStateManager sInstance = new PowerKeeperStateManager();
    }

    /**
     * On fold-screen devices nothing is registered or bound and mReceiver stays null, so the state
     * stays low and no observer is ever called.
     */
    private PowerKeeperStateManager() {
        if (DeviceUtils.isFoldScreenDevice()) {
            return;
        }
        mReceiver = new ThermalScenarioReceiver();
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        // RECEIVER_EXPORTED lets a broadcast sent from another app's package reach this receiver.
        Mirror.getInstance().getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        bindThermalScenarService();
    }

    public boolean isHighPowerState() {
        return mIsHighPowerState;
    }

    @MainThread
    public void register(PowerKeeperStateObserver observer) {
        // There is no duplicate check, so an observer added twice is called twice for each change.
        // The list is not synchronized, so calls must stay on the main thread as the annotation
        // says.
        mObservers.add(observer);
    }

    @MainThread
    public void unregister(PowerKeeperStateObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * A SecurityException is only logged. In that case mService stays null and only broadcasts can
     * change the state.
     */
    private void bindThermalScenarService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_POWERKEEPER, CLASS_POWERKEEPER_SERVICE));
        try {
            boolean result = Mirror.getInstance().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Logs.d(TAG, "bindThermalScenarService result:" + result);
        } catch (SecurityException se) {
            Logs.e(TAG, "bindService failed:" + se);
        }
    }

    private void unbindThermalScenarService() {
        Mirror.getInstance().unbindService(mConnection);
    }

    private void checkInCastingWithCamera() {
        // Captured locally so a disconnect on another thread cannot null it mid-call
        IThermalService service = mService;
        if (service != null) {
            // The binder call runs off the main thread, and its result is posted back to the main
            // handler. This keeps checkStateChange on the same thread as register and unregister.
            Mirror.execute("check InCastingWithCamera state", () -> {
                try {
                    int powerState = service.isInCastingWithCamera();
                    Logs.d(TAG,"isInCastingWithCamera=" + powerState);
                    Mirror.getInstance().getMainHandler().post(() -> {
                        checkStateChange(powerState);
                        // The service is unbound right after the first reading, so later changes
                        // arrive only through the receiver.
                        unbindThermalScenarService();
                    });
                } catch (RemoteException e) {
                    // On a remote failure no state is applied and the service is not unbound.
                    Logs.d(TAG, "isInCastingWithCamera is error" + e);
                }
            });
        }
    }

    /**
     * For example, if the state is low and powerState is 1, the flag becomes true and each
     * observer gets onStateChange(true). A second 1 calls no one, and a later 0 sets the flag back
     * to false.
     */
    private void checkStateChange(int powerState) {
        boolean isHighPowerState = powerState == POWER_HIGH;
        if (isHighPowerState != mIsHighPowerState) {
            mIsHighPowerState = isHighPowerState;
            // The list is iterated directly, so an observer that registers or unregisters inside
            // onStateChange may cause a ConcurrentModificationException.
            for (PowerKeeperStateObserver observer : mObservers) {
                observer.onStateChange(mIsHighPowerState);
            }
        }
    }

    public class ThermalScenarioReceiver extends BroadcastReceiver {

        private ThermalScenarioReceiver() {
        }

        /**
         * The receiver was registered without a handler, so this runs on the main thread like the
         * posted check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (BROADCAST_ACTION.equals(action)) {
                // If the extra is missing, the value is read as POWER_LOW.
                int powerState = intent.getIntExtra(BROADCAST_KEY_POWER_KEEPER_SATATE_EXTEA, POWER_LOW);
                Logs.d(TAG, "action:" + action + ", powerState:" + powerState);
                checkStateChange(powerState);
            }
        }
    }

    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If asInterface returns null, no query is made and the state is left as it is.
            mService = IThermalService.Stub.asInterface(service);
            if (mService != null) {
                checkInCastingWithCamera();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    public interface PowerKeeperStateObserver {
        void onStateChange(boolean isHighTemp);
    }
}
