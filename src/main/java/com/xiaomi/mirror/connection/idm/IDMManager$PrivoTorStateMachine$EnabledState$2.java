/*
 * Passes a SensorController result on to enabledState.this$0, sending message 106 on failure and
 * 105 on success, each with that object's mTerminal as its argument.
 */
package com.xiaomi.mirror.connection.idm;

import com.xiaomi.mirror.utils.SensorController;

public class IDMManager$PrivoTorStateMachine$EnabledState$2 implements SensorController.Callback {


    public final IDMManager.PrivoTorStateMachine.EnabledState enabledState;


    public IDMManager$PrivoTorStateMachine$EnabledState$2(IDMManager.PrivoTorStateMachine.EnabledState enabledState) {
        this.enabledState = enabledState;
    }

    @Override
    public void onFailure() {
        enabledState.this$0.sendMessage(106, enabledState.this$0.mTerminal);
    }

    @Override
    public void onSuccess() {
        enabledState.this$0.sendMessage(105, enabledState.this$0.mTerminal);

    }
}
