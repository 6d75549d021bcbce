/*
 * Singleton that sends analytics events through an EventTracker and measures the time between a
 * start call and an end call. storeTrack and dealTrack do not touch state directly: they post
 * messages to a private HandlerThread. The callback on that thread stores a StoredInfo under a
 * numeric key, later removes it to report the elapsed time merged with extra values, and every ten
 * minutes drops expired entries. Because only that thread reads or writes mStoredInfoMap, the
 * plain HashMap needs no lock. track sends at once on the caller's thread.
 */
package com.xiaomi.continuity.report;

import tracker.EventTracker;
import tracker.TrackResult;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * common report SDK
 *
 */
public class SdkCommonReporter {
    private static final String TAG = "lyra-report-sdk-" + SdkCommonReporter.class.getSimpleName();
    /**
     * Cleanup interval in milliseconds, 600000 being ten minutes; message 2 reschedules itself
     * with this delay.
     */
    private static final long period = 600000;
    private static SdkCommonReporter sInstance = null;
    private EventTracker mReporter = null;
    /**
     * Pending duration records keyed by the string from storeTrack; read and written only on the
     * work thread.
     */
    private Map<String, StoredInfo> mStoredInfoMap = new HashMap<>();
    private Handler mWorkHandler;
    /**
     * Source of the report keys "0", "1" and so on; it is atomic so that concurrent storeTrack
     * calls get distinct keys.
     */
    private AtomicLong mMessageCounter = new AtomicLong(0);
    private Context mContext;

