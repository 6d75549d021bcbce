/*
 * Record of one pending duration report: the extra values, the elapsedRealtime start, and a
 * timeout after which it counts as expired unless it is permanent. It is Parcelable so it can
 * travel inside the Bundle of a Handler message.
 */
package com.xiaomi.continuity.report;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class StoredInfo implements Parcelable {
    public static final Creator<StoredInfo> CREATOR = new Creator<StoredInfo>() {
        @Override
        public StoredInfo createFromParcel(Parcel in) {
            return new StoredInfo(in);
        }

        @Override
        public StoredInfo[] newArray(int size) {
            return new StoredInfo[size];
        }
    };

    public static final String TAG = "lyra-report-sdk-" + StoredInfo.class.getSimpleName();
    public long timeout;
    public boolean permanent;
    public long startTime;
    public Map map;

    public StoredInfo(Map durationMap, long period, long startTime) {
        map = durationMap;
        timeout = period;
        this.startTime = startTime;
        // Permanence follows the period: for example, a period of 5000 gives a record that can
        // expire, while 0 or a negative value gives one that never does.
        if (period > 0) {
            permanent = false;
        } else {
            permanent = true;
        }
    }

    public StoredInfo(Parcel in) {
        map = new HashMap();
        // Field order must stay map, timeout, startTime, permanent to match writeToParcel.
        in.readMap(map, StoredInfo.class.getClassLoader());
        timeout = in.readLong();
        startTime = in.readLong();
        permanent = in.readByte() != (byte) 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
        dest.writeLong(timeout);
        dest.writeLong(startTime);
        dest.writeByte(permanent ? (byte) 1 : (byte) 0);
    }

    public long getStartTime() {
        return startTime;
    }

    public Map getMap() {
        return map;
    }

    public boolean isExpired() {
        if (permanent) {
            return false;
        }

        // startTime must come from elapsedRealtime. With a start of 1000 and a timeout of 5000,
        // the record expires once the clock passes 6000; at exactly 6000 it is not yet expired.
        long timeOffset = SystemClock.elapsedRealtime() - startTime;
        Log.d(TAG, "time offset: " + timeOffset);
        return timeOffset > timeout;
    }

    @Override
    public String toString() {
        return "StoredInfo{" + "mMap=" + map.toString() + ", mIsPermanent=" + permanent + ", mTimeout=" + timeout
                + '}';
    }

}
