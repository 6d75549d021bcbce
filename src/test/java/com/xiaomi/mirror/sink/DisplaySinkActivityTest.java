package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

    @Test
    public void sinkActivityShowsSinkViewAndClosesOnCloseButton() {
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MainService.class, service).create();
        SinkViewController.getInstance().startSinkActivity("peer-1");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SinkActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<SinkActivity> controller = Robolectric.buildActivity(SinkActivity.class, started).setup();
        SinkActivity activity = controller.get();
        assertEquals("peer-1", activity.deviceId);
        assertSame(activity.container, activity.sinkView.getParent());

        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
