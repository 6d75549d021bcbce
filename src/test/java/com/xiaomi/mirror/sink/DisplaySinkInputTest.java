package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.FingerMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 4 (input from the sink): with a joined PC peer's screen shown in the phone sink, a touch on
 * the sink's touch area goes back to the peer as the finger message SinkView builds.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkInputTest {

    @Test
    public void touchOnSinkGoesToPeerAsFingerMessage() throws Exception {
        try (PeerFixture f = PeerFixture.joinPc("pc-touch", "Touch PC", true)) {
            SinkViewController.getInstance().showPhoneMainMirrorActivity(f.terminal.getId(), 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(f.app).getNextStartedActivity();
            ActivityController<PhoneMainMirrorActivity> controller =
                    Robolectric.buildActivity(PhoneMainMirrorActivity.class, started).setup();
            PhoneMainMirrorActivity activity = controller.get();

            MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
            finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
            at.x = 10;
            at.y = 20;
            activity.touchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                    new MotionEvent.PointerProperties[]{finger}, new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, 0, 0));
            PeerFixture.await("finger message", () -> f.received(FingerMessage.class) != null);
            FingerMessage sent = f.received(FingerMessage.class);
            assertEquals(MotionEvent.ACTION_DOWN, sent.action);
            assertEquals(1, sent.pointerCount);
            controller.pause().stop().destroy();
        }
    }
}
