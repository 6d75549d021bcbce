package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Job 2 (show a peer's screen), the screens besides SinkActivity: each is opened by its starter
 * with the extras it gives, lays out its views with the sink view in place, and closes as coded.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkScreensTest {
    Mirror app;

    @Before
    public void startApp() {
        app = (Mirror) RuntimeEnvironment.getApplication();
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
    }

    Intent started(Class<?> activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void phoneMainMirrorShowsSinkViewAndClosesOnCloseButton() {
        SinkViewController.getInstance().showPhoneMainMirrorActivity("phone-2", 110, null);
        PhoneMainMirrorActivity activity = Robolectric.buildActivity(PhoneMainMirrorActivity.class,
                started(PhoneMainMirrorActivity.class)).setup().get();
        assertEquals("phone-2", activity.deviceId);
        assertEquals(0, activity.sourceFrom);
        assertSame(activity.rootLayout, activity.sinkView.getParent());

        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneSubScreenMirrorOpensForTheAppAndClosesAfterStopTimeout() {
        MirrorController.getInstance().showSubScreen("phone-2", 7, "com.example.notes", false, false);
        ActivityController<PhoneSubScreenMirrorActivity> controller = Robolectric.buildActivity(
                PhoneSubScreenMirrorActivity.class, started(PhoneSubScreenMirrorActivity.class)).setup();
        PhoneSubScreenMirrorActivity activity = controller.get();
        assertEquals("phone-2", activity.mDeviceId);
        assertEquals("com.example.notes", activity.mTargetPkg);
        assertTrue(activity.mMirrorView.isAttachedToWindow());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subScreenMirrorShowsItsSinkViewAndClosesOnItsScreensCloseBroadcast() {
        MirrorController.getInstance().startSubScreenActivity(SubScreen1MirrorActivity.class, "pad-3", 11,
                "com.example.notes", true);
        SubScreen1MirrorActivity activity = Robolectric.buildActivity(SubScreen1MirrorActivity.class,
                started(SubScreen1MirrorActivity.class)).setup().get();
        assertEquals("pad-3", activity.deviceId);
        assertEquals("com.example.notes", activity.targetPkg);
        assertTrue(activity.supportParallelWindow);
        assertTrue(activity.sinkView.isAttachedToWindow());

        MirrorController.getInstance().closeSubScreensByScreenId(activity.sinkView.getScreenId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
