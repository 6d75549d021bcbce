package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * Overlay sink windows: the floating sink window and the relay sink window that MirrorDisplayHelper asks for (a start
 * reason MirrorController does not take as a main screen) is inflated with the sink view and added
 * to the window manager by SinkViewController; dragging its resize handle shows the scale preview
 * (pressing the left one also the placeholder window) until the finger lifts, and its close button
 * removes the window, also while it is hidden for recents.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkWindowsTest {

    @Test
    public void relaySinkWindowShowsScalePreviewWhileResizedAndClosesOnItsButton() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        SinkViewController controller = SinkViewController.getInstance();
        // As MirrorDisplayHelper.startMirrorDisplay asks for a floating window for start reason 0.
        controller.showSinkWindow(false, "pad-5", 0, false, null);
        // Up to 10 s: a sink view an earlier session left for another device is waited on (6 s).
        for (int i = 0; i < 100 && controller.relaySinkWindow == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        RelaySinkWindow window = controller.relaySinkWindow;
        assertNotNull(window);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.layout.isAttachedToWindow());

        // Dragging the right resize handle shows the scale preview; lifting the finger removes it.
        window.resizeHandleRight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
        window.resizeHandleRight.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 540, 300, 0));
        ScalePreview preview = window.scalePreview;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isAttachedToWindow());
        window.resizeHandleRight.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 560, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preview.isAttachedToWindow());

        // Entering recents hides the window; its dismiss, which the controller also calls, still removes it.
        app.sendBroadcast(new Intent("com.miui.powerkeeper.RECENT_TASK").putExtra("isEnter", true));
        shadowOf(Looper.getMainLooper()).idle();
        window.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.layout.isAttachedToWindow());
    }

    @Test
    public void sinkWindowIsShownWithTheSinkViewAndItsCloseButtonRemovesIt() throws Exception {
        SinkWindow window = showSinkWindow("pad-6");
        assertTrue(window.rootView.isAttachedToWindow());
        assertTrue(window.sinkView.isAttachedToWindow());

        window.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.rootView.isAttachedToWindow());
    }

    /**
     * Pressing the sink window's left resize handle snapshots the mirrored surface into a
     * placeholder window over the screen; lifting the finger removes it again.
     */
    @Test
    public void leftHandlePressShowsPlaceholderWindowUntilTheFingerLifts() throws Exception {
        SinkWindow window = showSinkWindow("pad-7");
        // The system hands the sink view its surface once the window is shown; Robolectric copies
        // pixels only from a window's surface, so the sink gets the one of the window it lies in.
        Surface shown = window.getViewRootImpl().mSurface;
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return shown;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(window.sinkView.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();

        window.leftEdgeHandle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        PlaceholderWindow placeholder = window.placeholderWindow;
        assertNotNull(placeholder);
        assertTrue(placeholder.isAttachedToWindow());
        window.leftEdgeHandle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(placeholder.isAttachedToWindow());
        assertNull(window.placeholderWindow);
        window.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and asks the controller for the floating sink window (a main-screen start reason). */
    private static SinkWindow showSinkWindow(String deviceId) throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The app's init sets up the trust SDK the window's auth views use.
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        SinkViewController controller = SinkViewController.getInstance();
        controller.showSinkWindow(true, deviceId, 0, false, null);
        for (int i = 0; i < 100 && controller.sinkWindow == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertNotNull(controller.sinkWindow);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.sinkWindow;
    }
}
