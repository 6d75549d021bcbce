package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import mirror.display.DisplayConfig;

/**
 * Input from the sink: with a joined PC peer's screen shown in the phone sink, a touch on
 * the sink's touch area goes back to the peer as the finger message SinkView builds; in the phone's
 * sub-screen sink a key goes back as the key message InputUtils builds; a pad's main sink (SinkView,
 * whose input listeners register only on a pad) takes keys once the native sink reports its first
 * picture, and the PC's pointer shape.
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

    @Test
    public void padSinkTakesKeysOnlyOnceTheNativeSinkShowsTheFirstPicture() throws Exception {
        // This host is a pad, whose main sink (the floating sink window) takes keys.
        miui.os.Build.IS_TABLET = true;
        try (PeerFixture f = PeerFixture.joinPc("pc-padkeys", "Keys PC", true)) {
            // The sink streams over the peer's advanced link.
            f.link.connectAdvanced();
            PeerFixture.await("advanced link", () -> (f.terminal.getFlags() & 2) != 0);
            SinkViewController controller = SinkViewController.getInstance();
            controller.showSinkWindow(true, f.terminal.getId(), 0, false, null);
            PeerFixture.await("sink window", () -> controller.sinkWindow != null);
            SinkView sinkView = controller.sinkWindow.sinkView;
            // The peer created its main screen and streams it to this port.
            f.send(ScreenConfigurationChangedMessage.generateOnCreateMsg(f.terminal.getId(), 0, 7000,
                    new DisplayConfig.Builder().setWidth(1080).setHeight(2400).build()));
            PeerFixture.await("screen port", () -> sinkView.getPort() == 7000);
            giveSurface(sinkView.surfaceView);
            assertNotNull(sinkView.mirrorSink);
            // Before the first picture no key listener is attached: this key sends nothing.
            sinkView.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // The native library reports the first picture shown (its SINK_INFO_FIRST_PICDISPLAY).
            sinkView.mirrorSink.onSinkInfo(100002, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            sinkView.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            PeerFixture.await("key message", () -> f.received(KeyMessage.class) != null);
            assertEquals(1, f.link.getMessages().stream().filter(m -> m instanceof KeyMessage).count());
            assertFalse(f.received(KeyMessage.class).down);
            // The PC's pointer turns to a text cursor: the sink's surface takes it as its hover pointer.
            PointerIconMessage text = new PointerIconMessage();
            text.type = 1008;
            f.send(text);
            PeerFixture.await("hover pointer", () -> {
                Object listeners = ReflectionHelpers.getField(sinkView.surfaceView, "mListenerInfo");
                return listeners != null && ReflectionHelpers.getField(listeners, "mOnHoverListener") != null;
            });
            controller.sinkWindow.closeButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            miui.os.Build.IS_TABLET = false;
        }
    }

    /** The system hands the view its surface (a SurfaceTexture's here). */
    private static void giveSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return new Surface(new SurfaceTexture(0));
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyOnSubScreenSinkGoesToPeerAsKeyMessageOnceItsSurfaceIsAvailable() throws Exception {
        try (PeerFixture f = PeerFixture.joinPc("pc-sub", "Sub PC", true)) {
            MirrorController mirrors = MirrorController.getInstance();
            mirrors.showSubScreen(f.terminal.getId(), 7, "com.example.notes", false, false);
            if (!mirrors.getShowMirrorBeans().isEmpty()) {
                // An earlier session's sub screen was open: the request waits for its release.
                mirrors.removeCache(null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<PhoneSubScreenMirrorActivity> controller = Robolectric.buildActivity(
                    PhoneSubScreenMirrorActivity.class, shadowOf(f.app).getNextStartedActivity()).setup();
            PhoneSubScreenMirrorActivity activity = controller.get();
            // The system hands the mirror view its surface; the sink attaches its key input then.
            giveSurface(activity.mMirrorView.getSurfaceView());
            activity.mInputHandleView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            PeerFixture.await("key message", () -> f.received(KeyMessage.class) != null);
            KeyMessage sent = f.received(KeyMessage.class);
            assertEquals(KeyEvent.KEYCODE_ENTER, sent.keyCode);
            assertFalse(sent.down);
            controller.pause().stop().destroy();
        }
    }

    /** Text deleted in the sub-screen sink's edit text goes out as delete keys, each pressed and released. */
    @Test
    public void textDeletedOnSubScreenSinkGoesToPeerAsPressedAndReleasedDeleteKeys() throws Exception {
        try (PeerFixture f = PeerFixture.joinPc("pc-del", "Del PC", true)) {
            MirrorController mirrors = MirrorController.getInstance();
            mirrors.showSubScreen(f.terminal.getId(), 7, "com.example.notes", false, false);
            if (!mirrors.getShowMirrorBeans().isEmpty()) {
                mirrors.removeCache(null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<PhoneSubScreenMirrorActivity> controller = Robolectric.buildActivity(
                    PhoneSubScreenMirrorActivity.class, shadowOf(f.app).getNextStartedActivity()).setup();
            PhoneSubScreenMirrorActivity activity = controller.get();
            giveSurface(activity.mMirrorView.getSurfaceView());
            // The peer's focused text field takes input.
            InputStateMessage state = new InputStateMessage();
            state.screenId = activity.mInputUtils.screenId;
            state.inputting = true;
            f.send(state);
            PeerFixture.await("remote inputting", () -> activity.mInputUtils.remoteInputting);
            activity.mInputHandleView.setText("ab");
            activity.mInputHandleView.setText("");
            PeerFixture.await("delete keys", () -> f.link.getMessages().stream()
                    .filter(m -> m instanceof KeyMessage && ((KeyMessage) m).keyCode == KeyEvent.KEYCODE_DEL).count() == 4);
            assertEquals(2, f.link.getMessages().stream()
                    .filter(m -> m instanceof KeyMessage && ((KeyMessage) m).keyCode == KeyEvent.KEYCODE_DEL && !((KeyMessage) m).down).count());
            controller.pause().stop().destroy();
        }
    }
}
