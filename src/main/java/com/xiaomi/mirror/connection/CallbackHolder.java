/*
 * Declares a callback pair: success, or failure with an int error code.
 */
package com.xiaomi.mirror.connection;

public interface CallbackHolder {
    public interface CodeListener {
        void onError(int code);

        void onSuccess();
    }
}
