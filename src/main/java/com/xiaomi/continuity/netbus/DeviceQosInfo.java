/*
 * Carries a device's QoS data: a device id, an int of connect medium types, and one QoS Bundle per
 * medium, kept inside a single Bundle. Builder fills a new instance through the static apply
 * methods and addQosInfo. writeToParcel writes a struct version, the id, the medium types and the
 * whole Bundle, all inside ParcelLengthPrefix.writeWithLength. CREATOR reads a leading int size
 * before that same struct. toString passes mConnMediumTypes to BitSetUtils and prints the QoS
 * entries for each medium value the callback receives.
 */
package com.xiaomi.continuity.netbus;

import util.ParcelLengthPrefix;
import util.BitSetUtils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.Set;
import java.util.function.Function;

public final class DeviceQosInfo implements Parcelable {
    /**
     * Keys callers may place inside a per-medium QoS Bundle; nothing in this class reads them.
     */
    public static final String KEY_QOS_TRANS_RTT_AVG = "transferRttAvg";
    public static final String KEY_QOS_TRANS_RTT_MAX = "transferRttMax";
    public static final String KEY_QOS_TRANS_RTT_MIN = "transferRttMin";
    public static final String KEY_QOS_TRANS_RTT_JITTER = "transferJitter";
    public static final String KEY_QOS_TRANS_RTT_WEIGHT_RTT = "transferRttWeight";

    /**
     * Prefix of the per-medium keys in mQosInfoList, so medium 64 is stored under "medium-64".
     * Changing it means getQosInfo no longer finds Bundles read from parcels written with the old
     * prefix.
     */
    private static final String KYE_HDR = "medium-";
    /**
     * Written first inside the struct; the parcel constructor reads this int and discards it.
     */
    private static final int VERSION = 0;

    public static final Creator<DeviceQosInfo> CREATOR = new Creator<DeviceQosInfo>() {
        @Override
        public DeviceQosInfo createFromParcel(Parcel arg) {
            // The struct follows its int byte length. Because the position is reset in finally,
            // the next value in the parcel lines up even if the constructor read less than the
            // struct or threw. For example, size 40 read with start at 100 leaves the position at
            // 140.
            int structSize = arg.readInt();
            int start = arg.dataPosition();
            try {
                return new DeviceQosInfo(arg);
            } finally {
                // skip any data of the struct that was not read
                arg.setDataPosition(start + structSize);
            }
        }

        @Override
        public DeviceQosInfo[] newArray(int size) {
            return new DeviceQosInfo[size];
        }
    };

    private String mDeviceId = "";
    /**
     * Treated as a bit set by toString and stored exactly as given by applyConnectMediumTypes.
     */
    private int mConnMediumTypes = 0;
    /**
     * Replaced by a new Bundle in the no-arg constructor, and by whatever readBundle returns in
     * the parcel constructor.
     */
    private Bundle mQosInfoList = null;

    private DeviceQosInfo() {
        mQosInfoList = new Bundle();
    }

    /**
     * create device info from parcel
     *
     * @param in parcel
     */
    private DeviceQosInfo(Parcel in) {
        // Read order must match writeToParcel: version, device id, medium types, Bundle.
        in.readInt(); // struct version, not used

        mDeviceId = in.readString();
        mConnMediumTypes = in.readInt();

        Bundle bundle = in.readBundle();
        mQosInfoList = bundle;
    }

    /**
     * apply connect medium types to device info
     */
    public static void applyConnectMediumTypes(DeviceQosInfo info, int connectMediumType) {
        // Static so the Builder can set the private field; any earlier value is overwritten.
        info.mConnMediumTypes = connectMediumType;
    }

    private String getQosInfoStr(int mediumType) {
        Bundle bundle = getQosInfo(mediumType);
        if (bundle == null) {
            // A medium with no stored Bundle prints as an empty string.
            return "";
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append("{");
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // A Bundle holding transferRttAvg=5 produces "{ transferRttAvg=5 }".
            sb.append(" ").append(key).append("=").append(bundle.get(key));
        }
        sb.append(" }");
        return sb.toString();
    }

    public static void applyDeviceId(DeviceQosInfo info, String deviceId) {
        info.mDeviceId = deviceId;
    }

    /**
     * add qos info of specific medium to device info
     */
    public void addQosInfo(int mediumType, Bundle qosInfo) {
        String key = KYE_HDR + mediumType;
        // An existing entry for the medium is dropped and replaced, so each medium keeps at most
        // one Bundle. A null qosInfo is stored as a null entry, which getQosInfo returns as null.
        mQosInfoList.remove(key);
        mQosInfoList.putBundle(key, qosInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get supported connect medium types
     */
    public int getConnectMediumTypes() {
        return mConnMediumTypes;
    }

    /**
     * get device id of the device
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * get qos info of specific type
     */
    public Bundle getQosInfo(int mediumType) {
        String key = KYE_HDR + mediumType;
        // Returns null for a medium that was never added.
        return mQosInfoList.getBundle(key);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeviceInfo@").append(hashCode());

        sb.append("{mDeviceId=").append(mDeviceId)
                .append(" mConnMediumTypes=").append(mConnMediumTypes);

        // show detail of each medium info and qos info
        BitSetUtils.sumOverSetBits(mConnMediumTypes, (Function<Long, Integer>) (t) -> {
            int medium = t.intValue();
            sb.append(" medium[").append(medium).append("]=")
                    .append(getQosInfoStr(medium));
            return 0;
        });

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writes the fields in the order the parcel constructor reads them.
        ParcelLengthPrefix.writeWithLength(dest, flags, (out, f) -> {
            dest.writeInt(VERSION); // struct version

            dest.writeString(mDeviceId);
            dest.writeInt(mConnMediumTypes);

            dest.writeBundle(mQosInfoList);
        });
    }

    public static class Builder {
        /**
         * The Builder fills one instance and build() returns that same object, so setter calls
         * made after build still change it.
         */
        private final DeviceQosInfo mQosInfo = new DeviceQosInfo();

        public DeviceQosInfo build() {
            return mQosInfo;
        }

        public DeviceQosInfo.Builder setConnectMediumTypes(int connectMediumType) {
            applyConnectMediumTypes(mQosInfo, connectMediumType);
            return this;
        }

        public DeviceQosInfo.Builder setDeviceId(String deviceId) {
            applyDeviceId(mQosInfo, deviceId);
            return this;
        }

        public DeviceQosInfo.Builder setMediumQosInfo(int mediumType, Bundle qosInfo) {
            mQosInfo.addQosInfo(mediumType, qosInfo);

            // The debug text calls keySet on qosInfo, so qosInfo must not be null when debug
            // logging is on.
            if (Log.isDebug()) {
                Set<String> keys = qosInfo.keySet();
                StringBuilder detail = new StringBuilder("setMediumQosInfo medium:")
                        .append(mediumType).append(" {");
                for (String key : keys) {
                    detail.append(key).append("=").append(qosInfo.get(key)).append("; ");
                }
                detail.append("}");

                Log.w(DeviceQosInfo.class.getSimpleName(), detail.toString());
            }

            return this;
        }

    }
}
