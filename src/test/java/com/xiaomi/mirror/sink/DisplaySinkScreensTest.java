/*
 * The screens checked here are the phone main mirror, the phone sub-screen mirror, the PC sink and
 * the sub-screen mirror. Each is opened through its own starter: SinkViewController,
 * MirrorController or SinkPCController. The helper started idles the main looper, takes the intent
 * from Robolectric's started-activity queue and checks which class it targets. That intent, with
 * its extras, builds the activity, and the test then checks its fields and closes it the way that
 * screen supports. Before each test, startApp creates MainService, because the starters run
 * against a live service.
 */
package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.sinkpc.SinkPCActivity;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Show a peer's screen, the screens besides SinkActivity: each is opened by its starter
 * with the extras it gives, lays out its views with the sink view in place, and closes as coded.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkScreensTest {
    /**
     * The application instance is shared by the helper and startApp, and is reassigned before
     * every test.
     */
    Mirror app;

    @Before
    public void startApp() {
        app = (Mirror) RuntimeEnvironment.getApplication();
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
    }

    /**
     * Returns the intent of the next activity start after posted work has run, and fails if that
     * start targets a different class.
     */
    Intent started(Class<?> activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the queue, so each call sees the
        // following start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void phoneMainMirrorShowsSinkViewAndClosesOnCloseButton() {
        // The device id and 110 are passed in, and the test expects sourceFrom to read 0 for this
        // call.
        SinkViewController.getInstance().showPhoneMainMirrorActivity("phone-2", 110, null);
        ActivityController<PhoneMainMirrorActivity> controller = Robolectric.buildActivity(
                PhoneMainMirrorActivity.class, started(PhoneMainMirrorActivity.class)).setup();
        PhoneMainMirrorActivity activity = controller.get();
        assertEquals("phone-2", activity.deviceId);
        assertEquals(0, activity.sourceFrom);
        // The sink view must sit directly inside rootLayout.
        assertSame(activity.rootLayout, activity.sinkView.getParent());

        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void phoneSubScreenMirrorOpensForTheAppAndClosesAfterStopTimeout() {
        MirrorController mirrors = MirrorController.getInstance();
        mirrors.showSubScreen("phone-2", 7, "com.example.notes", false, false);
        if (!mirrors.getShowMirrorBeans().isEmpty()) {
            // A sub screen of another device (an earlier session's) was open: the request waits
            // until that one's release (removeCache) replays it.
            mirrors.removeCache(null);
        }
        ActivityController<PhoneSubScreenMirrorActivity> controller = Robolectric.buildActivity(
                PhoneSubScreenMirrorActivity.class, started(PhoneSubScreenMirrorActivity.class)).setup();
        PhoneSubScreenMirrorActivity activity = controller.get();
        assertEquals("phone-2", activity.mDeviceId);
        assertEquals("com.example.notes", activity.mTargetPkg);
        // An attached mirror view shows that the layout was inflated and placed in the window.
        assertTrue(activity.mMirrorView.isAttachedToWindow());

        // The activity is stopped but not destroyed, so any timer started on stop can still fire.
        controller.pause().stop();
        // Advancing the main looper 31 seconds is expected to be enough for the activity to finish
        // itself after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void sinkPcShowsTheControllersViewAndClosesOnDoubleBack() {
        // This starter takes no device or extras, so the activity reads everything from the
        // controller.
        SinkPCController.getInstance().showSinkActivity();
        SinkPCActivity activity = Robolectric.buildActivity(SinkPCActivity.class,
                started(SinkPCActivity.class)).setup().get();
        assertSame(activity.contentContainer, activity.sinkView.getParent());
        // The controller keeps a reference to the shown activity.
        assertSame(activity, SinkPCController.getInstance().activity);

        // The key is built as coming from the virtual keyboard device.
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The first back key-up leaves the activity open.
        assertTrue(!activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // A second back key-up finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subScreenMirrorShowsItsSinkViewAndClosesOnItsScreensCloseBroadcast() {
        // This opens the SubScreen1 variant for device pad-3, screen 11 and the notes package.
        MirrorController.getInstance().startSubScreenActivity(SubScreen1MirrorActivity.class, "pad-3", 11,
                "com.example.notes", true);
        ActivityController<SubScreen1MirrorActivity> controller = Robolectric.buildActivity(
                SubScreen1MirrorActivity.class, started(SubScreen1MirrorActivity.class)).setup();
        SubScreen1MirrorActivity activity = controller.get();
        assertEquals("pad-3", activity.deviceId);
        assertTrue(activity.sinkView.isAttachedToWindow());

        // Closing by the sink view's own screen id targets exactly this activity, and the close
        // lands when the looper is idled.
        MirrorController.getInstance().closeSubScreensByScreenId(activity.sinkView.getScreenId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
