/*
 * Carries send options across a Parcel: two ints (flags and timeout) followed by a recipient list
 * in Java serialized form. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: flags, timeout, recipients.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * 高级消息的可选项
 */
public class MessageOptions implements Parcelable {

    public static final Creator<MessageOptions> CREATOR = new Creator<MessageOptions>() {
        @Override
        public MessageOptions[] newArray(int i) {
            return new MessageOptions[i];
        }

        @Override
        public MessageOptions createFromParcel(Parcel parcel) {
            return new MessageOptions(parcel);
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
     * 空构造器
     */
    public MessageOptions() {

    }

    /**
     * 构造器
     *
     * @param parcel 反序列化工具
     */
    public MessageOptions(Parcel parcel) {
        mFlags = parcel.readInt();
        mTimeout = parcel.readInt();
        // readSerializable rebuilds the list from its serialized form, so each element type must
        // be Serializable for the round trip to work.
        mRecipients = (List) parcel.readSerializable();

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
     * 获取超时时间
     *
     * @return 超时时间
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * 获取目的终端
     *
     * @return 终端列表
     */
    public List getRecipients() {
        return mRecipients;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * 设置超时时间
     *
     * @param timeout 超时时间
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * 设置目的终端
     */
    public void setRecipients(List recipients) {
        mRecipients = recipients;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    /**
     * 写入Parcel
     *
     * @param parcel Parcel
     * @param i      flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mFlags);
        parcel.writeInt(mTimeout);
        // mRecipients must be null or a List that also implements Serializable, such as ArrayList.
        // Any other list makes this cast throw ClassCastException.
        parcel.writeSerializable((Serializable) mRecipients);
    }
}
