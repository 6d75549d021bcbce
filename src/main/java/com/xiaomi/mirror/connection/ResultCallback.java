/*
 * Receives an integer status code and a Bundle of results through separate callbacks.
 */
package com.xiaomi.mirror.connection;

import android.os.Bundle;

public interface ResultCallback {

    void onStatus(int statusCode);

    void onResult(Bundle result);
}
