/*
 * Shows a strip of modifier and shortcut buttons that send keyboard and mouse messages through a
 * MessageListener and display a short label popup for the touched button. Each button's touches go
 * through its own GestureDetector. A confirmed single tap sends the key's press messages, or
 * releases a locked key. A double tap or long press toggles a held lock on the four lockable
 * modifiers, stored in the view's activated flag and backed by separate key-down and key-up
 * messages. Static tables map button ids to label strings and to lock and unlock message
 * suppliers. A main-thread handler hides labels after a delay, and both popups are rebuilt on
 * configuration changes.
 */
package com.xiaomi.mirror.sinkpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.ui.HidMessages;
import app.ui.MessageListener;
import app.ui.TextPopupWindow;
import app.ui.UserActionListener;
import app.mirror.util.DeviceUtils2;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MacAppendView extends FrameLayout {

    /**
     * Maps button id to label string resource. An id missing here yields 0 from
     * SparseIntArray.get, which showLabelFor treats as no label.
     */
    public static final SparseIntArray labelResIds = new SparseIntArray();
    /**
     * Only ids in this set take part in the held lock state; lockSuppliers and unlockSuppliers are
     * keyed by the same ids.
     */
    public static final HashSet<Integer> lockableIds = new HashSet<>();
    public static final Map<Integer, Supplier<Message>> lockSuppliers = new HashMap<>();
    public static final Map<Integer, Supplier<Message>> unlockSuppliers = new HashMap<>();

    static {
        labelResIds.put(R.id.mac_append_mouse, R.string.mac_append_view_label_label_6);
        labelResIds.put(R.id.mac_append_spotlight, R.string.mac_append_view_label_label_5);
        labelResIds.put(R.id.mac_append_cmd, R.string.mac_append_view_label_label_2);
        labelResIds.put(R.id.mac_append_capslock, R.string.mac_append_view_label_label);
        labelResIds.put(R.id.mac_append_option, R.string.mac_append_view_label_label_3);
        labelResIds.put(R.id.mac_append_control, R.string.mac_append_view_label_label_4);
        labelResIds.put(R.id.append_shift, R.string.mac_append_view_label_label_8);
        labelResIds.put(R.id.append_keyboard, R.string.mac_append_view_label_label_7);
    }

    static {
        // The boxed ids serve as keys in the set and both maps; int ids later passed to contains
        // or get are auto-boxed to equal keys.
        Integer cmdId = R.id.mac_append_cmd;
        Integer capsId = R.id.mac_append_capslock;
        Integer controlId = R.id.mac_append_control;
        Integer optionId = R.id.mac_append_option;
        lockableIds.add(cmdId);
        lockableIds.add(capsId);
        lockableIds.add(controlId);
        lockableIds.add(optionId);
        // pair: lock and unlock
        lockSuppliers.put(cmdId, HidMessages::createKeyDown117);
        lockSuppliers.put(controlId, HidMessages::createKeyDown113);
        lockSuppliers.put(capsId, HidMessages::createCapsLockDown);
        lockSuppliers.put(optionId, HidMessages::createKeyDown59);
        unlockSuppliers.put(cmdId, HidMessages::createKeyUp117);
        unlockSuppliers.put(controlId, HidMessages::createKeyUp113);
        unlockSuppliers.put(capsId, HidMessages::createCapsLockUp);
        unlockSuppliers.put(optionId, HidMessages::createKeyUp59);
    }

    /**
     * Receives every outgoing message; while it is null, taps still change lock state and show
     * labels but send nothing.
     */
    public MessageListener messageSender;
    public TextPopupWindow mainPopup;
    public HintPopup secondaryPopup;
    /**
     * Gravity given to both popups when they are built, so rebuilds after a configuration change
     * keep the last position set.
     */
    public int appendPosition = 0;
    public HideHandler hideHandler;

    public UserActionListener userActionListener;

    /**
     * Set by recordClickTime at most once per 500 ms.
     */
    public long lastClickTime = 0L;

    public ImageView keyboardButton;

    public MacAppendView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mac_append_view, this);

        // buttons
        View spaceButton = findViewById(R.id.mac_append_mouse);
        View altSpaceButton = findViewById(R.id.mac_append_spotlight);
        View cmd = findViewById(R.id.mac_append_cmd);
        View capsLock = findViewById(R.id.mac_append_capslock);
        View option = findViewById(R.id.mac_append_option);
        View control = findViewById(R.id.mac_append_control);
        ImageView shift = findViewById(R.id.append_shift);
        // Kept in a field so switchMode can hide it later.
        keyboardButton = findViewById(R.id.append_keyboard);
        ImageView submenu = findViewById(R.id.append_exit);

        setTouchListenerFor(spaceButton);
        setTouchListenerFor(altSpaceButton);
        setTouchListenerFor(cmd);
        setTouchListenerFor(capsLock);
        setTouchListenerFor(option);
        setTouchListenerFor(control);
        setTouchListenerFor(shift);
        setTouchListenerFor(keyboardButton);
        setTouchListenerFor(submenu);

        // hideHandler has to exist before the first label is shown, because scheduleHide uses it
        // without a null check.
        rebuildMainPopup(context);
        rebuildSecondaryPopup(context);
        hideHandler = new HideHandler(this);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListenerFor(View targetButton) {
        if (null == targetButton) {
            return;
        }
        // Each button gets its own listener and detector, so double-tap timing and long-press
        // state are tracked per button.
        ButtonGestureListener gestureListener = new ButtonGestureListener(targetButton);
        GestureDetector gestureDetector = new GestureDetector(targetButton.getContext(), gestureListener);
        View.OnTouchListener touchListener = (v, event) -> {
            Log.w("MacAppendView", "setTouchListenerFor: " + event);
            // handle visible state
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            }
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
            }
            // Returning the detector's result matters: onDown returns true, so the detector claims
            // the gesture and keeps receiving the later events it needs to report taps and long
            // presses.
            return gestureDetector.onTouchEvent(event);
        };
        targetButton.setOnTouchListener(touchListener);
    }

    public final boolean isLockable(int viewId) {
        return lockableIds.contains(viewId);
    }

    /**
     * Toggles the lock. An activated button is unlocked; otherwise lockButton is tried. For ids
     * without a lock supplier, lockButton returns without changing anything, so the log line is
     * the only effect.
     */
    public final void handleDoubleTap(View targetButton) {
        Log.w("MacAppendView", "onDoubleTap");
        if (null == targetButton) {
            Log.w("MacAppendView", "onDoubleTap: invalid null");
            return;
        }
        boolean lockable = isLockable(targetButton.getId());
        if (!lockable) {
            Log.w("MacAppendView", "onViewDoubleTapped: unsupported lock action");
        }
        if (isLocked(targetButton)) {
            unlockButton(targetButton);
            return;
        }
        lockButton(targetButton);
    }

    /**
     * A tap on a locked modifier only releases it, sending its key-up. Any other tap shows the
     * button's label and then runs its click action.
     */
    public final void handleSingleTap(View targetButton) {
        Log.w("MacAppendView", "onSingleTap");
        if (null == targetButton) {
            Log.w("MacAppendView", "onSingleTap: invalid null");
            return;
        }
        boolean lockable = isLockable(targetButton.getId());
        if (lockable && isLocked(targetButton)) { // locked lockable button
            unlockButton(targetButton);
            return;
        }
        handleLongPress(targetButton);
        handleClick(targetButton);
    }


    /**
     * The time is recorded only when at least 500 ms have passed since the last recorded click, so
     * rapid repeats keep the earlier timestamp.
     */
    public final void recordClickTime(View targetButton) {
        if (null != targetButton && System.currentTimeMillis() - lastClickTime >= 500) {
            lastClickTime = System.currentTimeMillis();
        }
    }

    public final void handleLongPress(View targetButton) {
        if (null == targetButton) {
            return;
        }
        // handle popup tip
        showLabelFor(targetButton);
    }

    /**
     * The ids are compared one after another, and each id matches at most one branch. Modifier and
     * chord buttons send a list of messages, while the mouse button sends a single message. The
     * exit button opens the secondary popup only when a user action listener is set, since that
     * popup's action calls the listener.
     */
    public final void handleClick(View targetButton) {
        int id = targetButton.getId();
        if (id == R.id.mac_append_mouse) {
            sendMessage(HidMessages.createMouseMoveMessage());
        }
        if (id == R.id.mac_append_spotlight) {
            sendMessages(HidMessages.createSpaceChordAlt());
        }
        if (id == R.id.mac_append_cmd) {
            sendMessages(HidMessages.createKeyPair117());
        }
        if (id == R.id.mac_append_capslock) {
            sendMessages(HidMessages.createCapsLockPair());
        }
        if (id == R.id.mac_append_control) {
            sendMessages(HidMessages.createKeyPair113());
        }
        if (id == R.id.mac_append_option) {
            sendMessages(HidMessages.createKeyPair59());
        }
        if (id == R.id.append_shift) {
            sendMessages(HidMessages.createShiftChord54());
        }
        if (id == R.id.append_keyboard) {
            recordClickTime(targetButton);
        }
        if (id == R.id.append_exit) {
            if (null != userActionListener) {
                secondaryPopup.show(targetButton);
            } else {
                Log.w("MacAppendView", "OnUserActionListener is not set");
            }
        }
    }

    /**
     * Lock state lives in the view's activated flag, which also selects any activated-state
     * drawable of the button.
     */
    public final boolean isLocked(View targetButton) {
        if (null == targetButton) {
            return false;
        }
        return targetButton.isActivated();
    }

    public final void setLocked(View targetButton, boolean locked) {
        if (null == targetButton) {
            return;
        }
        targetButton.setActivated(locked);
    }

    /**
     * Buttons without a lock supplier are left untouched. For the others, the view is marked
     * activated before the key-down message goes out. For example, cmd sends the createKeyDown117
     * message and stays held until unlockButton sends the matching key-up.
     */
    public final void lockButton(View targetButton) {
        Log.d("MacAppendView", "lockButton: " + targetButton);
        if (null == targetButton) {
            Log.w("MacAppendView", "lockButton invalid target button null");
            return;
        }
        int id = targetButton.getId();
        Supplier<Message> getter = lockSuppliers.get(id);
        if (getter == null) {
            return;
        }
        setLocked(targetButton, true);
        Log.d("MacAppendView", "lockButton getter: " + getter);
        Message message = getter.get();
        sendMessage(message);
    }

    /**
     * Mirror of lockButton: the activated flag is cleared and then the key-up from unlockSuppliers
     * is sent, and ids without an entry are ignored.
     */
    public final void unlockButton(View targetButton) {
        Log.d("MacAppendView", "unlockButton: " + targetButton);
        if (null == targetButton) {
            Log.w("MacAppendView", "unlockButton invalid target button null");
            return;
        }
        int id = targetButton.getId();
        Supplier<Message> getter = unlockSuppliers.get(id);
        if (getter == null) {
            return;
        }
        setLocked(targetButton, false);
        Message message = getter.get();
        sendMessage(message);
    }

    public final void showLabelFor(View anchor) {
        if (null == anchor) {
            return;
        }
        int id = anchor.getId();
        // Unmapped ids give 0, so the labelId > 0 test skips buttons without a label, such as the
        // exit button.
        int labelId = labelResIds.get(id);
        if (labelId > 0) {
            showPopupFor(anchor, labelId);
        }
    }


    public final void showPopupFor(View anchor, int labelId) {
        if (null != mainPopup) {
            mainPopup.showText(anchor, labelId);
            scheduleHide();
        }
    }

    /**
     * Removing any pending hide first restarts the 1000 ms timer, so the label stays up for one
     * second after the latest tap rather than the first.
     */
    public final void scheduleHide() {
        hideHandler.removeMessages(HideHandler.POPUP_ACTION_HIDE);
        hideHandler.sendEmptyMessageDelayed(HideHandler.POPUP_ACTION_HIDE, 1000);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // rebuild popup window in different configuration
        rebuildMainPopup(getContext());
        rebuildSecondaryPopup(getContext());
    }

    /**
     * The action forwards key action 0 to userActionListener and reads the field at click time, so
     * a listener set after the build still receives it.
     */
    public final void rebuildSecondaryPopup(Context context) {
        if (null != secondaryPopup) {
            secondaryPopup.dismiss();
        }
        secondaryPopup = HintPopup.create(context);
        // 设置为17 dp
        secondaryPopup.setHorizontalPadding(DeviceUtils2.dpToPx(getContext(), 17.0F));
        secondaryPopup.setGravity(appendPosition);
        secondaryPopup.setActionListener(() -> {
            if (null != userActionListener) {
                userActionListener.onKeyAction(0);
            }
        });
    }

    public final void rebuildMainPopup(Context context) {
        if (null != mainPopup) {
            mainPopup.dismiss();
        }
        // re-build popup window
        mainPopup = TextPopupWindow.create(context);
        // 设置为17 dp
        mainPopup.setPaddingOffset(DeviceUtils2.dpToPx(getContext(), 17.0F));
        mainPopup.setGravity(appendPosition);
    }

    public void dismissPopups() {
        if (null != mainPopup && mainPopup.isShowing()) {
            mainPopup.dismiss();
        }
        if (null != secondaryPopup && secondaryPopup.isShowing()) {
            secondaryPopup.dismiss();
        }
    }

    public final void dismissMainPopup() {
        if (null != mainPopup && mainPopup.isShowing()) {
            mainPopup.dismiss();
        }
    }

    /**
     * configMode is only logged; the keyboard button is hidden for any value.
     */
    public void switchMode(int configMode) {
        Log.w("MacAppendView", "switchMode ignored for mac: configMode(" + configMode + ")");
        if (null != keyboardButton) {
            keyboardButton.setVisibility(View.GONE);
        }
    }

    /**
     * The secondary popup's gravity is updated only when mainPopup exists. A secondary popup that
     * is showing is dismissed so it is not left at the old position.
     */
    public void setAppendPosition(int position) {
        Log.w("MacAppendView", "setAppendPosition: position(" + position + ")");
        appendPosition = position;
        // update popup gravity
        if (null != mainPopup) {
            mainPopup.setGravity(position);
            // dismiss secondary popup
            if (null != secondaryPopup) {
                if (secondaryPopup.isShowing()) {
                    secondaryPopup.dismiss();
                }
                secondaryPopup.setGravity(position);
            }
        }
    }

    public void setMessageSender(MessageListener messageSender) {
        this.messageSender = messageSender;
    }

    public final void sendMessage(Message message) {
        if (null != messageSender) {
            messageSender.handleMessage(message);
        }
    }

    /**
     * Messages are handed over one by one in list order; nothing is sent while no sender is set.
     */
    public final void sendMessages(List<Message> messages) {
        if (null != messageSender) {
            for (Message message : messages) {
                messageSender.handleMessage(message);
            }
        }
    }

    public void setOnUserActionListener(UserActionListener listener) {
        userActionListener = listener;
    }


    /**
     * Posts to the main looper, so the popup is dismissed on the UI thread. It holds the view only
     * weakly, so a pending hide does not keep the view alive and is skipped once the view is
     * collected.
     */
    public static class HideHandler extends Handler {

        public final WeakReference<MacAppendView> viewRef;

        public HideHandler(MacAppendView mac2Ipad12ScaleAuxBar) {
            super(Looper.getMainLooper());
            this.viewRef = new WeakReference<>(mac2Ipad12ScaleAuxBar);
        }

        /**
         * Message code for the delayed hide; scheduleHide removes and re-posts only this code.
         */
        private static final int POPUP_ACTION_HIDE = 4096;

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == POPUP_ACTION_HIDE) {
                // hide popup
                MacAppendView view = viewRef.get();
                if (view == null) {
                    return;
                }
                view.dismissMainPopup();
            }
        }
    }

    public class ButtonGestureListener extends GestureDetector.SimpleOnGestureListener {

        public final View targetView;

        public ButtonGestureListener(View targetButton) {
            this.targetView = targetButton;
        }

        /**
         * Returning true is required for GestureDetector to go on to report single taps, double
         * taps and long presses for this gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            Log.d("MacAppendView", "onLongPress: " + e);
            View touchedView = targetView;
            if (null == touchedView) {
                return;
            }
            int targetId = touchedView.getId();
            boolean lockable = MacAppendView.this.isLockable(targetId);
            if (lockable) {
                if (MacAppendView.this.isLocked(targetView)) {
                    MacAppendView.this.unlockButton(targetView);
                } else {
                    MacAppendView.this.lockButton(targetView);
                }
                return;
            }
            MacAppendView.this.handleSingleTap(targetView);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("MacAppendView", "onDoubleTap: " + e);
            MacAppendView.this.handleDoubleTap(targetView);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            MacAppendView.this.handleSingleTap(targetView);
            return super.onSingleTapConfirmed(e);
        }
    }
}
