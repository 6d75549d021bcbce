/*
 * Derives velocity-like and acceleration-like values from successive positions and predicts the
 * next state from an average over the last three stored states. update divides the incoming point
 * by scale and differences it against the newest history entry. It then stores the result as the
 * current state and appends it to history. getPrediction asks extrapolate for one step, which
 * returns null while disabled, with fewer than five stored states, or when recent jerk is too
 * large.
 */
package app.motion;

import java.util.List;

public class MotionPredictor extends MotionEstimator {

    /**
     * Fixed at 1.0, so every division by scale leaves its value unchanged.
     */
    public final double scale = 1.0;

    public MotionPredictor() {
        super(new MotionState(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
    }

    @Override
    public void update(float x, float y, long time) {
        // scale the position
        double scaledX = x / scale;
        double scaledY = y / scale;
        List<MotionState> history = getHistory();

        double vx = 0;
        double vy = 0;
        // The first update has nothing to difference against, so vx and vy stay 0.
        if (!history.isEmpty()) {
            MotionState last = history.get(history.size() - 1);
            vx = (scaledX - last.velocityX) / scale;
            vy = (scaledY - last.velocityY) / scale;
        }

        double ax = 0;
        double ay = 0;
        // At least two stored states are needed before ax and ay are taken; otherwise they stay 0.
        if (history.size() > 1) {
            MotionState last = history.get(history.size() - 1);
            ax = (vx - last.accelerationX) / scale;
            ay = (vy - last.accelerationY) / scale;
        }

        // Replaces the current state and records it in history, which addState trims to
        // maxHistory.
        addState(state = new MotionState(x, y, scaledX, scaledY, vx, vy, ax, ay));
    }

    @Override
    public MotionState getPrediction() {
        int predAmt = 1;
        MotionState[] preds = extrapolate(predAmt);
        // A null from extrapolate is passed on as null.
        if (preds == null || preds.length != predAmt) {
            return null;
        }
        return preds[0];
    }

    public MotionState[] extrapolate(int predAmt) {
        List<MotionState> history = getHistory();
        // Five stored states are required, though only the last three are read below.
        if (!enabled || history.size() < 5) {
            return null;
        }
        // Step factors: jerk feeds acceleration scaled by 0.1, and acceleration feeds the advanced
        // value scaled by 0.5.
        double curSampRate = 0.1;
        double predScale = 0.5;

        double prevX = history.get(history.size() - 1).velocityX;
        double prevY = history.get(history.size() - 1).velocityY;
        double j_x = 0;
        double j_y = 0;
        double a_x = 0;
        double a_y = 0;
        for (int i = 1; i <= 3; i++) {
            double jc_x = history.get(history.size() - i).jerkX;
            double jc_y = history.get(history.size() - i).jerkY;
            // A jerk component above 15 in magnitude in any of the last three states cancels the
            // whole prediction.
            if (Math.abs(jc_x) > 15 || Math.abs(jc_y) > 15) {
                return null;
            }
            j_x += jc_x;
            j_y += jc_y;
            a_x += history.get(history.size() - i).accelerationX;
            a_y += history.get(history.size() - i).accelerationY;
            double px = history.get(history.size() - i).velocityX;
            double py = history.get(history.size() - i).velocityY;
        }
        // Averages over the three states read, e.g. jerkX values 3, 6 and 9 give j_x 3.
        j_x /= 3;
        j_y /= 3;
        a_x /= 3;
        a_y /= 3;

        MotionState[] preds = new MotionState[predAmt];
        // Each step adds j_x*0.1 to a_x and then a_x*0.5 to prevX; with prevX 10, a_x 2 and j_x 3,
        // one step gives a_x 2.3 and prevX 11.15.
        for (int i = 0; i < preds.length; i++) {
            a_x += j_x * curSampRate;
            a_y += j_y * curSampRate;
            prevX += a_x * predScale;
            prevY += a_y * predScale;

            // Each prediction also becomes the current state and increments updateCount, so
            // extrapolating changes what describeState reports.
            preds[i] = state = new MotionState(prevX, prevY, prevX, prevY, a_x, a_y, j_x, j_y);

            updateCount++;
        }
        return preds;
    }
}
