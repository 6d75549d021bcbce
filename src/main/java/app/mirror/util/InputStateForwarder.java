/*
 * Relays remote input callbacks to an InputUtils listener. Pointer icon changes pass straight
 * through on the calling thread, while input-state messages move to the main thread.
 */
package app.mirror.util;

import com.xiaomi.mirror.InputListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.PointerIconMessage;

public class InputStateForwarder implements InputListener {
    private final InputUtils inputUtils;

    public InputStateForwarder(InputUtils utils) {
        inputUtils = utils;
    }

    @Override
    public void onPointerIcon(PointerIconMessage msg) {
        inputUtils.inputListener.onPointerIconChanged(msg);
    }

    @Override
    public void onInputState(InputStateMessage msg) {
        Mirror.runOnMainThread(() -> {
            // Messages for other screens are dropped, so remoteInputting follows only this sink's
            // screen.
            if (msg.screenId != inputUtils.screenId) {
                return;
            }
            inputUtils.remoteInputting = msg.inputting;
            inputUtils.inputListener.onInputStateChanged(msg);
        });
    }
}
