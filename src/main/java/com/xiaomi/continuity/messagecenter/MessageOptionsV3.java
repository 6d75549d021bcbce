/*
 * Send options holding flags, timeout, a primary and a secondary recipient list, and an int
 * mVersion, sent in the size-prefixed block shared by the V2 types. writeToParcel writes a block
 * version of 0 and then the five fields. CREATOR reads the size, the block version and the fields,
 * then seeks to the end of the block. The block version passed to the constructor is separate from
 * mVersion, which is an ordinary field carried inside the block.
 */
package com.xiaomi.continuity.messagecenter;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class MessageOptionsV3 implements Parcelable {
    public static final Parcelable.Creator<MessageOptionsV3> CREATOR = new Parcelable.Creator<MessageOptionsV3>() {
        @Override
        public MessageOptionsV3[] newArray(int size) {
            return new MessageOptionsV3[size];
        }

        @Override
        public MessageOptionsV3 createFromParcel(Parcel parcel) {
            // sizePos counts the bytes after this int, so adding it to currentPos lands just past
            // the block.
            int sizePos = parcel.readInt();
            int currentPos = parcel.dataPosition();
            int version = parcel.readInt();
            MessageOptionsV3 messageOptions = new MessageOptionsV3(parcel, version);
            parcel.setDataPosition(currentPos + sizePos);
            return messageOptions;
        }
    };

    /**
     * 超时时间
     */
    public int mTimeout;

    /**
     * 目的设备
     */
    public List mRecipients;

    /**
     * 目的设备迭代列表
     */
    public List mSecondaryRecipients;

    /**
     * 设置标志位
     */
    public int mFlags;

    /**
     * 最小兼容版本
     */
    public int mVersion = 0;

    /**
     * 空构造器
     */
    public MessageOptionsV3() {
    }

    /**
     * 构造器
     *
     * @param parcel 反序列化工具
     */
    public MessageOptionsV3(Parcel parcel, int parcelVersion) {
        // Fields come back in write order. Both lists are read with readSerializable, so each must
        // have been written as null or a Serializable list.
        mFlags = parcel.readInt();
        mTimeout = parcel.readInt();
        mRecipients = (List) parcel.readSerializable();
        mSecondaryRecipients = (List) parcel.readSerializable();
        mVersion = parcel.readInt();
    }

    /**
     * 描述内容类型
     *
     * @return 内容类型
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获得超时时间
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * 获得目的设备列表
     */
    public List getRecipients() {
        return mRecipients;
    }

    /**
     * 获得迭代目的设备列表
     */
    public List getSecondaryRecipients() {
        return mSecondaryRecipients;
    }


    /**
     * 获得最小兼容版本
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * 获取标志位
     */
    public int getFlags() {
        return mFlags;
    }

    /**
     * 写入Parcel
     *
     * @param parcel Parcel
     * @param i      flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelLengthPrefix.writeWithLength(
                parcel,
                i,
                (p, n) -> {
                    // Block version written before the fields. CREATOR hands it to the
                    // constructor, which does not branch on it.
                    parcel.writeInt(0);

                    parcel.writeInt(mFlags);
                    parcel.writeInt(mTimeout);
                    // Each cast throws ClassCastException if its list is non-null and not
                    // Serializable.
                    parcel.writeSerializable((Serializable) mRecipients);
                    parcel.writeSerializable((Serializable) mSecondaryRecipients);
                    parcel.writeInt(mVersion);
                });

    }

    /**
     * 设置超时时间
     *
     * @param timeout 超时时间
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    /**
     * 设置目的终端
     *
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setRecipients(List recipients) {
        mRecipients = recipients;
        return this;
    }


    /**
     * 设置最小兼容版本
     *
     */
    public MessageOptionsV3 setVersion(int version) {
        // Sets the mVersion field only; the block version that writeToParcel writes stays 0.
        mVersion = version;
        return this;
    }

    /**
     * 设置Flags
     *
     */
    public MessageOptionsV3 setFlags(int flags) {
        mFlags = flags;
        return this;
    }

}
