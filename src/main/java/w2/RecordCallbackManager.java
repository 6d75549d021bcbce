package w2;

import java.util.HashMap;

/**
 * RawRecordThread reads the state whenever a listener exists, so a state must be put for every
 * type that gets a listener.
 */
public abstract class RecordCallbackManager {
    public static final HashMap<Integer, RecordState> recordStates = new HashMap<>();
    public static final HashMap<Integer, RecordListener> recordListeners = new HashMap<>();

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

    public static class RecordState {
        public long position;
        public boolean active;

        public RecordState() {
        }

        /**
         * RawRecordThread passes a millisecond timestamp as position and its muted flag as active,
         * so true here means muted.
         */
        public void update(long position, boolean active) {

            this.position = position;
            this.active = active;
        }
    }
    public interface RecordListener {
        void onStateUpdate(RecordState state);
        void onStart();
        void onStop();
        void onPause();
        void onResume();
    }
}
