/*
 * Static Bluetooth helpers that check whether the default adapter is on and read a global setting
 * for a restricted, half-enabled state. They can also turn the adapter on asynchronously.
 * openBluetooth reports failure at once when no adapter exists. Success arrives later through a
 * state-receiver listener that removes itself after the first on event.
 */
package app.mirror.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;

public abstract class BluetoothController {
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter==null){
            MirrorLogger.error3("SensorController","btAdapter is null");
            return false;
        }
        return btAdapter.isEnabled();
    }

    public static boolean isBluetoothHalfEnabled(Context context) {
        if(context==null){
            MirrorLogger.error3("SensorController","isBTHalfEnabled get context = null");
            return false;
        }
        // Returns true only when the global setting is exactly 1; a missing setting falls back to
        // 0 and gives false.
        return Settings.Global.getInt(context.getContentResolver(), "bluetooth_restricte_state", 0) == 1;
    }

    public static void openBluetooth(OpenCallback callback){
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            MirrorLogger.error3("SensorController", "btAdapter is null");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        MirrorLogger.debug3("SensorController", "openBT");
        btAdapter.enable();
        // The receiver is set up after enable() is requested, so the callback depends on a later
        // on transition being delivered. onSuccess fires at most once per call because the
        // listener removes itself; off events are ignored.
        BluetoothStatusReceiver bluetoothStatusReceiver = new BluetoothStatusReceiver();
        bluetoothStatusReceiver.register(Mirror.getApp());
        bluetoothStatusReceiver.addListener(new BluetoothStatusReceiver.StateListener() {
            @Override
            public void onOn() {
                bluetoothStatusReceiver.removeListener(this);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onOff() {
            }
        });
    }

    /**
     * Callers may pass null, since every callback use in openBluetooth checks for it.
     */
    public interface OpenCallback {
        void onSuccess();

        void onFailure();
    }

}
