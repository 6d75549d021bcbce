/*
 * Wraps MirrorManager and MiuiInputManager, reached mostly through reflection, to drive
 * cross-device sharing: cursor placement and hiding, touchpad button state, drag listening and
 * cancelling, and the share socket listener. A lazily built singleton looks up both managers once
 * and reads a share version and a velocity flag, falling back to defaults when those lookups fail.
 * Drag and cursor events arrive through dynamic proxies of listener interfaces loaded by name, and
 * these proxies forward the events to the caller's DragCallback or InputEventCallback. The proxy
 * fields also serve as the registered state, so a second register is refused until the matching
 * unregister succeeds. An input device listener keeps a snapshot of connected devices, and
 * getVirtualDeviceId picks a device from that snapshot by fixed vendor and product ids.
 */
package app.share;

import app.message3.DeviceStatus2;
import app.sharing.ShareLyraMessageProcessor;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.InputDevice;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import miui.hardware.input.MiuiInputManager;

import app.mirror.util.ReflectionUtils;

/**
 * @noinspection JavaReflectionInvocation
 */
public class ShareMirrorManager {

    public final String tag = "ShareMirrorManager";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    public static volatile ShareMirrorManager instance;

    /**
     * Held as Object and cast or reflected on at each use; null when the constructor's lookup
     * failed, which isManagersReady reports.
     */
    public Object miuiInputManager;
    public Object mirrorManager;

    /**
     * Proxy implementing the drag listener interface; non-null means registered, and
     * registerDragListener refuses a second registration until this is cleared.
     */
    public Object dragListener;

    /**
     * Same role as dragListener, for the cursor position listener.
     */
    public Object cursorPositionListener;

    public InputManager.InputDeviceListener inputDeviceListener;

    /**
     * Snapshot rebuilt by refreshInputDevices; it may hold null entries for ids that vanished
     * between the id query and the lookup.
     */
    public ArrayList<InputDevice> inputDevices = new ArrayList<>();

    /**
     * Stays 1 (and the flag below stays false) when the constructor fails early or when
     * initDeviceShareVersion or initSupportDisableVelocityDevice throws.
     */
    public int deviceShareVersion = 1;
    public boolean supportDisableVelocityDevice = false;

    public ShareMirrorManager() {
        try {
            // Both instances come from static factory methods invoked with a null receiver; if the
            // second lookup fails, mirrorManager stays set while miuiInputManager stays null.
            Method getMInstance = MirrorManager.class.getDeclaredMethod("get");
            mirrorManager = getMInstance.invoke(null);

            Method miuiGetMInstance = MiuiInputManager.class.getMethod("getInstance");
            miuiInputManager = miuiGetMInstance.invoke(null);
        } catch (Exception e) {
            MirrorLogger.error3(tag, "Failed to initialize managers: " + e.getMessage());
            // Returning here skips the version and flag reads, so both keep their defaults.
            return;
        }

        initDeviceShareVersion(miuiInputManager);
        initSupportDisableVelocityDevice(MiuiInputManager.class);

        MirrorLogger.info3(tag, "mSupportDisableVelocityDevice:" + supportDisableVelocityDevice + " mDeviceShareVersion:" + deviceShareVersion);
    }

    /**
     * The unsynchronized check avoids locking once the instance is built, and the second check
     * inside the lock stops two threads from both constructing it. A failed constructor still
     * yields a stored instance, so isManagersReady is the way to tell whether it is usable.
     */
    public static ShareMirrorManager getInstance() {
        if (instance == null) {
            synchronized (ShareMirrorManager.class) {
                if (instance == null) {
                    instance = new ShareMirrorManager();
                }
            }
        }
        return instance;
    }

