/*
 * Exercises AuthInputView, whose numeric keypad, letter keyboard and pattern grid are switched by
 * showInputView. Each test first runs the app's init(true), then shows one input type in an
 * activity or window and clicks or touches the child views found by id. The last test connects the
 * panel to the trust SDK through TrustJobsTest.listenForPasswordPanel and sends the phone's event
 * 28 through GarviZoDeviceHandler. There the prompt, the typing and the "unlocked" answer all pass
 * through the app's trust service, which checks against the password and type set in system
 * properties.
 */
package com.xiaomi.trustservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.trust.TrustJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.devicehandler.GarviZoDeviceHandler;
import authinput.AuthInputType;

/**
 * The PIN entry that the sink shows when the remote trust service asks for the phone's
 * password (as ShowAuthInputRunnable shows it): digits fill the PIN, delete takes one back, a full
 * PIN locks the pad while the app's trust service checks it, and cancel closes the panel; a pattern
 * drawn on the grid is handed on the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthInputViewTest {

    @Test
    public void pinEntryFillsDeletesLocksAndCancels() {
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        // A set-up activity gives the panel a real window context to be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthInputView input = new AuthInputView(activity, null);
        // Shown in a window, as the sink window shows it: every panel is measured and laid out.
        activity.setContentView(input);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> closed = new ArrayList<>();
        // 4 is the PIN length, and the lambda is the close callback that the cancel button must
        // run.
        input.showInputView(AuthInputType.NUMERIC, 4, () -> closed.add("closed"));
        View pad = input.findViewById(R.id.numberInputView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The numeric type leaves the pattern grid hidden.
        assertEquals(View.GONE, input.findViewById(R.id.gestureDrawingView).getVisibility());

        List<View> keys = new ArrayList<>();
        // keys holds the key circles in depth-first layout order, so keys.get(0) is simply the
        // first key found in the tree.
        collect(pad, keys);
        keys.get(0).performClick();
        // Once one digit is entered, the delete button shows.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.deleteButton).getVisibility());
        pad.findViewById(R.id.deleteButton).performClick();
        // Deleting back to an empty PIN brings the cancel button back.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.cancelButton).getVisibility());

        // Four clicks fill the length-4 PIN, and the pad then disables itself while the PIN is
        // checked.
        for (int i = 0; i < 4; i++) {
            keys.get(i).performClick();
        }
        assertFalse(pad.isEnabled());

        // Showing the input again must re-enable the pad; otherwise the cancel click below would
        // not land.
        input.showInputView(AuthInputType.NUMERIC, 4, () -> closed.add("closed"));
        assertTrue(pad.isEnabled());
        pad.findViewById(R.id.cancelButton).performClick();
        // Only one "closed" is expected. Both lambdas write to the same list, and only the second
        // panel was cancelled.
        assertEquals(List.of("closed"), closed);

        // The password keyboard takes the panel's place and lays out its key rows.
        input.showInputView(AuthInputType.ALPHANUMERIC, 0, null);
        // Idling lets the keyboard be measured in the activity's window; a width above zero proves
        // its rows were laid out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, pad.getVisibility());
        assertTrue(input.findViewById(R.id.alphanumericInputView).getWidth() > 0);
    }

    @Test
    public void keyPressedAgainDuringItsReleaseShowsThePressCircle() {
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthInputView input = new AuthInputView(activity, null);
        activity.setContentView(input);
        input.showInputView(AuthInputType.NUMERIC, 4, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> keys = new ArrayList<>();
        collect(input.findViewById(R.id.numberInputView), keys);
        View key = keys.get(0);
        // A down and up at (1, 1) inside the first key start its release animation.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Pressed again before the 250 ms release has run out.
        key.dispatchTouchEvent(MotionEvent.obtain(20, 20, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // 200 ms keeps the clock inside the release, so the press and release states overlap when
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<Float> circles = new ArrayList<>();
        // A Canvas subclass records every drawCircle call, and the key must draw exactly one
        // circle rather than one per state.
        key.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(radius);
            }
        });
        assertEquals(1, circles.size());
    }

    @Test
    public void patternDrawnAcrossTheGridIsHandedOnAndLocksTheGrid() {
        ((Mirror) RuntimeEnvironment.getApplication()).init(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthInputView input = new AuthInputView(activity, null);
        activity.setContentView(input);
        input.showInputView(AuthInputType.GESTURE, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        View grid = input.findViewById(R.id.lockPatternView);
        // The grid has three cells per row, so the points at 0.5, 1.5 and 2.5 cells are cell
        // centres. For example, a 900-pixel grid gives 300-pixel cells with centres at 150, 450
        // and 750.
        float cell = grid.getWidth() / 3f;
        // One down time for all events marks them as a single gesture.
        long t = 0;
        // Top-left, centre, bottom-right: cells 0, 4, 8.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cell * 1.5f, cell * 1.5f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, cell * 2.5f, cell * 2.5f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cell * 2.5f, cell * 2.5f, 0));
        // The drawn pattern went to the trust service; the grid takes no more input until its answer.
        assertFalse(grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, 0)));
    }

    @Test
    public void peerPasswordRequestShowsTheKeyboardAndPatternPanelsInAWindowAndTheirInputIsChecked() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        // Idling lets init's posted work run before MainService is created from the intent that
        // init started.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // The sink window's password panel, attached to a window as the sink shows it.
        AuthInputView panel = new AuthInputView(app, null);
        // Default LayoutParams are enough to attach the panel to a window, so its keyboard and
        // grid get measured; the width checks below depend on this.
        app.getSystemService(WindowManager.class).addView(panel, new WindowManager.LayoutParams());
        List<String> heard = TrustJobsTest.listenForPasswordPanel(panel);
        // The same event-28 message is sent twice, once for each password type.
        SimpleEventMessage ask = new SimpleEventMessage();
        ask.event = 28;
        try {
            // A letter password (type 4): typed on the keyboard's keys and confirmed with enter.
            SystemProperties.set("persist.trust.password", "ab1");
            SystemProperties.set("persist.trust.password_type", "4");
            GarviZoDeviceHandler.getInstance().onMessage("phone-1", ask);
            TrustJobsTest.waitFor(() -> heard.contains("ALPHANUMERIC"));
            View keyboard = panel.findViewById(R.id.keypad);
            assertTrue(keyboard.getWidth() > 0);
            // Each letter key is found by a tag equal to its character.
            for (String key : new String[] {"a", "b", "1"}) {
                keyboard.findViewWithTag(key).performClick();
            }
            keyboard.findViewById(R.id.letter_enter_key).performClick();
            TrustJobsTest.waitFor(() -> heard.contains("unlocked"));
            // The exact list shows the typed password passed on the first try, with no "wrong".
            assertEquals(List.of("ALPHANUMERIC", "unlocked"), heard);

            // A pattern (type 1): cells 0, 4, 8 drawn on the grid.
            SystemProperties.set("persist.trust.password", "048");
            SystemProperties.set("persist.trust.password_type", "1");
            GarviZoDeviceHandler.getInstance().onMessage("phone-1", ask);
            TrustJobsTest.waitFor(() -> heard.contains("GESTURE"));
            View grid = panel.findViewById(R.id.lockPatternView);
            float cell = grid.getWidth() / 3f;
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cell * 1.5f, cell * 1.5f, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, cell * 2.5f, cell * 2.5f, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, cell * 2.5f, cell * 2.5f, 0));
            // Size 4 waits for the second "unlocked". contains("unlocked") is already true from
            // the keyboard step, so it would not wait.
            TrustJobsTest.waitFor(() -> heard.size() == 4);
            assertEquals(List.of("ALPHANUMERIC", "unlocked", "GESTURE", "unlocked"), heard);
        } finally {
            // The finally block puts the password type back to "3" even when an assertion fails,
            // so later tests reading this property don't see the pattern type.
            SystemProperties.set("persist.trust.password_type", "3");
        }
    }

    /**
     * Walks the view tree depth first and adds every view with id keyCircle in child order; a
     * group that is itself a keyCircle is added before its children.
     */
    private static void collect(View view, List<View> keys) {
        if (view.getId() == R.id.keyCircle) {
            keys.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), keys);
            }
        }
    }
}
