/*
 * On global builds, switches off the first physical alphabetic keyboard while any sink is
 * connected and switches it back on once none remain. Callers report every sink connect and
 * disconnect to onSinkStatusChanged on the shared singleton. It keeps a count and registers the
 * device listener only on the first connection, and unregisters it only on the last. The input
 * manager is looked up lazily from the main service. Enabling and disabling go through reflective
 * calls on it.
 */
package app.mirror.util;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import miui.os.Build;

public class GlobalInputUtils {

    private static final String TAG = "GlobalInputUtils";

    /**
     * Number of connected sinks; only the steps to 1 and to 0 change anything, e.g. connect,
     * connect, disconnect leaves 1 with the keyboard still disabled.
     */
    public int refCount;

    public InputManager inputManager;

    public final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {

        @Override
        public void onInputDeviceAdded(int deviceId) {
            MirrorLogger.debug3(TAG, "onInputDeviceAdded deviceId " + deviceId);
            // A device attached mid-session triggers another disable pass, so a newly plugged
            // keyboard is turned off too.
            setOuterKeyBoardStatus(false);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            MirrorLogger.debug3(TAG, "onInputDeviceRemoved deviceId " + deviceId);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };

    public static GlobalInputUtils getInstance() {
        return GlobalInputUtils.Holder.getInstance();
    }

    public void onSinkStatusChanged(boolean connected) {
        if (!Build.IS_GLOBAL_BUILD) return;
        MirrorLogger.debug3(TAG, "onSinkStatusChanged show:" + connected);
        if (inputManager == null) {
            inputManager = (InputManager) Mirror.getMainService().getSystemService(Context.INPUT_SERVICE);
        }
        if (connected) {
            refCount++;
        } else {
            refCount--;
        }
        if (refCount == 1) {
            // Device callbacks are delivered on the app's main handler.
            inputManager.registerInputDeviceListener(deviceListener, Mirror.getApp().getMainHandler());
            setOuterKeyBoardStatus(false);
        } else if (refCount == 0) {
            inputManager.unregisterInputDeviceListener(deviceListener);
            setOuterKeyBoardStatus(true);
        }
    }

    public void setOuterKeyBoardStatus(boolean enabled) {
        if (!Build.IS_GLOBAL_BUILD) return;
        MirrorLogger.debug3(TAG, "setOuterKeyBoardStatus enable:" + enabled);
        if (inputManager == null) {
            inputManager = (InputManager) Mirror.getMainService().getSystemService(Context.INPUT_SERVICE);
        }
        InputDevice keyboardDevice = InputUtils.findKeyboardDevice(inputManager);
        // Acts only when the keyboard's current state differs from the wanted one, so repeated
        // calls do nothing; with no keyboard found nothing happens.
        if (keyboardDevice != null && keyboardDevice.isEnabled() != enabled) {
            showOuterKeyBoard(enabled, keyboardDevice.getId());
        }
    }

    /**
     * Calls the input manager's enable or disable method by name through reflection, so
     * inputManager must already be set, as setOuterKeyBoardStatus ensures.
     */
    public final void showOuterKeyBoard(boolean enable, int deviceId) {
        MirrorLogger.debug3(TAG, "showOuterKeyBoard enable:" + enable + " id:" + deviceId);
        if (enable) {
            ReflectionUtils.invokeMethodOnObject(inputManager, "enableInputDevice", new Class[]{int.class}, deviceId);
        } else {
            ReflectionUtils.invokeMethodOnObject(inputManager, "disableInputDevice", new Class[]{int.class}, deviceId);
        }
    }

    public abstract static class Holder {
        /**
         * Created when Holder is first loaded, so every getInstance call returns this same object.
         */
        public static GlobalInputUtils instance = new GlobalInputUtils();

        public static GlobalInputUtils getInstance() {
            return instance;
        }
    }
}