    public void setTouchpadButtonState(int buttons, boolean classicButtonState) {
        // NoSuchMethodError is caught because this direct call links against MiuiInputManager, and
        // a framework lacking setTouchpadButtonState throws that error at run time rather than an
        // exception; a null manager ends up here as a NullPointerException.
        try {
            ((MiuiInputManager) miuiInputManager).setTouchpadButtonState(buttons, classicButtonState);
        } catch (NoSuchMethodError | Exception e) {
            MirrorLogger.warn3(tag, "setTouchpadButtonState error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread, unlike unregisterDragListener; the field is cleared only after
     * a successful unregister, so on failure it stays set and registerCursorPositionListener keeps
     * refusing.
     */
    public void unregisterCursorPositionListener() {
        if (cursorPositionListener == null) {
            Log.e(tag, "no mCursorPositionChangedListener!");
            return;
        }
        // A null class means the nested interface is absent, and nothing is done.
        Class listenerClass = loadCursorPositionListenerClass();
        if (listenerClass == null) {
            return;
        }
        Method unregisterListenerMethod = null;
        try {
            unregisterListenerMethod = mirrorManager.getClass().getMethod("unregisterCursorPositionListener",
                    listenerClass);
        } catch (NoSuchMethodException e) {
            Log.e(tag, "NoSuchMethodException, unregisterCursorPositionListener");
            return;
        }
        try {
            unregisterListenerMethod.invoke(mirrorManager, cursorPositionListener);
            Log.e(tag, "unregisterCursorPositionListenerMethod success");
            cursorPositionListener = null;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(tag, "unregisterCursorPositionListenerMethod failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts the work to the main thread, so the dragListener check and the clearing happen when
     * the runnable runs rather than at call time, and this method returns before the unregister is
     * done.
     */
    public void unregisterDragListener() {
        MirrorLogger.debug3(tag, "unregisterDragListener");
        Mirror.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dragListener == null) {
                    MirrorLogger.error3(tag, "no mDragListener!");
                    return;
                }
                Class listenerClass = loadDragListenerClass();
                if (listenerClass == null) {
                    return;
                }
                Method unregisterListenerMethod = null;
                try {
                    // The reflective lookup is matched on the same interface type that
                    // registerDragListener uses.
                    unregisterListenerMethod = getMirrorManager(ShareMirrorManager.this).getClass().getMethod("unregisterDragListener",
                            listenerClass);
                } catch (NoSuchMethodException e) {
                    MirrorLogger.error3(tag, "NoSuchMethodException, unregisterDragListener");
                    return;
                }
                try {
                    unregisterListenerMethod.invoke(getMirrorManager(ShareMirrorManager.this), getDragListener(ShareMirrorManager.this));
                    MirrorLogger.info3(tag, "unregisterDragListenerMethod success");
                    // Cleared only on success, so a failed unregister leaves the listener recorded
                    // and blocks re-registration.
                    setDragListener(ShareMirrorManager.this, null);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    MirrorLogger.error3(tag, "unregisterDragListenerMethod failed" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves inputDeviceListener and inputDevices as they are, so getVirtualDeviceId keeps
     * answering from the last snapshot.
     */
    public void unregisterInputDeviceListener(Context context) {
        if (inputDeviceListener != null) {
            context.getSystemService(InputManager.class).unregisterInputDeviceListener(inputDeviceListener);
        }
    }

    /**
     * Rebuilds the whole list from the current ids instead of patching one entry;
     * InputManager.getInputDevice returns null for an id removed in the meantime, and that null is
     * stored as well.
     */
    public final void refreshInputDevices(InputManager inputManager) {
        inputDevices.clear();
        final int[] ids = inputManager.getInputDeviceIds();
        for (int deviceId : ids) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            inputDevices.add(device);
        }
    }

    /**
     * Looks up cancelCurrentDrag on the runtime class at each call; reflection failures are logged
     * and swallowed.
     */
    public void cancelDragAction() {
        try {
            MirrorLogger.info3(tag, "cancelDragAction");
            Method method = mirrorManager.getClass().getMethod("cancelCurrentDrag");
            method.invoke(mirrorManager);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            MirrorLogger.error3(tag, "cancelDragAction error:" + e);
        }
    }

    /**
     * Returns null rather than throwing when the nested interface is absent, and both cursor
     * listener methods treat null as a silent abort.
     */
    public final Class loadCursorPositionListenerClass() {
        try {
            return Class.forName("com.xiaomi.mirror.MirrorManager$CursorPositionListener");
        } catch (ClassNotFoundException e) {
            MirrorLogger.error3(tag, "ClassNotFoundException:" + e.getMessage());
            return null;
        }
    }

    public int getDeviceShareVersion() {
        return deviceShareVersion;
    }

    /**
     * A null or non-Integer result fails the unboxing cast and lands in the catch, which keeps the
     * default of 1.
     */
    public final void initDeviceShareVersion(Object inputManager) {
        try {
            Object result = ReflectionUtils.invokeMethodOnObject(inputManager,
                    "getDeviceShareVersion", null);
            deviceShareVersion = (int) result;
            MirrorLogger.info3(tag, "getDeviceShareVersion, result:" + result);
        } catch (Exception e) {
            MirrorLogger.warn3(tag, "Failed to get device share version, keep default value 1: " + e.getMessage());
        }
    }

    /**
     * Both drag register and unregister stop quietly when this returns null.
     */
    public final Class loadDragListenerClass() {
        try {
            return Class.forName("com.xiaomi.mirror.MirrorManager$DragListener");
        } catch (ClassNotFoundException e) {
            MirrorLogger.error3(tag, "ClassNotFoundException:" + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the static SUPPORT_DISABLE_VELOCITY_DEVICE field of the given class; any failure,
     * including a missing field, keeps false.
     */
    public final void initSupportDisableVelocityDevice(Class clazz) {
        try {
            boolean result = (boolean) ReflectionUtils.getStaticFieldValueTyped(clazz,
                    "SUPPORT_DISABLE_VELOCITY_DEVICE", boolean.class);
            supportDisableVelocityDevice = result;
            MirrorLogger.info3(tag, "get SUPPORT_DISABLE_VELOCITY_DEVICE, result:" + result);
        } catch (Exception e) {
            MirrorLogger.warn3(tag, "Failed to get SUPPORT_DISABLE_VELOCITY_DEVICE, keep default value false: " + e.getMessage());
        }
    }

    /**
     * Returns the id of the first device in the snapshot whose vendor id is 10007 and whose
     * product id is 4660 or 25975; for example, a device with vendor 10007, product 25975 and id
     * 12 gives 12. An empty snapshot, such as before registerInputDeviceListener has run, gives
     * -1.
     */
    public int getVirtualDeviceId() {
        for (final InputDevice device : inputDevices) {
            // Null entries left by refreshInputDevices are skipped here.
            if (device != null &&
                    (device.getVendorId() == 10007
                            && device.getProductId() == 4660
                            || device.getVendorId() == 10007
                            && device.getProductId() == 25975)
            ) {
                return device.getId();
            }
        }
        MirrorLogger.warn3(tag, "getVirtualDeviceId, not found!");
        return -1;
    }

    /**
     * True only when both constructor lookups succeeded.
     */
    public boolean isManagersReady() {
        return miuiInputManager != null && mirrorManager != null;
    }

    /**
     * Looked up reflectively on the runtime class at each call; the boolean that hideCursor
     * returns is only logged, and any failure, including a null manager, is logged and swallowed.
     */
    public void hideCursor() {
        Method hideCursorMethod = null;
        try {
            hideCursorMethod = miuiInputManager.getClass().getMethod("hideCursor");
        } catch (Exception e) {
            MirrorLogger.error3(tag, "NoSuchMethodException:" + "setCursorPosition");
            return;
        }


        boolean result = false;
        try {
            result = (boolean) hideCursorMethod.invoke(miuiInputManager);
            MirrorLogger.info3(tag, "hideCursor, result:" + result);
        } catch (Exception e) {
            MirrorLogger.error3(tag, "hideCursor, result:" + e.getMessage());
        }
    }

    public boolean isSupportDisableVelocityDevice() {
        return supportDisableVelocityDevice;
    }

    /**
     * Follows the same pattern as hideCursor; x and y are boxed to Float for invoke, which matches
     * the float parameters, and the returned boolean is only logged.
     */
    public void setCursorPosition(float x, float y) {

        Method setCursorMethod = null;
        try {
            setCursorMethod = miuiInputManager.getClass().getMethod("setCursorPosition", float.class, float.class);
        } catch (Exception e) {
            MirrorLogger.error3(tag, "NoSuchMethodException:" + "setCursorPosition");
            return;
        }


        boolean result = false;
        try {
            result = (boolean) setCursorMethod.invoke(miuiInputManager, x, y);
            MirrorLogger.info3(tag, "setCursorPosition, x:" + x + ", y:" + y + ", result:" + result);
        } catch (Exception e) {
            MirrorLogger.error3(tag, "setCursorPosition, result:" + e.getMessage());
        }
    }

    /**
     * A null mirrorManager skips the call silently, and reflection failures only print their stack
     * traces.
     */
    public void notifyMouseShareModeState(boolean state) {
        if (mirrorManager != null) {
            try {
                Method method = mirrorManager.getClass().getMethod("notifyMouseShareModeState", boolean.class);
                method.invoke(mirrorManager, state);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers a proxy of the nested cursor listener interface that forwards
     * onCursorPositionChanged to listener.onDeviceMotion; any other method called on the proxy
     * returns null and does nothing.
     */
    public void registerCursorPositionListener(InputEventCallback listener) {
        if (cursorPositionListener != null) {
            Log.e(tag, "mCursorPositionChangedListener had been registered！");
            return;
        }
        Class listenerClass = loadCursorPositionListenerClass();
        if (listenerClass == null) {
            return;
        }
        Method registerListenerMethod = null;
        try {
            registerListenerMethod = mirrorManager.getClass().getMethod("registerCursorPositionListener",
                    Handler.class, listenerClass);
        } catch (NoSuchMethodException e) {
            Log.e(tag, "NoSuchMethodException:registerCursorPositionListener");
            return;
        }
        // The proxy is built with the app's class loader for that one interface, and it is stored
        // before registering so that the same object can later be passed to
        // unregisterCursorPositionListener.
        cursorPositionListener = Proxy.newProxyInstance(
                Mirror.getApp().getClassLoader(), new Class[]{listenerClass},
                (proxy, method, args) -> {
                    if ("onCursorPositionChanged".equals(method.getName())) {
                        // The arguments are unboxed as int, float and float; a call with any other
                        // argument count is logged and dropped.
                        if (args.length == 3) {
                            listener.onDeviceMotion((int) args[0], (float) args[1], (float) args[2]);
                        } else Log.e(tag, "接口异常");
                    }
                    return null;
                });
        try {
            // A null Handler is passed as the first argument.
            registerListenerMethod.invoke(mirrorManager, null, cursorPositionListener);
            Log.i(tag, "registerCursorPositionListenerMethod success");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(tag, "registerCursorPositionListenerMethod failed:" + e.getMessage()
                    + ", mMirrorManager:" + mirrorManager);
            // Clearing on failure lets a later call try again, since the guard at the top rejects
            // a non-null field.
            cursorPositionListener = null;
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as registerCursorPositionListener, forwarding onDragStart and
     * onDragFinish to the DragCallback.
     */
    public void registerDragListener(DragCallback dragCallback) {


        if (dragListener != null) {
            MirrorLogger.error3(tag, "drag listener has been registered！");
            return;
        }
        Class listenerClass = loadDragListenerClass();
        if (listenerClass == null) {
            return;
        }
        Method registerListenerMethod = null;
        try {
            registerListenerMethod = mirrorManager.getClass().getMethod("registerDragListener",
                    Handler.class, listenerClass);
        } catch (NoSuchMethodException e) {
            MirrorLogger.error3(tag, "NoSuchMethodException, registerDragListener");
            return;
        }
        MirrorLogger.debug3(tag, "registerDragListenerMethod start.");
        dragListener = Proxy.newProxyInstance(
                Mirror.getApp().getClassLoader(), new Class[]{listenerClass},
                (proxy, method, args) -> {
                    // onDragStart needs five arguments with the first, second and fifth non-null.
                    // The clip data, the second argument as an int and the bitmap go to
                    // onClipReceived, while the third and fourth are only logged.
                    if ("onDragStart".equals(method.getName())
                            && args != null
                            && args.length == 5
                            && args[0] != null
                            && args[1] != null
                            && args[4] != null) {
                        MirrorLogger.debug3(tag, "onDragStart, (Integer) args[1], (Integer) args[2], (Integer) args[3]:" +
                                ((Integer) args[1] + "," + (Integer) args[2] + "," + (Integer) args[3]));
                        dragCallback.onClipReceived((ClipData) args[0], (int) args[1], (Bitmap) args[4]);
                    } else if ("onDragFinish".equals(method.getName())
                            && args != null
                            && args.length == 2
                            && args[0] != null
                            && args[1] != null) {
                        // onDragFinish needs two non-null arguments, which are passed on as a
                        // String and a boolean; any other method name or argument shape is only
                        // logged.
                        MirrorLogger.debug3(tag, "onDragFinish, (Integer) args[0], (Integer) args[1], (Boolean) args[2]:" +
                                ((String) args[0] + "," + (boolean) args[1]));
                        dragCallback.onResultReceived((String) args[0], (boolean) args[1]);
                    } else {
                        MirrorLogger.error3(tag, "error, action name:" + method.getName());
                    }
                    return null;
                });
        try {
            registerListenerMethod.invoke(mirrorManager, null, dragListener);
            MirrorLogger.info3(tag, "registerDragListenerMethod success");
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            MirrorLogger.error3(tag, "registerDragListenerMethod failed:" + e);
            // Cleared on failure so that a later call can retry, as in
            // registerCursorPositionListener.
            dragListener = null;
        }
    }

    /**
     * Every add, change or remove event rebuilds the whole snapshot, whatever the device id, and
     * the events are delivered on the app's main handler.
     */
    public void registerInputDeviceListener(Context context) {
        InputManager inputManager = context.getSystemService(InputManager.class);
        inputDeviceListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                MirrorLogger.debug3(tag, "onInputDeviceAdded, deviceId:" +
                        deviceId);
                onInputDevicesChanged(ShareMirrorManager.this, inputManager);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                MirrorLogger.debug3(tag, "onInputDeviceChanged, deviceId:" +
                        deviceId);
                onInputDevicesChanged(ShareMirrorManager.this, inputManager);
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                MirrorLogger.debug3(tag, "onInputDeviceRemoved, deviceId:" +
                        deviceId);
                onInputDevicesChanged(ShareMirrorManager.this, inputManager);
            }
        };
        inputManager.registerInputDeviceListener(inputDeviceListener, Mirror.getApp().getMainHandler());
        // The first snapshot is taken after registering, so a device that changes in between still
        // triggers a refresh.
        refreshInputDevices(inputManager);
    }

    /**
     * Returns early when the input manager is missing. NoSuchMethodError is caught too, as with
     * setTouchpadButtonState.
     */
    public void setDeviceShareListener(ParcelFileDescriptor sock, int direction) {
        if (miuiInputManager == null) {
            MirrorLogger.error3(tag, "mMiuiInputManager1 null!");
            return;
        }
        MirrorLogger.debug3(tag, "setDeviceShareListener flag:" + direction);
        try {
            // When the socket breaks, exitShare(true, true) is called on the
            // ShareLyraMessageProcessor singleton; this callback runs on the app's main handler
            // passed in the call below.
            MiuiInputManager.DeviceShareStateChangedListener listener = new MiuiInputManager.DeviceShareStateChangedListener() {
                @Override
                public void onSocketBroken() {
                    MirrorLogger.debug3(tag, "onSocketBroken!");
                    ShareLyraMessageProcessor.getInstance().exitShare(true, true);

                }
            };
            ((MiuiInputManager) miuiInputManager).setDeviceShareListener(sock, direction, listener, Mirror.getApp().getMainHandler());
        } catch (NoSuchMethodError | Exception e) {
            MirrorLogger.warn3(tag, "setDeviceShareListener error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike most methods here, this one rethrows reflection failures wrapped in RuntimeException,
     * so they reach the caller.
     */
    public void setDragSurfaceVisible(boolean visible) {
        try {
            MirrorLogger.debug3(tag, "setDragSurfaceVisible:" + visible);
            Method method = mirrorManager.getClass().getMethod("setDragSurfaceVisible", boolean.class);
            method.invoke(mirrorManager, visible);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws on reflection failure in the same way as setDragSurfaceVisible.
     */
    public void setFinishAnimatorNeeded(boolean needFinishAnimation) {
        try {
            Method method = mirrorManager.getClass().getMethod("setFinishAnimatorNeeded", boolean.class);
            method.invoke(mirrorManager, needFinishAnimation);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * These static helpers let the anonymous listener and runnable reach this instance's state
     * through an explicit reference.
     */
    public static void onInputDevicesChanged(ShareMirrorManager shareMirrorManager, InputManager inputManager) {
        shareMirrorManager.refreshInputDevices(inputManager);
    }

    public static Object getDragListener(ShareMirrorManager shareMirrorManager) {
        return shareMirrorManager.dragListener;
    }

    /**
     * Returns the value it stored.
     */
    public static Object setDragListener(ShareMirrorManager shareMirrorManager, Object listener) {
        shareMirrorManager.dragListener = listener;
        return listener;
    }

    public static Class getDragListenerClass(ShareMirrorManager shareMirrorManager) {
        return shareMirrorManager.loadDragListenerClass();
    }

    public static Object getMirrorManager(ShareMirrorManager shareMirrorManager) {
        return shareMirrorManager.mirrorManager;
    }
}
