/*
 * Callbacks for incoming pointer icon and input state messages, one method per message type.
 */
package com.xiaomi.mirror;

import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.PointerIconMessage;

public interface InputListener {

    void onPointerIcon(PointerIconMessage message);
    void onInputState(InputStateMessage message);
}
