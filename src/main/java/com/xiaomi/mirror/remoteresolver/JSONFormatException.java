/*
 * A runtime exception whose text is a JSON object holding the request id, a fixed version string,
 * the cause's message and, when RPC debugging is on, the cause's stack trace. toString returns
 * that text and getOrigin returns the cause.
 */
package com.xiaomi.mirror.remoteresolver;

import android.util.Log;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.settings.DebugConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatException extends RuntimeException {
    public String mMessage;
    public Throwable mThrowable;

    public JSONFormatException(String requestId, Throwable throwable) {
        mThrowable = throwable;
        try {
            JSONObject info = new JSONObject();
            info.put(Constants.KEY_ID, requestId);
            info.put("version", "3.7.90");
            // org.json removes a key whose value is null, so a cause without a message leaves
            // reason out.
            info.put("reason", throwable.getMessage());
            if (DebugConfig.get(DebugConfig.Type.RPC)) {
                info.put("stackInfo", Log.getStackTraceString(throwable));
            }
            mMessage = info.toString();
        } catch (JSONException ex) {
            mMessage = throwable.toString();
        }
    }

    public Throwable getOrigin() {
        return mThrowable;
    }

    @Override
    public @NonNull String toString() {
        return mMessage;
    }
}
