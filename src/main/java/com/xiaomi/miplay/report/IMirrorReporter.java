/*
 * Base for session reporters; constructing any subclass logs the library version name and commit
 * from BuildConfig.
 */
package com.xiaomi.miplay.report;

import android.util.Log;

import java.util.Map;

public abstract class IMirrorReporter {
    public IMirrorReporter() {
        Log.i("IMirrorReporter","sdk version:" + BuildConfig.VERSION_NAME + '-' + BuildConfig.COMMIT);
    }

    public abstract Object init(long session_id, MirrorMetaInfo metaInfo);
    public abstract void uninit();
    public abstract void updateMetaInfoField(Map.Entry<String, Object> entry);
}
