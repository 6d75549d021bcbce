package app.ui;

import com.xiaomi.mirror.message.proto.ScreenCastPc;

/**
 * Public interface for listening to State change message states.
 */
public interface StateChangeListener {

    /**
     * Called with a state change.
     * @param change the state change
     */
    public void onStateChanged(ScreenCastPc.StateChange change);

}
