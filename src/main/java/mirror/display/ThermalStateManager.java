/*
 * Tracks the device temperature and the casting-with-camera state, and passes both on to local
 * listeners, other components and remote per-device callbacks. The single instance is created
 * lazily through InstanceHolder and does nothing on pads. Elsewhere its constructor reads the
 * board sensor once on a background task, registers a broadcast receiver for casting changes and
 * binds an external thermal service. When that service connects, the casting state is queried and
 * a threshold listener is registered. Each temperature event then updates the shared temperature
 * field, notifies listeners, reports warning levels once each and forwards the value to every
 * registered remote callback.
 */
package mirror.display;

import app.cast.BinderHolder;

import thermal.IThermalListener;
import thermal.IThermalService;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.TemperatureCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.mirror.util.DeviceUtils2;

import app.common.SdkCompatUtils;

import car.CarConnectManager;

import app.report.CarReportUtils;

import app.report.MiReportUtils;

public class ThermalStateManager {
    /**
     * One-shot flags for the two warning reports in onTemperatureChanged; only reset() clears
     * them.
     */
    public boolean thermalWarning42Sent;
    public boolean thermalWarning48Sent;
    public ThermalCastingReceiver castingReceiver;
    /**
     * Last known temperature as the sensor or service reports it, 0 until the first read or event.
     * It is volatile because the startup task, the service callback thread and readers touch it
     * without locking.
     */
    public volatile int temperature;
    public volatile boolean inCasting;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
     * a snapshot.
     */
    public CopyOnWriteArrayList<ThermalListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one remote callback per device id; a binder death removes that device's entry.
     */
    public Map<String, BinderHolder> temperatureCallbacks = new ConcurrentHashMap<>();
    /**
     * Last state string from the service; it stays null until the first onThermalStateChanged.
     */
    public volatile String thermalState;
    public IThermalListener thermalCallback;
    /**
     * Set on connect and nulled on disconnect; queryCastingState copies it before using it.
     */
    public IThermalService thermalService;
    
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen once across threads.
     */
    public abstract static class InstanceHolder {
        public static final ThermalStateManager INSTANCE = new ThermalStateManager();

        public static ThermalStateManager get() {
            return INSTANCE;
        }
    }
    
    public static ThermalStateManager getInstance() {
        return InstanceHolder.get();
    }
    
    /**
     * Pads return before any setup, so they get no receiver or binding, and temperature and
     * inCasting keep their defaults. serviceConnection is set by a field initializer, so it
     * already exists when bindThermalService runs at the end.
     */
    public ThermalStateManager() {
        if (DeviceUtils2.isPad()) {
            return;
        }
        Mirror.runNamedTask("getTemperature", (() -> {
            int temp = readBoardTemperature();
            // Integer.MIN_VALUE marks a failed read, which leaves the field untouched.
            if (temp != Integer.MIN_VALUE && this.temperature != temp) {
                this.temperature = temp;
            }
        }));
        this.castingReceiver = new ThermalCastingReceiver();
        IntentFilter filter = new IntentFilter("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED");
        SdkCompatUtils.registerReceiverCompat(
                Mirror.getApp().getApplicationContext(),
                this.castingReceiver,
                filter,
                null,
                null,
                Context.RECEIVER_EXPORTED
        );
        bindThermalService();
    }
    