    private Handler.Callback mWorkCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 stores a record, 1 reports and removes one, and 2 clears expired records
            // and queues the next cleanup, so the sweep repeats every period after initWorkHandler
            // sends the first one.
            switch (msg.what) {
                case 0: {
                    Bundle bundle = msg.getData();
                    String reportKey = bundle.getString("duration_report_key");
                    Log.d(TAG, "store report key = " + reportKey);
                    StoredInfo storedInfo = bundle.getParcelable("store_info");
                    mStoredInfoMap.put(reportKey, storedInfo);
                    break;
                }
                case 1: {
                    Bundle bundle = msg.getData();
                    String eventName = bundle.getString("eventName");
                    String reportKey = bundle.getString("duration_report_key");
                    Log.d(TAG, "deal report key = " + reportKey);
                    StoredInfo newStoredInfo = bundle.getParcelable("store_info");
                    handlerTrack(eventName, reportKey, newStoredInfo);
                    break;
                }
                case 2: {
                    clearTimeoutInfo();
                    mWorkHandler.sendEmptyMessageDelayed(2, period);
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    private SdkCommonReporter(@NonNull Context context) {
        Log.d(TAG, "init SdkCommonReporter");
        mContext = context.getApplicationContext();
        mReporter = EventTracker.create(mContext, "xiaomiLyraReport");

        initWorkHandler();
    }

    public static synchronized SdkCommonReporter getInstance(@Nullable Context context) {
        if (sInstance == null) {
            // Only the first successful call needs a context. A null context at that point returns
            // null and creates nothing, and later calls ignore the argument.
            if (context == null) {
                Log.e(TAG, "getInstance, context = null");
                return null;
            }
            sInstance = new SdkCommonReporter(context);
        }
        return sInstance;
    }

    private int trackInner(String eventName, Map<String, Object> map) {

        // Returns a TrackResult code rather than throwing; an empty event name or an empty map is
        // rejected before any work is done.
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "trackInner: eventName is empty");
            return TrackResult.EVENT_NAME_ERROR.getCode();
        }
        if (map == null || map.isEmpty()) {
            Log.e(TAG, "trackInner: map is empty");
            return TrackResult.MAP_ERROR.getCode();
        }

        EventTracker reporter = mReporter;
        if (reporter == null) {
            // With no tracker the event is dropped but still reported as NORMAL.
            return TrackResult.NORMAL.getCode();
        }

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            String objectKey = entry.getKey();
            // Only these seven value types are copied into the Bundle. Any other, for example a
            // Short or a List, is logged and left out, while the rest of the event is still sent.
            if (value instanceof String) {
                bundle.putString(objectKey, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(objectKey, ((Integer) value).intValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(objectKey, ((Boolean) value).booleanValue());
            } else if (value instanceof Double) {
                bundle.putDouble(objectKey, ((Double) value).doubleValue());
            } else if (value instanceof Float) {
                bundle.putFloat(objectKey, ((Float) value).floatValue());
            } else if (value instanceof Long) {
                bundle.putLong(objectKey, ((Long) value).longValue());
            } else if (value instanceof Bundle) {
                bundle.putBundle(objectKey, (Bundle) value);
            } else {
                Log.e(TAG, "trackInner: can't find type");
            }
        }
        reporter.track(eventName, bundle);

        return TrackResult.NORMAL.getCode();
    }

    /**
     * 埋点
     *
     * @param eventName   事件名称
     * @param durationKey storeTrack传入的key
     * @param map         Key-Value键值对
     */
    public int dealTrack(@NonNull String eventName, @NonNull String durationKey, @Nullable Map map) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "dealTrack: eventName is empty");
            return TrackResult.EVENT_NAME_ERROR.getCode();
        }

        if (TextUtils.isEmpty(durationKey)) {
            Log.e(TAG, "dealTrack: durationReportKey is empty");
            return TrackResult.DURATION_REPORT_KEY_INIT_ERROR.getCode();
        }

        // Only validates and queues, so NORMAL here means the message was posted, not that a
        // stored record exists. A null or empty map sends no store_info, and the report then
        // carries only the stored values and the duration.
        Bundle bundle = new Bundle();
        bundle.putString("eventName", eventName);
        bundle.putString("duration_report_key", durationKey);
        if (map != null && !map.isEmpty()) {
            StoredInfo storedInfo = new StoredInfo(map, 0, 0);
            bundle.putParcelable("store_info", storedInfo);
        }

        sendMessage(1, bundle);

        return TrackResult.NORMAL.getCode();
    }

    public Context getContext() {
        return mContext;
    }

    @NonNull
    public Handler getWorkHandler() {
        return mWorkHandler;
    }

    public int track(String eventName, Map map) {
        return trackInner(eventName, map);
    }

    private void initWorkHandler() {
        HandlerThread workThread = new HandlerThread("ReportHandler");
        workThread.start();
        // The thread must already be started so that getLooper returns its looper for the Handler
        // to bind to.
        mWorkHandler = new Handler(workThread.getLooper(), mWorkCallback);
        mWorkHandler.sendEmptyMessageDelayed(2, period);
    }

    private void sendMessage(int message, Bundle bundle) {
        Message msg = mWorkHandler.obtainMessage();
        msg.what = message;
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void handlerTrack(@NonNull String eventName, @NonNull String reportKey, @Nullable StoredInfo newStoredInfo) {
        // Removing the record makes each key one-shot: a second dealTrack with the same key, or
        // one after expiry or cleanup, only logs an error.
        StoredInfo storedInfo = mStoredInfoMap.remove(reportKey);
        if (storedInfo == null) {
            Log.e(TAG, "handlerTrack, the report event is non-existent, report key="
                    + reportKey);
            return;
        }
        if (storedInfo.isExpired()) {
            Log.e(TAG, "handlerTrack, the report event has time out, report key=" + reportKey);
            return;
        }

        // Duration is in milliseconds on the elapsedRealtime clock, matching the start time
        // recorded in storeTrack.
        long duration = SystemClock.elapsedRealtime() - storedInfo.getStartTime();
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("duration", duration);
        if (newStoredInfo != null) {
            Map newDurationMap = newStoredInfo.getMap();
            if (newDurationMap != null) {
                updateMap.putAll(newDurationMap);
                newDurationMap.clear();
            }
        }

        // Stored values are merged last, so they overwrite both duration and any dealTrack value
        // with the same key. Stored {a=1} with deal {a=2, b=3} reports a=1, b=3 and duration.
        Map storedData = storedInfo.getMap();
        if (storedData != null) {
            updateMap.putAll(storedData);
            storedData.clear();
        }
        trackInner(eventName, updateMap);
    }

    public String storeTrack(@Nullable Map durationMap, long period) {
        // A period of 0 or less makes the record permanent, so it is never expired or swept and
        // stays until dealTrack consumes it. The key is returned before the work thread stores the
        // record. Because both messages share one queue, a dealTrack sent after this returns is
        // handled after the store.
        StoredInfo storedInfo = new StoredInfo(durationMap, period, SystemClock.elapsedRealtime());
        String reportKey = String.valueOf(mMessageCounter.getAndIncrement());
        Bundle bundle = new Bundle();
        bundle.putString("duration_report_key", reportKey);
        bundle.putParcelable("store_info", storedInfo);

        sendMessage(0, bundle);

        return reportKey;
    }

    private void clearTimeoutInfo() {
        Log.d(TAG, "clearTimeoutInfo begin, mStoredInfoMap size: " + mStoredInfoMap.size());
        Iterator<Map.Entry<String, StoredInfo>> iterator = mStoredInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, StoredInfo> entry = iterator.next();
            String reportKey = entry.getKey();
            StoredInfo info = entry.getValue();
            // Null entries are removed too; permanent records survive because isExpired returns
            // false for them.
            if (info == null || info.isExpired()) {
                iterator.remove();
            }
        }
        Log.d(TAG, "clearTimeoutInfo end, mStoredInfoMap size: " + mStoredInfoMap.size());
    }
}
