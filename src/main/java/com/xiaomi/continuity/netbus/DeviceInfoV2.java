/*
 * Wraps a DeviceInfo and adds five int status values: screen state and four switch or connection
 * states. Most getters delegate to the wrapped object. writeToParcel emits a size-prefixed block
 * holding serialization version 4, the DeviceInfo and then the five ints. CREATOR reads the size
 * and version, builds the object and seeks to the end of the block. Blocks below version 4 carry
 * only the DeviceInfo and the screen state, and the other four values stay 0.
 */
package com.xiaomi.continuity.netbus;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 设备的基本信息，其中包括大部分标记唯一性/身份相关的数据。
 */
public final class DeviceInfoV2 implements Parcelable {
    /**
     * Non-null in every instance: two constructors create a DeviceInfo and the public one rejects
     * null. The delegating getters depend on this.
     */
    private DeviceInfo mDeviceInfo;

    //屏幕亮灭屏状态
    private int mScreenState;

    //wifi帧交互开关
    private int mWifiSwitch;

    //wifi帧交互连接状态
    private int mWifiConnectStatus;

    //Ble帧交互开关
    private int mBleSwitch;

    //Lyra音频交互开关
    private int mLyraSwitch;

    private DeviceInfoV2() {
        mDeviceInfo = new DeviceInfo();
    }

    /**
     * 增加deviceEnvState相关里程碑版本
     */
    private static final int verAddDeviceEvnStates = 0x4;

    /**
     * 当前序列化版本
     */
    private static final int mLocalVer = DeviceInfoV2.verAddDeviceEvnStates;


    /**
     * version is the value CREATOR read from the block. DeviceInfo comes first, matching the
     * writer, followed by the screen state, which every version carries.
     */
    private DeviceInfoV2(Parcel source, int version) {
        mDeviceInfo = new DeviceInfo(source);
        mScreenState = source.readInt();
        // For example, a version 3 block yields the DeviceInfo and mScreenState only. The four
        // switch values keep their default 0, and CREATOR's seek skips any remaining bytes.
        if(version >= verAddDeviceEvnStates){
            mWifiSwitch = source.readInt();
            mWifiConnectStatus = source.readInt();
            mBleSwitch = source.readInt();
            mLyraSwitch = source.readInt();
        }
    }

