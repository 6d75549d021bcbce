/*
 * Keeps one RecordState and one RecordListener per stream type; RawRecordThread updates the state
 * and calls onStateUpdate on the main thread when its mute flag changes.
 */
package w2;

import java.util.HashMap;

public abstract class RecordCallbackManager {
    public static final HashMap<Integer, RecordState> recordStates = new HashMap<>();
    public static final HashMap<Integer, RecordListener> recordListeners = new HashMap<>();

    /**
     * A type with a listener also needs a state, because the posted update calls
     * getState(type).update without a null check.
     */
    public static void putListener(int type, RecordListener listener) {
        recordListeners.put(type, listener);
    }
    public static void putState(int type, RecordState state) {
        recordStates.put(type, state);
    }

    public static RecordState getState(int type) {
        return recordStates.get(type);
    }

    public static RecordListener getListener(int type) {
        return recordListeners.get(type);
    }

    /**
     * Last position and mute flag, overwritten in place on each update and passed to the listener.
     */
    public static class RecordState {
        public long position;
        public boolean mute;

        public RecordState() {
        }

        /**
         * RawRecordThread passes a millisecond timestamp as position and its muted flag.
         */
        public void update(long position, boolean mute) {

            this.position = position;
            this.mute = mute;
        }
    }
    public interface RecordListener {
        void onStateUpdate(RecordState state);
        void onStart();
        void onStop();
        // Not every listener follows pause, resume, prepare and release.
        default void onPause() {
        }
        default void onResume() {
        }
        default void onPrepared() {
        }
        default void onReleased() {
        }
    }
}
