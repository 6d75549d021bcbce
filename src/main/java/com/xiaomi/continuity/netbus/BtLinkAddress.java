/*
 * Represents a link address whose data is a MAC string held in the nested Bt type, built through
 * Builder and sent over a Parcel. writeToParcel writes the inherited medium type and appends the
 * Bt only when that type equals 1. The Parcel constructor mirrors this, so for any other medium
 * type mBt stays null. toString masks the MAC before printing it.
 */
package com.xiaomi.continuity.netbus;

import util.PrivacyMasker;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 蓝牙地址，使用{@link BtLinkAddress.Builder}构造
 */
public class BtLinkAddress extends LinkAddress {
    public static final Creator<BtLinkAddress> CREATOR = new Creator<BtLinkAddress>() {
        @Override
        public BtLinkAddress createFromParcel(Parcel source) {
            return new BtLinkAddress(source);
        }

        @Override
        public BtLinkAddress[] newArray(int size) {
            return new BtLinkAddress[size];
        }
    };

    /**
     * Non-null only after Builder.setBt or after reading a parcel whose medium type is 1.
     */
    private Bt mBt;

    /**
     * 蓝牙MAC地址信息
     */
    public static class Bt implements Parcelable {
        public static final Creator<Bt> CREATOR = new Creator<Bt>() {
            @Override
            public Bt createFromParcel(Parcel source) {
                return new Bt(source);
            }

            @Override
            public Bt[] newArray(int size) {
                return new Bt[size];
            }
        };

        private final String mMac;

        public Bt(String mac) {
            mMac = mac;
        }

        /**
         * Reads the single string that Bt.writeToParcel writes; it may be null.
         */
        public Bt(Parcel source) {
            mMac = source.readString();
        }

        /**
         * 获取蓝牙MAC
         */
        public String getMac() {
            return mMac;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mMac);
        }

        @NonNull
        @Override
        public String toString() {
            // Prints the MAC only in the form returned by PrivacyMasker.maskMacAddress.
            return "Bt{" +
                    "mMac='" + PrivacyMasker.maskMacAddress(mMac) + '\'' +
                    '}';
        }
    }

    /**
     * 构造蓝牙的LinkAddress
     */
    public static class Builder {
        /**
         * build returns this same instance. Setter calls made after build therefore still change
         * the object already handed out, and calling build twice gives one shared object.
         */
        public final BtLinkAddress address = new BtLinkAddress();

        /**
         * 设置蓝牙地址
         * @throws NullPointerException bt为null时
         */
        @NonNull
        public Builder setBt(Bt bt) {
            // A null Bt is rejected here with NullPointerException.
            Objects.requireNonNull(bt);
            address.mBt = bt;
            return this;
        }

        @NonNull
        public Builder setMediumType(int mediumType) {
            address.mMediumType = mediumType;
            return this;
        }

        @NonNull
        public BtLinkAddress build() {
            return address;
        }
    }

    private BtLinkAddress() {}

    /**
     * 从Parcel构造对象
     */
    @SuppressLint("SwitchIntDef")
    public BtLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        // Medium type 1 is the only case followed by Bt data. Any other value returns with mBt
        // null, matching the writer.
        switch (mMediumType) {
            case 1: break;
            default: return;
        }
        mBt = new Bt(source);
    }

    /**
     * 获取{@link Bt}信息
     */
    public Bt getBt() {
        return mBt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 写入medium type，为蓝牙时再将蓝牙信息序列化
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        switch (mMediumType) {
            case 1: break;
            default: return;
        }
        // For medium type 1, mBt must be non-null or this call throws NullPointerException; set it
        // with Builder.setBt.
        mBt.writeToParcel(dest, flags);
    }

    @NonNull
    @Override
    public String toString() {
        return "BtLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mBt=" + mBt +
                '}';
    }

}