    /**
     * Stores the given DeviceInfo itself, not a copy, so later changes to src show through. The
     * five status values start at 0.
     */
    public DeviceInfoV2(@NonNull DeviceInfo src){
        Objects.requireNonNull(src);
        mDeviceInfo = src;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取BleSwitch状态
     *
     * @return BleSwitch状态
     */

    public int getBleSwitch() {
        return mBleSwitch;
    }

    /**
     * 获取设备的能力支持
     *
     * @return 对应标记位数据
     */
    public int getCapability() {
        // Capability and the other delegated getters return the wrapped DeviceInfo's values
        // unchanged.
        return mDeviceInfo.getCapability();
    }

    /**
     * 获取设备能力支持
     *
     * @return 对应媒介能力
     */
    public int getCapabilityV2() {
        return mDeviceInfo.getCapabilityV2();
    }

    /**
     * 获取设备能力支持
     *
     * @return 对应媒介能力
     */
    public long getCapabilityV3() {
        return mDeviceInfo.getCapabilityV3();
    }

    /**
     * 获取设备连接媒介类型
     *
     * @return 对应媒介类型
     */
    public int getConnectMediumTypes() {
        return mDeviceInfo.getConnectMediumTypes();
    }

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    @NonNull
    public String getDeviceId() {
        return mDeviceInfo.getDeviceId();
    }

    @NonNull
    public DeviceInfo getDeviceInfo() {
        // Returns the wrapped instance, which is the object passed in when the public constructor
        // was used.
        return mDeviceInfo;
    }

    /**
     * 获取设备名
     *
     * @return 设备名
     */
    public String getDeviceName() {
        return mDeviceInfo.getDeviceName();
    }

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    public int getDeviceType() {
        return mDeviceInfo.getDeviceType();
    }

    /**
     * 获取设备发现媒介类型
     *
     * @return 对应媒介类型
     */
    public int getDiscoveryMediumTypes() {
        return mDeviceInfo.getDiscoveryMediumTypes();
    }

    /**
     * 获取分组ID
     *
     * @return 分组ID
     */
    public int getGroupId() {
        return mDeviceInfo.getGroupId();
    }

    public boolean getIsCutOff() {
        return mDeviceInfo.getIsCutOff();
    }

    /**
     * 获取LyraSwitch状态
     *
     * @return LyraSwitch状态
     */

    public int getLyraSwitch() {
        return mLyraSwitch;
    }

    /**
     * 获取不分组ID
     *
     * @return 不分组ID
     */
    public long getNoGroupId() {
        return mDeviceInfo.getNoGroupId();
    }

    /**
     * 获取屏幕状态
     *
     * @return 亮灭屏状态
     */

    public int getScreenState() {
        return mScreenState;
    }


    /**
     * 获取设备ID的Hash值
     *
     * @return 设备ID的Hash值
     */

    public String getUidHash() {
        return mDeviceInfo.getUidHash();
    }

    /**
     * 获取WifiConnectStatus状态
     *
     * @return WifiConnectStatus状态
     */

    public int getWifiConnectStatus() {
        return mWifiConnectStatus;
    }

    /**
     * 获取WifiSwitch状态
     *
     * @return WifiSwitch状态
     */

    public int getWifiSwitch() {
        return mWifiSwitch;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfoV2{");
        sb.append("mDeviceType=").append(mDeviceInfo.getDeviceType());
        sb.append(", mDeviceName='").append(mDeviceInfo.getDeviceName()).append('\'');
        sb.append(", mDeviceId='").append(mDeviceInfo.getDeviceId()).append('\'');
        sb.append(", mUidHash=").append(mDeviceInfo.getUidHash());
        // Group and no-group ids and both medium-type masks print in hex and then decimal; for
        // example, a group id of 255 appears as 0xff(255).
        sb.append(", mGroupId=0x").append(Integer.toHexString(mDeviceInfo.getGroupId())  )
                .append('(').append(mDeviceInfo.getGroupId()).append(')');
        sb.append(", mNoGroupId=0x").append(Long.toHexString(mDeviceInfo.getNoGroupId())).append('(').append(mDeviceInfo.getNoGroupId()).append(')');
        sb.append(", mDiscMediumTypes=0x").append(Integer.toHexString(mDeviceInfo.getDiscoveryMediumTypes())).append('(').append(mDeviceInfo.getDiscoveryMediumTypes()).append(')');
        sb.append(", mConnMediumTypes=0x").append(Integer.toHexString(mDeviceInfo.getConnectMediumTypes())).append('(').append(mDeviceInfo.getConnectMediumTypes()).append(')');
        sb.append(", mIsCutOff=").append(mDeviceInfo.getIsCutOff());
        sb.append(", mCapability=").append(mDeviceInfo.getCapability());
        sb.append(", mCapabilityV2=").append(mDeviceInfo.getCapabilityV2());
        sb.append(", mCapabilityV3=").append(mDeviceInfo.getCapabilityV3());
        sb.append(", mScreenState=").append(mScreenState);
        sb.append(", mWifiSwitch=").append(mWifiSwitch);
        sb.append(", mWifiConnectStatus=").append(mWifiConnectStatus);
        sb.append(", mBleSwitch=").append(mBleSwitch);
        sb.append(", mLyraSwitch=").append(mLyraSwitch);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 写到序列化数据中
     *
     * @param dest  {@link Parcel}
     * @param flags 序列化标记
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelLengthPrefix.writeWithLength(dest, flags,
                (parcel, f) -> {
                    // Always writes version 4, so on reading back the version check passes and all
                    // four switch values are read.
                    dest.writeInt(mLocalVer);
                    mDeviceInfo.writeToParcel(dest, flags);
                    dest.writeInt(mScreenState);
                    // All five ints are always written, in the order the Parcel constructor reads
                    // them.
                    dest.writeInt(mWifiSwitch);
                    dest.writeInt(mWifiConnectStatus);
                    dest.writeInt(mBleSwitch);
                    dest.writeInt(mLyraSwitch);
                }
        );
    }

    public static final Parcelable.Creator<DeviceInfoV2> CREATOR = new Creator<DeviceInfoV2>() {
        @Override
        public DeviceInfoV2[] newArray(int size) {
            return new DeviceInfoV2[size];
        }

        @Override
        public DeviceInfoV2 createFromParcel(Parcel source) {
            // sizePos counts bytes from just after this int. Seeking to currentPos + sizePos
            // afterwards skips anything beyond the fields this version reads.
            int sizePos = source.readInt();
            int currentPos = source.dataPosition();
            int version = source.readInt();
            DeviceInfoV2 device = new DeviceInfoV2(source, version);
            source.setDataPosition(currentPos + sizePos);
            return device;
        }
    };
}
