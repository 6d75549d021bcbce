/*
 * Single-session reporter: init builds a CommonReporter from the metadata and returns it, uninit
 * drops it, and updateMetaInfoField forwards to it while a session is open.
 */
package com.xiaomi.miplay.report;

import android.util.Log;

import java.util.Map;

public class MirrorReporter extends IMirrorReporter {

    private static final String TAG = "MirrorReporter-cn";
    /**
     * Volatile, and every write happens under this object's monitor, so init, uninit and updates
     * are serialized.
     */
    private volatile CommonReporter reporter_ = null;
    private volatile boolean is_start_ = false;

    @Override
    public Object init(long session_id, MirrorMetaInfo metaInfo) {
        synchronized (this) {
            // A second init before uninit returns null and keeps the existing reporter and its
            // metadata.
            if (is_start_) {
                Log.e(TAG, "init: repeat");
                return null;
            }

            Log.i(TAG, "init");
            reporter_ = new CommonReporter(metaInfo);
            is_start_ = true;

            return reporter_;
        }
    }

    @Override
    public synchronized void uninit() {
        if (!is_start_) {

            Log.e(TAG, "uninit: repeat");
            return;
        }

        Log.i(TAG, "uninit");
        // Only the reference is dropped; a caller still holding the CommonReporter returned by
        // init can keep using it.
        reporter_ = null;
        is_start_ = false;
    }

    @Override
    public synchronized void updateMetaInfoField(Map.Entry<String, Object> entry) {
        // Updates made while no session is open are dropped.
        if (reporter_ != null) {
            reporter_.updateMetaInfoField(entry);
        }
    }
}
