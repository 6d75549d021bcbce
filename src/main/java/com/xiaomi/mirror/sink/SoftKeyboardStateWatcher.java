/*
 * Detects the soft keyboard opening and closing by watching global layouts of a root view. On each
 * layout it takes the real screen height, subtracts the bottom of the window's visible frame and
 * an 8 dp margin, and treats a gap above 30 dp as a keyboard. Listeners hear only changes of
 * state, with the gap as the keyboard height. The constructor registers the layout listener, and
 * release() removes it and drops the view.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.DeviceUtils;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Threshold in dp, converted to pixels with dip2px on every layout.
     */
    public static final int DEFAULT_TARGET_HEIGHT = 30;  // dp
    public View mActivityRootView;
    public boolean isSoftKeyboardOpened;
    /**
     * Gap reported at the last open, reset to 0 on close.
     */
    public int lastSoftKeyboardHeightInPx;

    /**
     * Listeners are called in the order added, and null entries are skipped.
     */
    public final List<SoftKeyboardStateListener> mListeners = new LinkedList<>();

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.remove(listener);
    }

    public SoftKeyboardStateWatcher(View activityRootView, boolean isSoftKeyboardOpened) {
        this.mActivityRootView = activityRootView;
        // Starting as opened means the first change reported is a close.
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
        // Registered at once, so each watcher needs a matching release() to stop receiving
        // layouts.
        this.mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public SoftKeyboardStateWatcher(View activityRootView) {
        this(activityRootView, false);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        lastSoftKeyboardHeightInPx = keyboardHeightInPx;
        for (SoftKeyboardStateListener listener : mListeners) {
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        lastSoftKeyboardHeightInPx = 0;
        for (SoftKeyboardStateListener listener : mListeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        if (mActivityRootView == null) {
            return;
        }
        final Rect r = new Rect();

        mActivityRootView.getWindowVisibleDisplayFrame(r);

        // E.g. at density 3 with a screen height of 2400 and a visible bottom of 1500, the gap is
        // 2400 - 1500 - 24 = 876 px; with no keyboard the bottom is 2400 and the gap is -24.
        int heightDiff = DeviceUtils.getNowRealScreenHeight(Mirror.getInstance()) - r.bottom - DeviceUtils.dip2px(Mirror.getInstance(), 8.0f);

        // At density 3 the threshold is 90 px. Opening needs a gap above it and closing needs one
        // below it, so a gap of exactly 90 changes neither state.
        if (!isSoftKeyboardOpened && heightDiff > DeviceUtils.dip2px(Mirror.getInstance(), DEFAULT_TARGET_HEIGHT)) { // above the threshold, probably a keyboard
            isSoftKeyboardOpened = true;
            notifyOnSoftKeyboardOpened(heightDiff);
        } else if (isSoftKeyboardOpened && heightDiff < DeviceUtils.dip2px(Mirror.getInstance(), DEFAULT_TARGET_HEIGHT)) {
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public int getLastSoftKeyboardHeightInPx() {
        return lastSoftKeyboardHeightInPx;
    }

    public boolean isSoftKeyboardOpened() {
        return isSoftKeyboardOpened;
    }

    /**
     * Changes the state without notifying anyone; the next layout compares against it.
     */
    public void setIsSoftKeyboardOpened(boolean isSoftKeyboardOpened) {
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }

    /**
     * Once the view is null a second call does nothing, and onGlobalLayout returns early.
     */
    public void release() {
        if (mActivityRootView != null) {
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mActivityRootView = null;
        }
    }
}