    /**
     * Only a state of 1 counts as casting; any other value means not casting. Listeners and
     * DetectMirrorState hear only real changes, so two broadcasts of 1 in a row notify once.
     */
    public final void updateCastingState(int powerState) {
        boolean newCasting = powerState == 1;
        if (newCasting != this.inCasting) {
            this.inCasting = newCasting;
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ThermalListener listener = (ThermalListener)iterator.next();
                listener.onCastingChanged(newCasting);
            }
            DetectMirrorState.getInstance().onCameraStateChanged(newCasting);
        }
    }
    
    // Returns Integer.MIN_VALUE when the board sensor can't be read.
    public static int readBoardTemperature() {
        // The first line of the sysfs file is parsed as an integer. A missing file, an empty file
        // or non-numeric text yields the sentinel, and the reader is closed in every case.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_message/board_sensor_temp"));
            String temp = reader.readLine();
            MirrorLogger.debug3("PowerKeeperStateManager", "temp:" + temp);
            return temp != null ? Integer.parseInt(temp) : Integer.MIN_VALUE;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return Integer.MIN_VALUE;
    }
    
    public int getTemperature() {
        return this.temperature;
    }
    
    public boolean isInCasting() {
        return this.inCasting;
    }
    
    public void addListener(ThermalListener listener) {
        this.listeners.add(listener);
    }
    
    public void removeListener(ThermalListener listener) {
        this.listeners.remove(listener);
    }
    
    /**
     * The death handler is linked before the holder is stored, then any holder it replaced is
     * unlinked, so the old binder's death can't remove the new entry for the same device. The
     * current temperature goes to the new holder at once, so a new caller has a value before the
     * next change.
     */
    public void registerTemperatureCallback(final String deviceId, TemperatureCallback callback) {
        MirrorLogger.info3("PowerKeeperStateManager", "registerTemperatureCallback " + deviceId);
        BinderHolder holder = new BinderHolder(callback, () -> {
            MirrorLogger.info3("PowerKeeperStateManager", "ITemperatureCallback death " + deviceId);
            this.temperatureCallbacks.remove(deviceId);
        });
        holder.linkDeath();
        BinderHolder oldHolder = this.temperatureCallbacks.put(deviceId, holder);
        if (oldHolder != null) {
            oldHolder.unlinkDeath();
        }
        holder.sendCommand(this.temperature);
    }
    
    /**
     * Removes the entry by device id even if the passed callback is a different binder; the
     * mismatch is only logged.
     */
    public void unregisterTemperatureCallback(String deviceId, TemperatureCallback callback) {
        MirrorLogger.info3("PowerKeeperStateManager", "unregisterTemperatureCallback " + deviceId);
        BinderHolder holder = this.temperatureCallbacks.remove(deviceId);
        if (holder == null) {
            return;
        }
        if (!Objects.equals(holder.getBinder(), callback.asBinder())) {
            MirrorLogger.info3("PowerKeeperStateManager", "unregisterTemperatureCallback callback not match");
        }
        holder.unlinkDeath();
    }
    
    /**
     * Flag 1 is Context.BIND_AUTO_CREATE. A false result is only logged and a SecurityException is
     * caught. Either way thermalService stays null, so no query or listener registration happens.
     */
    public final void bindThermalService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.thermal.ThermalService"));
        try {
            boolean isSuccess = Mirror.getApp().bindService(serviceIntent, this.serviceConnection, 1);
            MirrorLogger.debug3("PowerKeeperStateManager", "bindThermalScenarService result:" + isSuccess);
        } catch (SecurityException e) {
            MirrorLogger.error3("PowerKeeperStateManager", "bindService failed:" + e);
        }
    }
    
    /**
     * The service is copied to a local so the background task keeps its reference even if
     * onServiceDisconnected nulls the field meanwhile. The remote call runs off the caller's
     * thread.
     */
    public final void queryCastingState() {
        IThermalService service = this.thermalService;
        if (service != null) {
            Mirror.runNamedTask("check InCastingWithCamera state", () -> {
                try {
                    int powerState = service.isInCastingWithCamera();
                    MirrorLogger.debug3("PowerKeeperStateManager", "isInCastingWithCamera=" + powerState);
                    this.updateCastingState(powerState);
                } catch (RemoteException e) {
                    MirrorLogger.debug3("PowerKeeperStateManager", "isInCastingWithCamera is error" + e);
                }
            });
        }
    }
    
    /**
     * Called after each connection with thermalService non-null, and every call builds a fresh
     * callback. The thresholds run from 30000 to 52000 in steps of 1000.
     */
    public void registerThermalListener() {
        this.thermalCallback = new IThermalListener.Stub() {
            @Override
            public void onThermalStateChanged(String state) {
                ThermalStateManager.this.thermalState = state;
                for (ThermalListener listener : ThermalStateManager.this.listeners) {
                    listener.onThermalStateChanged(state);
                }
            }
            
            @Override
            public void onTemperatureChanged(int temperature) {
                MirrorLogger.debug3("PowerKeeperStateManager",
                        "DetectMirror onTemperatureChanged temp:" + temperature);
                
                // The car report reads the previous value from the field before it is overwritten
                // below, so this order matters.
                if (CarConnectManager.getInstance().isConnected()) {
                    CarReportUtils.reportTemperatureChange(ThermalStateManager.this.temperature, temperature);
                }
                
                ThermalStateManager.this.temperature = temperature;
                for (ThermalListener listener : ThermalStateManager.this.listeners) {
                    listener.onTemperatureChanged(temperature);
                }
                
                CarConnectManager.getInstance().updateTemperature(temperature);
                DetectMirrorState.getInstance().onTemperatureChanged(
                        false, temperature);
                
                // Each warning level is reported once until reset() is called.
                DisplayManagerImpl displayManagerImpl = DisplayManagerImpl.getInstance();
                if (!CarConnectManager.getInstance().isConnected()
                        && displayManagerImpl != null
                        && displayManagerImpl.isDisplayActive(0)) {
                    // Example: a first event of 49000 with neither flag set takes only the first
                    // branch and sets the lower flag. The higher level is reported on a later
                    // event at 48000 or above.
                    if (temperature >= 42000 && !ThermalStateManager.this.thermalWarning42Sent) {
                        MiReportUtils.reportTemperatureChange(true, false);
                        ThermalStateManager.this.thermalWarning42Sent = true;
                    } else if (temperature >= 48000 && !ThermalStateManager.this.thermalWarning48Sent) {
                        MiReportUtils.reportTemperatureChange(false, true);
                        ThermalStateManager.this.thermalWarning48Sent = true;
                    }
                }
                
                for (BinderHolder binderHolder : ThermalStateManager.this.temperatureCallbacks.values()) {
                    binderHolder.sendCommand(temperature);
                }
            }
        };
        // Any Throwable is caught, so a failed registration is logged instead of escaping the
        // connection callback.
        try {
            this.thermalService.registerThermalListener(new int[]{
                    30000, 31000, 32000, 33000, 34000, 35000, 36000, 37000, 38000, 39000,
                    40000, 41000, 42000, 43000, 44000, 45000, 46000, 47000, 48000, 49000,
                    50000, 51000, 52000
            }, this.thermalCallback);
        } catch (Throwable e) {
            MirrorLogger.error2("PowerKeeperStateManager", "registerThermalListener failed", e);
        }
    }
    
    /**
     * Clears both warning flags so each level can be reported again.
     */
    public void reset() {
        this.thermalWarning42Sent = false;
        this.thermalWarning48Sent = false;
    }
    
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null stub result skips the query and registration, since registerThermalListener
            // dereferences the service.
            ThermalStateManager.this.thermalService = IThermalService.Stub.asInterface(service);
            if (ThermalStateManager.this.thermalService != null) {
                ThermalStateManager.this.queryCastingState();
                ThermalStateManager.this.registerThermalListener();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; a later reconnect runs onServiceConnected again and
            // registers a new listener.
            ThermalStateManager.this.thermalService = null;
        }
    };
    
    /**
     * Callbacks may arrive on different threads: the service callback thread, the broadcast
     * receiver or the background query task.
     */
    public interface ThermalListener {
        void onTemperatureChanged(int temperature);
        
        void onThermalStateChanged(String state);
        
        void onCastingChanged(boolean inCasting);
    }
    
    public class ThermalCastingReceiver extends BroadcastReceiver {
        public ThermalCastingReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED".equals(action)) {
                    // A missing state extra defaults to 0, which counts as not casting.
                    int powerState = intent.getIntExtra("state", 0);
                    MirrorLogger.debug3("PowerKeeperStateManager", "action:" + action + ", powerState:" + powerState);
                    ThermalStateManager.this.updateCastingState(powerState);
                }
                
            }
        }
    }
}
