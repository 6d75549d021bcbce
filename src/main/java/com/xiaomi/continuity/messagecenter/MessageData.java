/*
 * Carries a message as two byte arrays, payload and attachment, across a Parcel. writeToParcel
 * writes each array as an int length followed by the array itself, payload first. readFromParcel
 * reads them back in that same order, so the two methods must change together. Both sides treat a
 * null array, or one of 1048576 bytes or more, as empty.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageData implements Parcelable {
    public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
        @Override
        public MessageData[] newArray(int i) {
            return new MessageData[i];
        }

        @Override
        public MessageData createFromParcel(Parcel parcel) {
            return new MessageData(parcel);
        }
    };

    /**
     * 消息负载
     */
    public byte[] mPayload;

    /**
     * 消息附件
     */
    public byte[] mAttachment;

    /**
     * 空构造器
     */
    public MessageData() {
    }

    /**
     * 构造器
     *
     * @param parcel 反序列化工具
     */
    public MessageData(Parcel parcel) {
        // Delegates to readFromParcel, so the object is filled from the parcel's current position.
        readFromParcel(parcel);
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
     * 获取消息负载
     *
     * @return byte数组
     */
    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * 获取消息附件
     *
     * @return byte数组
     */
    public byte[] getAttachment() {
        return mAttachment;
    }

    /**
     * 从Parcel中读取
     *
     * @param parcel Parcel
     */
    public void readFromParcel(Parcel parcel) {
        int payloadLength = parcel.readInt();
        // A length outside 1..1048575 allocates an empty array. readByteArray then checks the
        // length stored with the bytes against this array's size, so the explicit int and the
        // stored array must agree, as they do for data from writeToParcel.
        if (payloadLength <= 0 || payloadLength >= 1048576) {
            mPayload = new byte[0];
        } else {
            mPayload = new byte[payloadLength];
        }

        parcel.readByteArray(mPayload);

        int attachmentLength = parcel.readInt();
        // Same bounds as the payload, applied to the attachment that follows it.
        if (attachmentLength <= 0 || attachmentLength >= 1048576) {
            mAttachment = new byte[0];
        } else {
            mAttachment = new byte[attachmentLength];
        }

        parcel.readByteArray(mAttachment);
    }

    /**
     * 设置消息负载以便发送的
     *
     * @param payload byte数组
     */
    public void setPayload(byte[] payload) {
        this.mPayload = payload;
    }

    /**
     * 设置消息附件
     *
     * @param attachment byte数组
     */
    public void setAttachment(byte[] attachment) {
        this.mAttachment = attachment;
    }

    /**
     * 写入Parcel
     *
     * @param parcel Parcel
     * @param i      flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null or oversized arrays are replaced in the field itself, so after writing, getPayload
        // returns an empty array instead of null. A 10-byte payload writes 10, then the array with
        // its own length and its 10 bytes.
        if (mPayload == null || mPayload.length >= 1048576) {
            mPayload = new byte[0];
        }

        parcel.writeInt(mPayload.length);
        parcel.writeByteArray(mPayload);

        if (mAttachment == null || mAttachment.length >= 1048576) {
            mAttachment = new byte[0];
        }

        parcel.writeInt(mAttachment.length);
        parcel.writeByteArray(mAttachment);
    }
}
