// Stand-in for the analytics SDK (com.xiaomi.onetrack.OneTrack): accepts the calls and sends nothing.
package com.xiaomi.onetrack;

import android.content.Context;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class OneTrack {
    public enum Mode { APP, PLUGIN, SDK, SERVICE }

    private final String instanceId = UUID.randomUUID().toString();

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack();
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void registerCrashHook(Context context) {
    }

    public void setEventHook(EventHook hook) {
    }

    public void setCommonProperty(Map<String, Object> properties) {
    }

    /** This instance's own id, made when it was created. */
    public String getInstanceId() {
        return instanceId;
    }

    public void track(String eventName, Map<String, Object> properties) {
    }

    public void trackServiceQualityEvent(ServiceQualityEvent event) {
    }

    /** No advertising id here: empty, and refused on the main thread as the SDK does. */
    public String getOAID(Context context) throws OnMainThreadException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new OnMainThreadException("getOAID on the main thread");
        }
        return "";
    }
}
