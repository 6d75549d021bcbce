/*
 * Send options holding flags, timeout, a serialized recipient list and an extra flags int, sent in
 * the same size-prefixed, versioned block that MessageDataV2 uses. writeToParcel writes a version
 * int of 0 and then the four fields. CREATOR reads the size and version, builds the object from
 * the fields, then jumps to the end of the block.
 */
package com.xiaomi.continuity.messagecenter;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class MessageOptionsV2 implements Parcelable{

    public static final Parcelable.Creator<MessageOptionsV2> CREATOR = new Parcelable.Creator<MessageOptionsV2>() {
        @Override
        public MessageOptionsV2[] newArray(int size) {
            return new MessageOptionsV2[size];
        }

        @Override
        public MessageOptionsV2 createFromParcel(Parcel parcel) {
            // 读取长度前缀并记录当前位置，读取完成后跳到数据块末尾
            int sizePos = parcel.readInt();
            int currentPos = parcel.dataPosition();
            int version = parcel.readInt();
            MessageOptionsV2 options = new MessageOptionsV2(parcel, version);
            // Jumping to currentPos + sizePos, instead of stopping after mExtraFlags, keeps the
            // parcel aligned for the next item even when the block holds more bytes than this
            // reader consumes.
            parcel.setDataPosition(currentPos + sizePos);
            return options;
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
     * 设置标志位
     */
    public int mFlags;

    /**
     * 额外标志位v2
     */
    public int mExtraFlags = 0;

    /**
     * 空构造器
     */
    public MessageOptionsV2() {

    }

    /**
     * 构造器
     *
     * @param parcel 反序列化工具
     */
    public MessageOptionsV2(Parcel parcel, int parcelVersion) {
        // Reads in write order: flags, timeout, recipients, extra flags. parcelVersion is accepted
        // but not consulted.
        mFlags = parcel.readInt();
        mTimeout = parcel.readInt();
        mRecipients = (List) parcel.readSerializable();
        mExtraFlags = parcel.readInt();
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
                    // Version marker that CREATOR reads back before the fields.
                    parcel.writeInt(0);

                    parcel.writeInt(mFlags);
                    parcel.writeInt(mTimeout);
                    // The recipient list must be null or Serializable, or this cast throws
                    // ClassCastException.
                    parcel.writeSerializable((Serializable) mRecipients);
                    parcel.writeInt(mExtraFlags);
                });
    }

    /**
     * 设置超时时间
     *
     * @param timeout 超时时间
     * @return MessageOptionsV2
     */
    public MessageOptionsV2 setTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    /**
     * 设置目的终端
     *
     * @return MessageOptionsV2
     */
    public MessageOptionsV2 setRecipients(List recipients) {
        mRecipients = recipients;
        return this;
    }

    /**
     * 设置扩展Flags
     *
     */
    public MessageOptionsV2 setExtraFlags(int extraFlags) {
        // Setters return this for chaining, for example new
        // MessageOptionsV2().setFlags(f).setExtraFlags(e).
        mExtraFlags = extraFlags;
        return this;
    }

    /**
     * 设置Flags
     *
     */
    public MessageOptionsV2 setFlags(int flags) {
        mFlags = flags;
        return this;
    }
}
