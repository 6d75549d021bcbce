// Stand-in for the connection service SDK's remote call result (ReturnValueWrapper): a code and values.
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class ReturnValueWrapper {
    private final int code;
    private final Bundle values;

    public ReturnValueWrapper(int code, Bundle values) {
        this.code = code;
        this.values = values == null ? new Bundle() : values;
    }

    public int getCode() {
        return code;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
