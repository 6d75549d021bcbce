/*
 * Holds common event fields built from a MirrorMetaInfo and merges them into every event it sends.
 * Each track call fetches a Reporter for the context, checks the event name and extras, then
 * copies the common fields into the caller's map before handing it to the reporter.
 * updateMetaInfoField replaces single common fields after construction.
 */
package com.xiaomi.miplay.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.xiaomi.mirrorcontrol.report.ErrorCodeEnum;
import com.xiaomi.mirrorcontrol.report.OneTrackReporterImpl;

import reporting.Reporter;

public class CommonReporter {
    private static final String TAG = "MirrorCommonReporter";
    /**
     * ConcurrentHashMap rejects null values; the MirrorMetaInfo converters used to fill it return
     * "" or -1 instead of null, and updateMetaInfoField skips null values.
     */
    private final Map<String, Object> common_map_ = new ConcurrentHashMap<>();

    public CommonReporter(MirrorMetaInfo metaInfo) {
        Log.i(TAG, "init CommonReporter");
        initCommonMap(metaInfo);
    }

    public String getInstanceId(@NonNull Context context) {
        Reporter report = getReporter(context);
        return report.getInstanceId();
    }

    /**
     * Returns an ErrorCodeEnum code: the reporter init error when no reporter is obtained,
     * otherwise the result of trackInner.
     */
    public int track(@NonNull Context context, @NonNull String name,
            Map<String, Object> extra_map) {
        Reporter report = getReporter(context);
        if (null == report) {
            Log.e(TAG, ErrorCodeEnum.REPORTER_INIT_ERROR.name());
            return ErrorCodeEnum.REPORTER_INIT_ERROR.getErrorCode();
        }
        return trackInner(report, name, extra_map);
    }

    /**
     * Keys are the report field names made by MirrorMetaInfo's create*Entry helpers, so a matching
     * key overwrites the value set in the constructor.
     */
    public void updateMetaInfoField(Map.Entry<String, Object> entry) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value != null) {
            common_map_.put(key, value);
        }
    }

    private Reporter getReporter(Context context) {
        // Every call asks the factory for a reporter under this same fixed name.
        String mmsReportName = "xiaomiMiPlayReport";
        return OneTrackReporterImpl.getInstance(context, mmsReportName);
    }

    /**
     * is_mcc is stored as an Integer of -1, 0 or 1; every other field is a String, empty when its
     * source is NONE or null.
     */
    private void initCommonMap(MirrorMetaInfo metaInfo) {
        common_map_.put("function",
                MirrorMetaInfo.toString(metaInfo.app_type_));
        common_map_.put("net_method",
                MirrorMetaInfo.toString(metaInfo.net_type_));
        common_map_.put("media_type",
                MirrorMetaInfo.toString(metaInfo.media_type_));
        common_map_.put("audio_desc",
                MirrorMetaInfo.toString(metaInfo.audio_desc_));
        common_map_.put("video_desc",
                MirrorMetaInfo.toString(metaInfo.video_desc_));
        common_map_.put("is_mcc",
                MirrorMetaInfo.toValue(metaInfo.is_mcc_));
        common_map_.put("is_source",
                MirrorMetaInfo.toString(metaInfo.mirror_type_));
        common_map_.put("video_desc_package",
                MirrorMetaInfo.toString(metaInfo.video_desc_package_));
        common_map_.put("peer_app_ver",
                MirrorMetaInfo.toString(metaInfo.peer_app_ver_));
        common_map_.put("peer_device_deviceid",
                MirrorMetaInfo.toString(metaInfo.peer_device_id_));
        common_map_.put("peer_model",
                MirrorMetaInfo.toString(metaInfo.peer_device_model_));
        common_map_.put("peer_device_type",
                MirrorMetaInfo.toString(metaInfo.peer_device_type_));
        common_map_.put("local_device_type",
                MirrorMetaInfo.toString(metaInfo.local_device_type_));
    }

    /**
     * Empty extras are rejected even though the common fields would fill them, so each event needs
     * at least one caller field.
     */
    private int trackInner(Reporter report, String eventName, Map<String, Object> extra_map) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "trackInner: eventName is empty");
            return ErrorCodeEnum.EVENT_NAME_ERROR.getErrorCode();
        }
        if (extra_map == null || extra_map.isEmpty()) {
            Log.e(TAG, "trackInner: map is empty");
            return ErrorCodeEnum.MAP_ERROR.getErrorCode();
        }
        // Common fields overwrite caller keys of the same name, and the caller's map is changed in
        // place, so it must be mutable.
        extra_map.putAll(common_map_);
        report.track(eventName, extra_map);
        return ErrorCodeEnum.NORMAL.getErrorCode();
    }
}
