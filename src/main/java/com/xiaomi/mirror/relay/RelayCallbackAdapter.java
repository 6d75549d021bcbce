/*
 * Shared BusinessSession.Callback that forwards only remote call state changes to
 * CallRelayService. release, setCallRelayListener and updateNumber do nothing. One instance is
 * handed out by getInstance through a holder class.
 */
package com.xiaomi.mirror.relay;

import com.xiaomi.mirror.BusinessSession;
import com.xiaomi.mirror.ICallRelayListener;

public class RelayCallbackAdapter extends BusinessSession.Callback {

    public RelayCallbackAdapter() {

    }

    public static RelayCallbackAdapter getInstance() {
        return RelayCallbackHolder.getInstance();
    }

    @Override
    public void onRemoteCallStateChanged(int remoteState) {
        // The state value is passed on unchanged.
        CallRelayService.getInstance().notifyMirrorCallState(remoteState);
    }

    @Override
    public void release() {

    }

    @Override
    public void setCallRelayListener(ICallRelayListener listener) {

    }

    @Override
    public void updateNumber(String number) {

    }

    /**
     * The JVM initializes this holder once, on first use, so every getInstance call returns the
     * same adapter.
     */
    public abstract static class RelayCallbackHolder {
        public static final RelayCallbackAdapter instance = new RelayCallbackAdapter();

        public static RelayCallbackAdapter getInstance() {
            return instance;
        }
    }
}
