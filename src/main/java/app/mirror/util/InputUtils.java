/*
 * Bridges local input on a sink view to the mirrored remote device. Key, text and generic motion
 * events become key, mouse and finger messages sent over the peer channel to remoteTarget. setup
 * wires the edit text, surface, sink view, screen id and listener, and hands an
 * InputStateForwarder to the host. That forwarder keeps remoteInputting current. checkInputDevice
 * and updateEditTextState then show or hide a 1x1 edit text to raise or dismiss the local input
 * method. Positions are scaled between local view sizes and the remote size from the sink config.
 */
package app.mirror.util;

import android.content.Context;
import android.hardware.input.InputManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.mirror.share.KeyboardShareController;
import app.mirror.share.SinkConfig;
import app.share.ShareSocketConnection;
import app.synergy4.DeviceStatusManager;

import com.xiaomi.mirror.InputListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.sink.SinkView;
import com.xiaomi.mirror.widget.ShortcutEditText;

import java.util.ArrayList;

import miui.os.Build;

public class InputUtils {

    private static final String TAG = "InputUtils";

    /**
     * True when the constructor finds no terminal for the target. Device add and remove handling
     * only runs when it is set and the build is not global.
     */
    public boolean baseLyra;

    public ShortcutEditText editText;

    /**
     * Latest input state the remote screen reported. It gates forwarding of text changes and
     * decides whether the edit text is shown.
     */
    public boolean remoteInputting;

    public InputManager inputManager;

    public SinkView sinkView;

    /**
     * Stays -1 until setScreenId or setup assigns the sink's screen; incoming input-state messages
     * must match it.
     */
    public int screenId = -1;

    public InputEventListener inputListener;

    public final InputListener genericInputHandler = new InputStateForwarder(this);

    public String remoteTarget;

    public Terminal connection;

    /**
     * Set between a delete or forward-delete key down and its key up when no modifier matched.
     * While set, shrinking text sends no synthesized delete keys, because the key listener already
     * forwarded the real key.
     */
    public boolean deleteKeyDown;

    public SurfaceView surfaceView;

