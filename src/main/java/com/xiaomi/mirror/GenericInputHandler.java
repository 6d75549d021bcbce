/*
 * Callback for the pointer icon and input state messages.
 */
package com.xiaomi.mirror;

import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.PointerIconMessage;

public interface GenericInputHandler {
    void onPointerIconMessage(PointerIconMessage data);
    void onInputStateMessage(InputStateMessage data);
}
