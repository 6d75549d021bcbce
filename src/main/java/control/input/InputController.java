package control.input;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.MouseMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Injects the peer's touches, keys, mouse events and text into a display of this device through
 * the framework's input injection, and keeps the input state the other classes read: the display
 * the last input went to, the pointers held down, the last touch time and the time the backlight
 * was last reset.
 */
public class InputController {
    private static final String TAG = "InputController";
    /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC. */
    private static final int INJECT_MODE_ASYNC = 0;
    private static final InputController INSTANCE = new InputController();
    private static volatile long backlightOffTime = 0;

    private volatile int displayId = 0;
    private volatile long lastTouchTime = 0;
    private volatile int pointersDown = 0;
    private long touchDownTime = 0;
    private long mouseDownTime = 0;
    /** The largest delay of each of the last swipes, oldest first (see {@link #timeSwipe}). */
    private final ArrayDeque<Long> swipeDelays = new ArrayDeque<>();
    private static final int SWIPES_KEPT = 20;
    private long swipeArrival = -1;
    private long swipeEventTime;
    private long swipeMaxDelay;

    public static InputController getInstance() {
        return INSTANCE;
    }

    public static void resetBacklightOffTime() {
        backlightOffTime = System.currentTimeMillis();
    }

    public static long getBacklightOffTime() {
        return backlightOffTime;
    }

    /**
     * Called after the peer's touch on the mirrored main screen ends: the backlight of this device
     * stays off while the peer drives it, and the time is kept so a secure window can wait before
     * lighting the screen again. The framework here has no backlight switch, so only the time is
     * kept.
     */
    public static void turnOffBacklight(String reason, int action) {
        MirrorLogger.debug3(TAG, "turnOffBacklight from " + reason + ", action " + action);
        backlightOffTime = System.currentTimeMillis();
    }

    public void injectTouch(int action, List<FingerMessage.Coord> coords, float xPrecision, float yPrecision,
                            int displayId, int screenId, int pointerCount) {
        int count = coords == null ? 0 : Math.min(pointerCount, coords.size());
        if (count <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchDownTime = now;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            FingerMessage.Coord coord = coords.get(i);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = coord.pointerId;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pointerCoords[i] = new MotionEvent.PointerCoords();
            pointerCoords[i].x = coord.x;
            pointerCoords[i].y = coord.y;
            pointerCoords[i].pressure = 1.0f;
            pointerCoords[i].size = 1.0f;
        }
        MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, count, properties, pointerCoords,
                0, 0, xPrecision, yPrecision, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        int masked = action & MotionEvent.ACTION_MASK;
        pointersDown = (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) ? 0 : count;
        lastTouchTime = System.currentTimeMillis();
        inject(event, displayId);
    }