    /**
     * Handed out by getDeviceListener. On add or remove it re-runs checkInputDevice. It then tells
     * the sink view about device presence from the event type, not from the recheck.
     */
    public final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {

        @Override
        public void onInputDeviceAdded(int deviceId) {
            MirrorLogger.debug3(TAG, "onInputDeviceAdded deviceId " + deviceId + " , mIsBaseLyra = " + baseLyra);

            if (baseLyra && !Build.IS_GLOBAL_BUILD) {
                checkInputDevice();
                if (sinkView != null) {
                    sinkView.setHasInputDevice(true);
                }
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            MirrorLogger.debug3(TAG, "onInputDeviceRemoved deviceId " + deviceId + " , mIsBaseLyra = " + baseLyra);

            if (baseLyra && !Build.IS_GLOBAL_BUILD) {
                checkInputDevice();
                if (sinkView != null) {
                    sinkView.setHasInputDevice(false);
                }
            }
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {

        }
    };

    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Turns edits in the hidden edit text into remote input. Growth sends only the characters
        // past the old length, e.g. a composing word at start 5 growing from 2 to 5 characters
        // (before 2, count 5) sends s[7..10). Shrinkage sends delete key pairs instead.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            MirrorLogger.debug3(TAG, "onTextChanged, , start:" + start + ", before:" + before + ", count:" + count);
            if (sinkView == null) {
                MirrorLogger.warn3(TAG, "onTextChanged: mSinkView is null");
                return;
            }
            if (remoteInputting && (sinkView == null || sinkView.isInteractive())) {
                KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
                msg.setSessionId(RandomUtils.nextRandomLong());
                msg.screenId = sinkView.getConfig().screenId;
                if (count > before) {
                    msg.text = s.subSequence(start + before, start + count).toString();
                    // A lone newline goes out as an enter down and up pair instead of text.
                    if (TextUtils.equals(msg.text, "\n")) {
                        sendEnterKeyMessage();
                        return;
                    }
                } else if (!deleteKeyDown) {
                    // Example: before 3, count 1 sends two deletes, each as a down and an up
                    // message. Equal lengths also land here and send nothing.
                    int deleteCount = before - count;
                    for (int i = 0; i < deleteCount; i++) {
                        sendKeyMessage(KeyEvent.KEYCODE_DEL, true, msg.screenId, remoteTarget);
                        sendKeyMessage(KeyEvent.KEYCODE_DEL, false, msg.screenId, remoteTarget);
                    }
                    return;
                }
                FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
            } else {
                MirrorLogger.debug3(TAG, "remote is not inputting!");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent e) {
            // Returning false leaves the event to the view, so digits, numpad digits and letters
            // from a real device are not sent here. Returning true consumes it, as for tab and
            // plain enter.
            MirrorLogger.debug3(TAG, "onKey, keyCode:" + keyCode + ", e.action:" + e.getAction() + ", deviceId=" + e.getDeviceId());
            if (sinkView == null) {
                MirrorLogger.warn3(TAG, "onKey: mSinkView is null, ignoring event");
                return false;
            }

            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return false;
            }

            // Tab is consumed on both down and up but sent once, as the text \t on key up.
            if (KeyEvent.KEYCODE_TAB == keyCode) {
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    sendTabKey();
                }
                MirrorLogger.debug3(TAG, "outer handled tab key.");
                return true;
            }

            // Enter without ctrl is forwarded as its own down or up and consumed, so the edit text
            // never inserts a newline. Ctrl+enter falls through and is sent with META_CTRL_ON.
            if (KeyEvent.KEYCODE_ENTER == keyCode && !e.isCtrlPressed()) {
                KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
                msg.keyCode = keyCode;
                msg.screenId = sinkView.getConfig().screenId;
                msg.down = (e.getAction() == KeyEvent.ACTION_DOWN);
                FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
                return true;
            }

            // Only device id -1 counts as invalid; letter keys from such events skip the early
            // return and reach the generic path below.
            boolean validDevice = isValidDevice(e.getDeviceId());
            if (validDevice && KeyMessage.isLetterKeyCode(keyCode)) {
                return false;
            }
            if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                return false;
            }

            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
                msg.setSessionId(RandomUtils.nextRandomLong());
                msg.keyCode = keyCode;
                msg.screenId = sinkView.getConfig().screenId;
                msg.down = true;
                // Only the first matching modifier is recorded, in the order ctrl, shift, alt,
                // caps lock, meta. E.g. ctrl+shift+left arrow sends META_CTRL_ON alone.
                if (e.isCtrlPressed()) {
                    msg.metaInfo = KeyEvent.META_CTRL_ON;
                } else if (e.isShiftPressed()) {
                    msg.metaInfo = KeyEvent.META_SHIFT_ON;
                } else if (e.isAltPressed()) {
                    msg.metaInfo = KeyEvent.META_ALT_ON;
                } else if (e.isCapsLockOn()) {
                    msg.metaInfo = KeyEvent.META_CAPS_LOCK_ON;
                } else if (e.isMetaPressed()) {
                    msg.metaInfo = KeyEvent.META_META_ON;
                } else if (KeyEvent.KEYCODE_DEL == keyCode || KeyEvent.KEYCODE_FORWARD_DEL == keyCode) {
                    deleteKeyDown = true;
                }
                // Letter key downs from a -1 device are not sent.
                if (validDevice || !KeyMessage.isLetterKeyCode(keyCode)) {
                    FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
                }
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
                msg.setSessionId(RandomUtils.nextRandomLong());
                msg.keyCode = keyCode;
                msg.screenId = sinkView.getConfig().screenId;
                msg.down = false;
                if (e.isCtrlPressed()) {
                    msg.metaInfo = KeyEvent.META_CTRL_ON;
                } else if (e.isShiftPressed()) {
                    msg.metaInfo = KeyEvent.META_SHIFT_ON;
                } else if (e.isAltPressed()) {
                    msg.metaInfo = KeyEvent.META_ALT_ON;
                } else if (e.isCapsLockOn()) {
                    msg.metaInfo = KeyEvent.META_CAPS_LOCK_ON;
                } else if (e.isMetaPressed()) {
                    msg.metaInfo = KeyEvent.META_META_ON;
                } else if (KeyEvent.KEYCODE_DEL == keyCode || KeyEvent.KEYCODE_FORWARD_DEL == keyCode) {
                    deleteKeyDown = false;
                }
                FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
            }
            // Forwarded keys still return false, so the event continues on to the view.
            return false;
        }
    };

    /**
     * Sends tab as text with no key code, using the screen id from setup rather than the sink
     * config.
     */
    public final void sendTabKey() {
        KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
        msg.screenId = screenId;
        msg.text = "\t";
        FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
    }

    /**
     * Forwards mouse hover and scroll as mouse messages. When touch exploration is on, finger
     * touches arrive as hover events, so finger hovers are rebuilt into a touch gesture. Other
     * tool types under touch exploration are consumed and send nothing.
     */
    public final View.OnGenericMotionListener motionListener = (view, event) -> {
        if (sinkView == null) {
            MirrorLogger.warn3(TAG, "onGenericMotion: mSinkView is null, ignoring event");
            return false;
        }

        int toolType = event.getToolType(0);

        if (!SystemUtils.isTouchExplorationEnabled()) {
            int viewH = view.getHeight();
            int viewW = view.getWidth();
            MouseMessage msg = MessageFactory.obtain(MouseMessage.class);
            msg.setSessionId(RandomUtils.nextRandomLong());
            msg.screenId = sinkView.getConfig().screenId;
            int remoteW = sinkView.getConfig().width;
            int remoteH = sinkView.getConfig().height;

            // Coordinates scale from view to remote size, e.g. a 1000-wide view and a 2000-wide
            // remote turn x 250 into 500.
            msg.x = (int) (event.getX() * remoteW / viewW);
            msg.y = (int) (event.getY() * remoteH / viewH);
            msg.buttons = event.getButtonState();
            msg.metaInfo = event.getMetaState();
            switch (event.getAction()) {
                // Scroll carries both scroll axis values; hover move only sets the action, and the
                // button and meta state go with every message.
                case MotionEvent.ACTION_SCROLL:
                    msg.action = MouseMessage.SCROLL;
                    msg.yAxis = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    msg.xAxis = event.getAxisValue(MotionEvent.AXIS_SCROLL);
                    break;
                case MotionEvent.ACTION_HOVER_MOVE:
                    msg.action = MouseMessage.HOVER_MOVE;
                    break;
            }
            FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
        } else {
            if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
                int viewH = view.getHeight();
                int viewW = view.getWidth();
                FingerMessage msg = MessageFactory.obtain(FingerMessage.class);
                if (msg == null) {
                    MirrorLogger.error3(TAG, "msg is null!");
                    return true;
                }
                msg.setSessionId(RandomUtils.nextRandomLong());
                msg.screenId = sinkView.getConfig().screenId;

                int remoteW = sinkView.getConfig().width;
                int remoteH = sinkView.getConfig().height;
                msg.xPrecision = event.getXPrecision() * remoteW / viewW;
                msg.yPrecision = event.getYPrecision() * remoteH / viewH;
                msg.pointerCount = event.getPointerCount();

                // Hover enter, move and exit map to down, move and up for the remote.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        msg.action = MotionEvent.ACTION_DOWN;
                        break;
                    case MotionEvent.ACTION_HOVER_MOVE:
                        msg.action = MotionEvent.ACTION_MOVE;
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        msg.action = MotionEvent.ACTION_UP;
                        break;
                }

                // Each pointer gets its own scaled position and pointer id, so two fingers yield
                // two coords in pointer index order.
                if (msg.pointerCount > 0) {
                    msg.coords = new ArrayList<>(msg.pointerCount);
                    for (int i = 0; i < msg.pointerCount; i++) {
                        FingerMessage.Coord coord = new FingerMessage.Coord();
                        coord.x = (int) (event.getX(i) * remoteW / viewW);
                        coord.y = (int) (event.getY(i) * remoteH / viewH);
                        coord.pointerId = event.getPointerId(i);
                        msg.coords.add(coord);
                    }
                }
                FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);
                // Focus is requested afterwards on the view's message queue, and only if the view
                // lacks it, so following key events reach this view.
                view.post(() -> {
                    if (!view.hasFocus()) {
                        view.setFocusable(true);
                        view.setFocusableInTouchMode(true);
                        view.requestFocus();
                    }
                });
            }
        }
        return true;
    };

    /**
     * Looks up the terminal for the target once. If the connection manager instance is null,
     * connection stays null and baseLyra becomes true.
     */
    public InputUtils(String remoteTarget) {
        this.remoteTarget = remoteTarget;
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        if (manager != null) {
            connection = manager.findTerminalById(remoteTarget);
        }
        // no known terminal for the target means a base (non-synergy) connection
        baseLyra = connection == null;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    /**
     * 更新EditText状态
     *
     * @param showEdittext 用于控制是否显示输入框
     */
    public void updateEditTextState(int inputX, int inputY, boolean showEdittext) {
        MirrorLogger.debug3(TAG, "updateEdittextState input:" + showEdittext + " screenId:" + screenId);
        if (sinkView == null) {
            MirrorLogger.warn3(TAG, "updateEdittextState: mSinkView is null");
            return;
        }
        // A zero remote width or height would divide by zero below, so nothing changes until the
        // config is filled in.
        SinkConfig config = sinkView.getConfig();
        if (config.width == 0 || config.height == 0) {
            return;
        }

        // Without an edit text nothing is shown or hidden.
        if (editText != null) {
            if (showEdittext) {
                // Maps the remote position to surface pixels, e.g. remote 2000x1000 and surface
                // 1000x500 turn input (400, 200) into (200, 100).
                int x = inputX * surfaceView.getWidth() / config.width;
                int y = inputY * surfaceView.getHeight() / config.height;
                editText.setVisibility(View.VISIBLE);

                // The edit text shrinks to 1x1 at that spot under either parent layout type. Other
                // layout params are left as they are, but the text is still shown and focused.
                if (editText.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editText.getLayoutParams();
                    params.width = 1;
                    params.height = 1;
                    params.leftMargin = x;
                    params.topMargin = y;
                } else if (editText.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
                    params.width = 1;
                    params.height = 1;
                    params.leftMargin = x;
                    params.topMargin = y;
                }
                editText.requestLayout();
                showSoftInput();
            } else {
                hideSoftInput();
            }
        }
    }

    /**
     * On global builds the edit text just follows remoteInputting. Elsewhere keyboard presence is
     * also reported to DeviceStatusManager. The edit text is then shown only when an enabled
     * physical keyboard exists and the remote is inputting.
     */
    public void checkInputDevice() {
        if (Build.IS_GLOBAL_BUILD) {
            updateForGlobalBuild();
            return;
        }
        boolean hasInputDevice = hasKeyboardDevice();
        MirrorLogger.debug3(TAG, "check has input device " + hasInputDevice);
        DeviceStatusManager.sendInputDeviceStatus(hasInputDevice);

        boolean inputMethodEnabled = hasInputDevice && remoteInputting;
        MirrorLogger.debug3(TAG, "check local input method enable: " + inputMethodEnabled);
        // Position (0,0) puts the 1x1 edit text at the surface's top-left corner.
        updateEditTextState(0, 0, inputMethodEnabled);
    }

    public final void updateForGlobalBuild() {
        updateEditTextState(0, 0, remoteInputting);
    }

    /**
     * The motion, key and text handlers return early while sinkView is null, so this must run
     * before they do useful work. A null host skips installing the forwarder, so no input-state
     * messages reach this instance through it.
     */
    public void setup(final GenericInputHost host, final ShortcutEditText editText, final SurfaceView surfaceView, final SinkView sinkView, final int screenId, final InputEventListener inputListener) {
        this.screenId = screenId;
        this.editText = editText;
        this.sinkView = sinkView;
        this.surfaceView = surfaceView;
        this.inputListener = inputListener;
        if (host != null) {
            host.setGenericInputHandler(genericInputHandler);
        }
    }

    public InputManager.InputDeviceListener getDeviceListener() {
        return deviceListener;
    }

    /**
     * Focuses the edit text first so the input method manager has a target. A null socket
     * connection counts as flags 0; IME mode is set whether or not the keyboard is shown.
     */
    public void showSoftInput() {
        editText.requestFocus();
        ShareSocketConnection connection = KeyboardShareController.getInstance().getSocketConnection();
        int flags = connection == null ? 0 : connection.getShareFlags();
        // the soft keyboard is not needed while a keyboard is shared
        if ((flags & 0x20) != 0x20) {
            Mirror.getApp().getInputMethodManager().showSoftInput(editText, 0);
        }
        DeviceUtils2.setImeMode(true);
    }

    public View.OnGenericMotionListener getMotionListener() {
        return motionListener;
    }

    public View.OnKeyListener getKeyListener() {
        return keyListener;
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    /**
     * True only for a non-virtual alphabetic keyboard that is currently enabled.
     */
    public boolean hasKeyboardDevice() {
        if (inputManager == null) {
            inputManager = (InputManager) Mirror.getMainService().getSystemService(Context.INPUT_SERVICE);
        }
        InputDevice keyboardDevice = findKeyboardDevice(inputManager);
        return keyboardDevice != null && keyboardDevice.isEnabled();
    }

    /**
     * 隐藏输入法
     */
    public void hideSoftInput() {
        // Hides and unfocuses the edit text before closing the keyboard for its window, then
        // clears IME mode.
        if (editText == null) {
            return;
        }
        editText.setVisibility(View.GONE);
        editText.clearFocus();
        Mirror.getApp().getInputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        DeviceUtils2.setImeMode(false);
    }

    /**
     * Sends a full enter press as two messages, down then up, without session ids and with the
     * screen id from setup.
     */
    public final void sendEnterKeyMessage() {
        MirrorLogger.debug3(TAG, "sendEnterKeyMessage");
        KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
        msg.keyCode = KeyEvent.KEYCODE_ENTER;
        msg.screenId = screenId;
        msg.down = true;
        FusionUtils.sendMessageByP2pWithChannel(msg, remoteTarget, false);

        KeyMessage msg2 = MessageFactory.obtain(KeyMessage.class);
        msg2.keyCode = KeyEvent.KEYCODE_ENTER;
        msg2.screenId = screenId;
        msg2.down = false;
        FusionUtils.sendMessageByP2pWithChannel(msg2, remoteTarget, false);
    }

    /**
     * Sends one key down or up with a fresh random session id to an explicit target and screen.
     */
    public void sendKeyMessage(int keyCode, boolean down, int screenId, String target) {
        KeyMessage msg = MessageFactory.obtain(KeyMessage.class);
        msg.setSessionId(RandomUtils.nextRandomLong());
        msg.keyCode = keyCode;
        msg.down = down;
        msg.screenId = screenId;
        FusionUtils.sendMessageByP2pWithChannel(msg, target, false);
    }

    /**
     * Receives pointer icon and input state changes through InputStateForwarder; input state
     * arrives on the main thread.
     */
    public interface InputEventListener {
        void onPointerIconChanged(PointerIconMessage msg);

        void onInputStateChanged(InputStateMessage msg);
    }

    /**
     * Given the forwarder by setup so remote input messages can reach this instance.
     */
    public interface GenericInputHost {
        void setGenericInputHandler(InputListener handler);
    }

    /**
     * Any id other than -1, including 0, counts as a device.
     */
    public static boolean isValidDevice(int deviceId) {
        return deviceId != -1;
    }

    /**
     * Returns the first device, in the order getInputDeviceIds gives, that is an alphabetic,
     * non-virtual keyboard; null if none qualifies.
     */
    public static InputDevice findKeyboardDevice(InputManager manager) {
        final int[] deviceIds = manager.getInputDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice device = manager.getInputDevice(deviceId);
            if (device == null) {
                continue;
            }
            int sources = device.getSources();

            int keyboardType = device.getKeyboardType();
            // The source test needs every SOURCE_KEYBOARD bit, and the type test rejects
            // non-alphabetic keyboards.
            boolean hasInputDevice = ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) && keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC;

            MirrorLogger.debug3(TAG,
                    "hasInputDevice device name: " + device.getName() + " , device id = " + device.getId() + " , type = " + device.getKeyboardType() + " , vir " + device.isVirtual());

            if (hasInputDevice) {
                if (!device.isVirtual()) {
                    MirrorLogger.debug3(TAG, "the input device name: " + device.getName());
                    return device;
                }
            }
        }
        return null;
    }
}
