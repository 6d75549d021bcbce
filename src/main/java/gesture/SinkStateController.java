/*
 * Works on raw screen coordinates, so the press point stays fixed even while the window moves
 * under the finger. Down starts a press, and each later move reports its total offset from that
 * point once the slop is passed. Up or cancel ends the press; pressed and sliding carry this
 * between events, and reset clears them.
 */
package gesture;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on the floating sink window's frame into press, drag and release steps for the
 * window. Moves are reported as offsets from the press point; a drag past the touch slop is a
 * slide. The docked side is kept for the window to read.
 */
public class SinkStateController implements View.OnTouchListener {

    /**
     * The callbacks come in the order onTouch calls them: press start, then slide start and paired
     * X and Y moves, then press end, slide end if sliding, and release.
     */
    public interface SinkAnimListener {
        void onPressStart();

        void onMoveX(float deltaX);

        void onMoveY(float deltaY);

        void onPressEnd();

        void onSlideStart();

        void onSlideEnd();

        void onRelease();
    }

    public SinkAnimListener listener;
    public boolean leftDocked;
    public int touchSlop;
    public float downX;
    public float downY;
    public boolean pressed;
    public boolean sliding;

    @SuppressLint("ClickableViewAccessibility")
    public void attach(View view) {
        // Until attach runs, touchSlop is 0, so any movement at all starts a slide.
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    public void setAnimListener(SinkAnimListener listener) {
        this.listener = listener;
    }

    public void setLeftDocked(boolean leftDocked) {
        this.leftDocked = leftDocked;
    }

    public void reset() {
        pressed = false;
        sliding = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Without a listener no event is consumed, and pressed keeps whatever value it had.
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                pressed = true;
                sliding = false;
                listener.onPressStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pressed) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Example: with a slop of 8, an offset of (6, 8) gives 10 > 8, so the slide starts
                // and this same event already reports both offsets.
                if (!sliding && Math.hypot(deltaX, deltaY) > touchSlop) {
                    sliding = true;
                    listener.onSlideStart();
                }
                if (sliding) {
                    listener.onMoveX(deltaX);
                    listener.onMoveY(deltaY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pressed) {
                    return false;
                }
                listener.onPressEnd();
                if (sliding) {
                    listener.onSlideEnd();
                }
                // The flags are cleared before onRelease, so the listener sees no press in
                // progress there.
                reset();
                listener.onRelease();
                return true;
            default:
                return false;
        }
    }
}
