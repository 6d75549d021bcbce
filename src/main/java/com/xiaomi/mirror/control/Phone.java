/*
 * Wraps framework input and status-bar calls that are reached through reflection, so other mirror
 * code can build key and motion events, set their display, inject them, and open or close the
 * notification shade. The static block looks up each Method and both injection mode constants
 * once, at class load. A failed lookup leaves a null Method or a default mode. Every reflective
 * invoke sits inside a catch of Exception, so an unavailable call turns into a silent no-op or a
 * null return. Injection and status-bar calls go through the InputManager and StatusBarManager
 * held by the Mirror singleton.
 */
package com.xiaomi.mirror.control;

import android.annotation.SuppressLint;
import android.app.StatusBarManager;
import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.settings.DebugConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint({"BlockedPrivateApi", "NewApi", "SoonBlockedPrivateApi", "DiscouragedPrivateApi"})
public class Phone {
    public static final String TAG = "Phone";
    // The static block sets each field below once. A null Method means its lookup failed; invoking
    // it then throws NullPointerException, which the caller's catch block swallows.
    public static final Method InputManager_injectInputEvent;
    public static final int InputManager_INJECT_INPUT_EVENT_MODE_ASYNC;
    public static final int InputManager_INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT;
    public static final Method StatusBarManager_expandNotificationsPanel;
    public static final Method StatusBarManager_collapsePanels;
    public static final Method MotionEvent_obtain;
    public static final Method MotionEvent_setActionButton;
    public static final Method KeyEvent_obtain;
    public static final Method InputEvent_setDisplayId;
    public static final Method InputEvent_recycle;

    static {
        Method injectInputEvent = null;
        try {
            // Matches the two-parameter form taking the event and an int mode; any reflective
            // failure leaves the field null.
            injectInputEvent = InputManager.class.getDeclaredMethod("injectInputEvent", InputEvent.class, Integer.TYPE);
        } catch (Exception e) {

        }
        InputManager_injectInputEvent = injectInputEvent;

        // These are the defaults used if a constant's field can't be read: 0 for async here and 1
        // for wait-for-result below. field.get(null) reads the static value, and the cast unboxes
        // it.
        int modAsync = 0;
        try {
            Field field = InputManager.class.getDeclaredField("INJECT_INPUT_EVENT_MODE_ASYNC");
            modAsync = (int) field.get(null);
        } catch (Exception e) {

        }
        InputManager_INJECT_INPUT_EVENT_MODE_ASYNC = modAsync;

        int modWaitForResult = 1;
        try {
            Field field = InputManager.class.getDeclaredField("INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT");
            modWaitForResult = (int) field.get(null);
        } catch (Exception e) {

        }
        InputManager_INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT = modWaitForResult;

        Method expandNotificationsPanel = null;
        try {
            expandNotificationsPanel = StatusBarManager.class.getDeclaredMethod("expandNotificationsPanel");
        } catch (NoSuchMethodException e) {

        }
        StatusBarManager_expandNotificationsPanel = expandNotificationsPanel;

        Method collapsePanels = null;
        try {
            collapsePanels = StatusBarManager.class.getDeclaredMethod("collapsePanels");
        } catch (NoSuchMethodException e) {

        }
        StatusBarManager_collapsePanels = collapsePanels;

        Method obtainMotionEvent = null;
        try {
            // The parameter types must match the 15-argument obtain overload exactly, in the order
            // the long obtainMotionEvent wrapper passes them: times, action, pointer count,
            // pointer arrays, meta and button state, precisions, device id, edge flags, source,
            // flags and classification.
            obtainMotionEvent = MotionEvent.class.getDeclaredMethod(
                    "obtain",
                    long.class,
                    long.class,
                    int.class,
                    int.class,
                    MotionEvent.PointerProperties[].class,
                    MotionEvent.PointerCoords[].class,
                    int.class,
                    int.class,
                    float.class,
                    float.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class
            );
        } catch (NoSuchMethodException e) {
        }
        MotionEvent_obtain = obtainMotionEvent;

        Method setActionButton = null;
        try {
            setActionButton = MotionEvent.class.getDeclaredMethod("setActionButton", int.class);
        } catch (NoSuchMethodException e) {
        }
        MotionEvent_setActionButton = setActionButton;


        Method obtainKeyEvent = null;
        try {
            // This is the twelve-parameter overload with a display id before the characters
            // string; obtainKeyEvent passes its own arguments straight through in the same order.
            obtainKeyEvent = KeyEvent.class.getDeclaredMethod("obtain",
                    long.class,
                    long.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    String.class);
        } catch (NoSuchMethodException e) {
        }
        KeyEvent_obtain = obtainKeyEvent;

        Method setDisplayId = null;
        try {
            // The short obtainMotionEvent needs setDisplayId to target an event at a display other
            // than the default.
            setDisplayId = InputEvent.class.getDeclaredMethod("setDisplayId", int.class);
        } catch (NoSuchMethodException e) {
        }
        InputEvent_setDisplayId = setDisplayId;

        Method recycle = null;
        try {
            recycle = InputEvent.class.getDeclaredMethod("recycle");
        } catch (NoSuchMethodException e) {
        }
        InputEvent_recycle = recycle;
    }