    public void injectKey(boolean down, int keyCode, int metaState, int displayId) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0,
                metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        inject(event, displayId);
    }

    /**
     * Typed text goes in as the key events of the virtual keyboard, to the display of the last
     * input.
     */
    public void sendText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) {
            MirrorLogger.warn3(TAG, "no key events for the text");
            return;
        }
        for (KeyEvent event : events) {
            inject(event, displayId);
        }
    }

    /**
     * A mouse event at (x, y); xAxis and yAxis are the scroll amounts.
     */
    public void injectMotionAt(int mouseAction, float x, float y, float xAxis, float yAxis, int metaState,
                               int displayId, int screenId, long eventTime) {
        long now = SystemClock.uptimeMillis();
        timeSwipe(mouseAction, eventTime, now);
        int action = toMotionAction(mouseAction);
        if (action == MotionEvent.ACTION_DOWN) {
            mouseDownTime = now;
        }
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, xAxis);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, yAxis);
        int buttonState = mouseAction == MouseMessage.RIGHT_DOWN ? MotionEvent.BUTTON_SECONDARY
                : (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) ? MotionEvent.BUTTON_PRIMARY : 0;
        MotionEvent event = MotionEvent.obtain(mouseDownTime == 0 ? now : mouseDownTime, now, action, 1, properties,
                coords, metaState, buttonState, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        inject(event, displayId);
    }

    /** The callers pass MouseMessage's actions; any other value is taken as a MotionEvent action. */
    private static int toMotionAction(int mouseAction) {
        switch (mouseAction) {
            case MouseMessage.LEFT_DOWN:
            case MouseMessage.RIGHT_DOWN:
                return MotionEvent.ACTION_DOWN;
            case MouseMessage.LEFT_UP:
            case MouseMessage.RIGHT_UP:
                return MotionEvent.ACTION_UP;
            case MouseMessage.MOVE:
                return MotionEvent.ACTION_MOVE;
            case MouseMessage.SCROLL:
                return MotionEvent.ACTION_SCROLL;
            case MouseMessage.HOVER_MOVE:
                return MotionEvent.ACTION_HOVER_MOVE;
            default:
                return mouseAction;
        }
    }

    /**
     * Times a peer's swipe (left press, drags, release) by the event times the peer sends: an
     * event's delay is how much later it came here than the peer's clock says it happened, counted
     * from the press, so the two clocks need not agree. At the release the swipe's largest delay is
     * kept. Events without a time (0) are not timed.
     */
    private synchronized void timeSwipe(int mouseAction, long eventTime, long arrival) {
        if (eventTime <= 0) {
            return;
        }
        if (mouseAction == MouseMessage.LEFT_DOWN) {
            swipeArrival = arrival;
            swipeEventTime = eventTime;
            swipeMaxDelay = 0;
        } else if (swipeArrival >= 0 && (mouseAction == MouseMessage.MOVE || mouseAction == MouseMessage.LEFT_UP)) {
            swipeMaxDelay = Math.max(swipeMaxDelay, (arrival - swipeArrival) - (eventTime - swipeEventTime));
            if (mouseAction == MouseMessage.LEFT_UP) {
                if (swipeDelays.size() == SWIPES_KEPT) {
                    swipeDelays.removeFirst();
                }
                swipeDelays.addLast(swipeMaxDelay);
                swipeArrival = -1;
            }
        }
    }

    /** The largest delay (ms) of each of the last swipes, oldest first. */
    public synchronized List<Long> getSwipeDelays() {
        return new ArrayList<>(swipeDelays);
    }

    public void injectMotion(int action, float x, float y, float xAxis, float yAxis, int metaState,
                             int displayId, int screenId) {
        injectMotionAt(action, x, y, xAxis, yAxis, metaState, displayId, screenId, SystemClock.uptimeMillis());
    }

    public void injectMotionWithFlags(int action, float x, float y, float xAxis, float yAxis, int metaState,
                                      int displayId, int screenId, String deviceId) {
        MirrorLogger.debug3(TAG, "injectMotionWithFlags from " + deviceId);
        injectMotionAt(action, x, y, xAxis, yAxis, metaState, displayId, screenId, SystemClock.uptimeMillis());
    }

    private void inject(InputEvent event, int targetDisplayId) {
        this.displayId = targetDisplayId;
        try {
            event.setDisplayId(targetDisplayId);
            InputManager inputManager = Mirror.getApp().getSystemService(InputManager.class);
            if (inputManager == null || !inputManager.injectInputEvent(event, INJECT_MODE_ASYNC)) {
                MirrorLogger.warn3(TAG, "inject failed: " + event);
            }
        } catch (RuntimeException e) {
            MirrorLogger.error3(TAG, "inject failed: " + e);
        }
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public int getFocusedDisplayId() {
        return displayId;
    }

    public int getPointerDisplayId() {
        return displayId;
    }

    public int getStateH() {
        return displayId;
    }

    public int getActiveCount() {
        return displayId;
    }

    public int getPendingCount() {
        return pointersDown;
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }

    /**
     * Lifts the pointers still held down on the display they went to.
     */
    public void flush() {
        if (pointersDown > 0) {
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(touchDownTime, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            cancel.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            pointersDown = 0;
            inject(cancel, displayId);
        }
    }

    public void reset() {
        flush();
        displayId = 0;
    }

    public void release() {
        reset();
        lastTouchTime = 0;
    }
}
