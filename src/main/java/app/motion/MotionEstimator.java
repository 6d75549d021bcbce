/*
 * Keeps a current MotionState, an update counter, an enabled flag and a bounded list of past
 * states, and leaves update and getPrediction to subclasses. Subclasses push each new state
 * through addState, which drops the oldest entry once the list grows past maxHistory.
 * describeState and describeHistory turn the current state and the last few stored states into
 * readable text. reset clears the counter and the list but leaves state and enabled as they are.
 */
package app.motion;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class MotionEstimator {
    public MotionState state;

    public int updateCount;

    public boolean enabled;

    public List<MotionState> history;
    /**
     * Cap on stored states, 6 by default, kept by addState.
     */
    public int maxHistory;

    public MotionEstimator(MotionState initialState) {
        this.updateCount = 0;
        // Estimators start disabled, so a subclass such as MotionPredictor that checks enabled
        // gives no prediction until setEnabled(true).
        this.enabled = false;
        this.history = new LinkedList<>();
        this.maxHistory = 6;

        this.state = initialState;
    }

    /**
     * Appends the newest state last and removes index 0 when the size passes maxHistory; with
     * maxHistory 6 the seventh call drops the first state and leaves six.
     */
    public void addState(MotionState state) {
        history.add(state);
        if (history.size() > maxHistory) {
            history.remove(0);
        }
    }

    public abstract void update(float x, float y, long time);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Locale.US keeps the decimal separator a dot, and the pattern rounds to two places, e.g.
     * 3.14159 gives "3.14".
     */
    public final String msf(double x) {
        return String.format(Locale.US, "%.2f", x);
    }

    public List<MotionState> getHistory() {
        return history;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public abstract MotionState getPrediction();

    public String describeState() {
        return "CurrentState:"
                + "\n\t"
                + "Position: (" + msf(state.positionX) + ", " + msf(state.positionY) + "), "
                + "Velocity: (" + msf(state.velocityX) + ", " + msf(state.velocityY) + "), "
                + "Acceleration: (" + msf(state.accelerationX) + ", " + msf(state.accelerationY) + "), "
                + "Jerk: (" + msf(state.jerkX) + ", " + msf(state.jerkY) + ")"
                + "\n";
    }

    public String describeHistory() {
        StringBuilder stateBuilder = new StringBuilder();
        // Starts five from the end, so at most the last five states are printed, each labelled
        // with its index in history; with six stored, indices 1 to 5 appear, and values are
        // appended unrounded, unlike describeState.
        for (int i = Math.max(0, history.size() - 5); i < history.size(); i++) {
            MotionState s = history.get(i);
            stateBuilder.append("State ").append(i).append(":")
                    .append("\n\t")
                    .append("Position: (").append(s.positionX).append(", ").append(s.positionY).append(")")
                    .append(", ")
                    .append("Velocity: (").append(s.velocityX).append(", ").append(s.velocityY).append(")")
                    .append(", ")
                    .append("Acceleration: (").append(s.accelerationX).append(", ").append(s.accelerationY).append(")")
                    .append(", ")
                    .append("Jerk: (").append(s.jerkX).append(", ").append(s.jerkY).append(")")
                    .append("\n");
        }
        return stateBuilder.toString();
    }

    /**
     * The current state and the enabled flag are not touched.
     */
    public void reset() {
        updateCount = 0;
        history.clear();
    }
}