    // If the method wasn't found or the call fails, the log line is the only visible effect.
    public static void collapsePanels() {
        Logs.d(DebugConfig.Type.CONTROL, TAG, "collapse panel");
        try {
            StatusBarManager_collapsePanels.invoke(Mirror.getInstance().getStatusBarManager());
        } catch (Exception e) {
        }
    }

    public static void expandNotificationPanel() {
        Logs.d(DebugConfig.Type.CONTROL, TAG, "expand notification panel");
        try {
            StatusBarManager_expandNotificationsPanel.invoke(Mirror.getInstance().getStatusBarManager());
        } catch (Exception e) {
        }
    }

    // Uses async mode, so the injection result is not awaited.
    public static void injectEvent(InputEvent event) {
        injectEvent(event, false);
    }

    // Builds a KeyEvent through the reflective obtain overload. It returns null if the overload
    // wasn't found or the call threw, so callers must check the result before injecting it.
    public static KeyEvent obtainKeyEvent(long downTime,
                                   long eventTime,
                                   int action,
                                   int code,
                                   int repeat,
                                   int metaState,
                                   int device,
                                   int scanCode,
                                   int flags,
                                   int source,
                                   int displayId,
                                   String characters) {
        try {
            return (KeyEvent) KeyEvent_obtain.invoke(null, downTime, eventTime, action, code, repeat,
                    metaState, device, scanCode, flags, source, displayId, characters);
        } catch (Exception e) {

        }
        return null;
    }

    public static MotionEvent obtainMotionEvent(
            long downTime,
            long eventTime,
            int action,
            int x,
            int y,
            int displayId
    ) {
        // Builds a single-pointer event at (x, y) with meta state 0 through the public API; only
        // the display id needs reflection.
        MotionEvent event = MotionEvent.obtain(
                downTime, eventTime, action, x, y, 0
        );
        try {
            InputEvent_setDisplayId.invoke(event, displayId);
        } catch (Exception e) {
            // If setDisplayId fails, the method returns null rather than an event left on its
            // original display.
            return null;
        }
        return event;
    }

    // Returns the event through the framework's recycle method; any failure is ignored.
    public static void recycleInputEvent(InputEvent event) {
        try {
            InputEvent_recycle.invoke(event);
        } catch (Exception e) {

        }
    }

    public static void rotateDevice() {
        Logs.d(DebugConfig.Type.CONTROL, TAG, "rotate device");
    }

    // When sync is true the wait-for-result mode is passed, otherwise the async mode. The
    // injection result is discarded, and any failure, including a null Method, is swallowed.
    public static void injectEvent(InputEvent event, boolean sync) {
        Logs.d(DebugConfig.Type.CONTROL, TAG, "inject event=" + event + ", sync=" + sync);
        try {
            InputManager_injectInputEvent.invoke(Mirror.getInstance().getInputManager(), event,
                    sync ? InputManager_INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT : InputManager_INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (Exception e) {
        }
    }

    // actionButton is not an argument of the reflective obtain; it is applied afterwards through
    // setActionButton. All the other parameters are forwarded in obtain's order.
    public static MotionEvent obtainMotionEvent(long downTime,
                                         long eventTime,
                                         int action,
                                         int actionButton,
                                         int pointerCount,
                                         MotionEvent.PointerProperties[] pointerProperties,
                                         MotionEvent.PointerCoords[] pointerCoords,
                                         int metaState,
                                         int buttonState,
                                         float xPrecision,
                                         float yPrecision,
                                         int deviceId,
                                         int edgeFlags,
                                         int source,
                                         int flags,
                                         int classification) {
        try {
            MotionEvent event = (MotionEvent) MotionEvent_obtain.invoke(null, downTime,
                    eventTime,
                    action,
                    pointerCount,
                    pointerProperties,
                    pointerCoords,
                    metaState,
                    buttonState,
                    xPrecision,
                    yPrecision,
                    deviceId,
                    edgeFlags,
                    source,
                    flags,
                    classification);
            // Zero means no action button, so the extra reflective call is skipped. Any nonzero
            // value, such as 1 for the primary button, is set on the new event.
            if (actionButton != 0) {
                MotionEvent_setActionButton.invoke(event, actionButton);
            }
            return event;
        } catch (Exception e) {
        }
        // A failure in either reflective call ends here with null.
        return null;
    }
}
