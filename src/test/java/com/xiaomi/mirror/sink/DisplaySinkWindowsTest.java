package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Job 3 (overlay sink windows): the floating sink window and the relay sink window that MirrorDisplayHelper asks for (a start
 * reason MirrorController does not take as a main screen) is inflated with the sink view and added
 * to the window manager by SinkViewController; dragging its resize handle shows the scale preview
 * until the finger lifts, and its close button removes the window.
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

        window.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.layout.isAttachedToWindow());
    }

    @Test
    public void sinkWindowIsShownWithTheSinkViewAndItsCloseButtonRemovesIt() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The app's init sets up the trust SDK the window's auth views use.
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        SinkViewController controller = SinkViewController.getInstance();
        // A main-screen start reason: the floating sink window.
        controller.showSinkWindow(true, "pad-6", 0, false, null);
        for (int i = 0; i < 100 && controller.sinkWindow == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        SinkWindow window = controller.sinkWindow;
        assertNotNull(window);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.rootView.isAttachedToWindow());
        assertTrue(window.sinkView.isAttachedToWindow());

        window.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.rootView.isAttachedToWindow());
    }
}
