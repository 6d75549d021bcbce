/*
 * Detects when the soft keyboard appears or disappears over a root view. On every global layout
 * pass it compares the window's visible frame with the real screen height. When the state changes,
 * it tells the registered listeners and passes the estimated keyboard height. The constructor
 * registers the observer with the view tree, so callbacks begin at once, and detach stops them.
 * keyboardShown holds the last reported state so that each change is reported only once. The
 * notify methods update keyboardHeight before any listener runs.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.xiaomi.mirror.Mirror;

import java.util.LinkedList;
import java.util.List;

import app.mirror.util.DeviceUtils2;

public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public View rootView;

    public int keyboardHeight;

    public boolean keyboardShown;

    // Callbacks
    public final List<KeyboardListener> listeners = new LinkedList<>();

    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

    public KeyboardHeightObserver(View rootView) {
        this(rootView, false);
    }

    /**
     * keyboardState sets the starting shown flag; passing true means the first callback fires only
     * when the keyboard is seen to be hidden.
     */
    public KeyboardHeightObserver(View rootView, boolean keyboardState) {
        this.rootView = rootView;
        this.keyboardShown = keyboardState;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(KeyboardListener listener) {
        this.listeners.add(listener);
    }

    public int getKeyboardHeight() {
        return this.keyboardHeight;
    }

    public void removeListener(KeyboardListener listener) {
        this.listeners.remove(listener);
    }

    public final void notifyKeyboardHidden() {
        this.keyboardHeight = 0;
        for (KeyboardListener listener : listeners) {
            if (null != listener) {
                listener.onKeyboardHidden();
            }

        }
    }

    public final void notifyKeyboardShown(int height) {
        this.keyboardHeight = height;
        for (KeyboardListener listener : listeners) {
            if (null != listener) listener.onKeyboardShown(height);
        }
    }

    /**
     * Clearing rootView also makes any onGlobalLayout call already queued return early instead of
     * measuring a detached view.
     */
    public void detach() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            rootView = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (rootView == null) {
            return;
        }
        Rect visibleDisplayFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
        int screenHeight = DeviceUtils2.getScreenHeightReal(Mirror.getApp());
        // height hidden below the visible frame, less an 8dp margin
        int heightDifference = screenHeight - visibleDisplayFrame.bottom - DeviceUtils2.dpToPx(Mirror.getApp(), 8.0F);
        // The 30dp threshold applies in both directions, so small frame changes never flip the
        // state. Example at density 3: screen 2400, frame bottom 1500, 8dp = 24 gives a difference
        // of 876, which is more than 90, so the keyboard is reported shown with height 876.
        if (!keyboardShown && heightDifference > DeviceUtils2.dpToPx(Mirror.getApp(), 30.0F)) {
            keyboardShown = true;
            notifyKeyboardShown(heightDifference);
        } else if (keyboardShown && heightDifference < DeviceUtils2.dpToPx(Mirror.getApp(), 30.0F)) {
            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }

}
