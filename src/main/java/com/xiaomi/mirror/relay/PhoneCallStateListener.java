/*
 * Call-state listener used below Android S that forwards every state change to the
 * CallRelayService it was built with, whose handleCallStateChange starts or ends the relay.
 */
package com.xiaomi.mirror.relay;

import android.telephony.PhoneStateListener;

import com.xiaomi.mirror.MirrorLogger;

public class PhoneCallStateListener extends PhoneStateListener {

    public final CallRelayService callService;

    public PhoneCallStateListener(CallRelayService callService) {
        this.callService = callService;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        MirrorLogger.info3("MirrorCallService", "PhoneStateListener.onCallStateChanged");
        super.onCallStateChanged(state, phoneNumber);
        callService.handleCallStateChange(state);
    }
}
