/*
 * Common base of the HID input messages: each one reports class type 52 and builds its own
 * HIDReport in fill.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.HidReport.HIDReport;

public abstract class HidMessage implements Message, Recyclable {
    @Override
    public int getClassType() {
        return 52;
    }

    @Override
    public void onRecycle() {

    }

    public abstract HIDReport fill();
}
