/*
 * Wraps a failure with an id and keeps a JSON text describing it, which toString returns in place
 * of the usual exception text.
 */
package rpc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import settings.LogTags;

public class RpcException extends RuntimeException {
    public Throwable cause;
    public String json;
    public RpcException(String id, Throwable cause) {
        // cause must be non-null, because its message becomes both the exception message and the
        // JSON reason.
        super(cause.getMessage(), cause);
        this.cause = cause;
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("version", "17.01.20-01.31");
            jo.put("reason", cause.getMessage());
            // A stack trace is added only when RPC logging is enabled.
            if (LogTags.isEnabled(LogTags.LogCategory.RPC)) {
                jo.put("stackInfo", Log.getStackTraceString(cause));
            }
            json = jo.toString();
        } catch (JSONException e) {
            // If the JSON cannot be built, the cause's own string is used instead, so toString
            // still returns a description.
            json = cause.toString();
        }
    }

    public Throwable getThrowable() {
        return cause;
    }

    @Override
    public String toString() {
        return json;
    }
}
