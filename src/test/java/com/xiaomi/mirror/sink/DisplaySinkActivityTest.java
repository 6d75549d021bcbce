package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mirror.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Show a peer's screen: the controller's starter opens SinkActivity for a device; the
 * activity lays out its views, puts the controller's SinkView in its container, and closes on the
 * close button.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkActivityTest {

    private static ActivityController<SinkActivity> openSink() {
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MainService.class, service).create();
        SinkViewController.getInstance().startSinkActivity("peer-1");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SinkActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SinkActivity.class, started).setup();
    }

    @Test
    public void sinkActivityShowsSinkViewAndClosesOnCloseButton() {
        ActivityController<SinkActivity> controller = openSink();
        SinkActivity activity = controller.get();
        assertEquals("peer-1", activity.deviceId);
        assertSame(activity.container, activity.sinkView.getParent());

        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void softKeyboardLiftsTheSinkOnADeviceWithNoHardKeyboard() {
        ActivityController<SinkActivity> controller = openSink();
        SinkActivity activity = controller.get();
        // The device has no keys (Robolectric's default); its window sees a 60 px soft keyboard.
        activity.scaleController.notifyKeyboardShown(60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, activity.spacerView.getLayoutParams().height);
        controller.pause().stop().destroy();
    }
}
