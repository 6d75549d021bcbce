/*
 * Carries a payload, an attachment and an int flags value inside a size-prefixed, versioned block.
 * writeToParcel hands the body to ParcelLengthPrefix.writeWithLength, which writes a version int
 * of 0 and then payload, attachment and flags. CREATOR reads the leading size, the version and the
 * fields, then moves the parcel position to the end of the block. As in MessageData, null arrays
 * and arrays of 1048576 bytes or longer travel as empty.
 */
package com.xiaomi.continuity.messagecenter;

import util.ParcelLengthPrefix;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageDataV2 implements Parcelable {
    public static final Parcelable.Creator<MessageDataV2> CREATOR = new Parcelable.Creator<MessageDataV2>() {
        @Override
        public MessageDataV2[] newArray(int size) {
            return new MessageDataV2[size];
        }

        @Override
        public MessageDataV2 createFromParcel(Parcel parcel) {
            // 读取长度前缀并记录当前位置，读取完成后跳到数据块末尾
            int sizePos = parcel.readInt();
            int currentPos = parcel.dataPosition();
            int version = parcel.readInt();
            MessageDataV2 data = new MessageDataV2(parcel, version);
            // Seeking by the recorded size, instead of stopping after flags, skips any bytes that
            // follow the fields this reader knows. If the size int sits at 100, currentPos is 104,
            // and a size of 40 leaves the parcel at 144.
            parcel.setDataPosition(currentPos + sizePos);
            return data;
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
     * 消息类型
     */
    public int mFlags;

    /**
     * 空构造器
     */
    public MessageDataV2() {

    }

    /**
     * 构造器
     *
     * @param parcel 反序列化工具
     */
    public MessageDataV2(Parcel parcel,int parcelVersion) {
        readFields(parcel, parcelVersion);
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
     * 获取消息类型
     *
     * @return 消息类型
     */
    public int getFlags() {
        return mFlags;
    }

    /**
     * 从Parcel中读取
     *
     * @param parcel Parcel
     */
    public void readFields(Parcel parcel,int version) {
        // Reads fields in write order: payload length and bytes, attachment length and bytes, then
        // flags. No read here depends on version.
        int payloadSize = parcel.readInt();
        // A length outside 1..1048575 yields an empty array, which matches the writer's cap.
        if (payloadSize <= 0 || payloadSize >= 1048576) {
            mPayload = new byte[0];
        } else {
            mPayload = new byte[payloadSize];
        }
        parcel.readByteArray(mPayload);

        int attachmentSize = parcel.readInt();
        if (attachmentSize <= 0 || attachmentSize >= 1048576) {
            mAttachment = new byte[0];
        } else {
            mAttachment = new byte[attachmentSize];
        }
        parcel.readByteArray(mAttachment);

        mFlags = parcel.readInt();
    }

    /**
     * 设置消息负载以便发送的
     *
     * @param payload byte数组
     * @return MessageDataV2
     */
    public MessageDataV2 setPayload(byte[] payload) {
        // Setters return this so calls can be chained, for example new
        // MessageDataV2().setPayload(p).setFlags(1).
        mPayload = payload;
        return this;
    }

    /**
     * 设置消息附件
     *
     * @param attachment byte数组
     * @return MessageDataV2
     */
    public MessageDataV2 setAttachment(byte[] attachment) {
        mAttachment = attachment;
        return this;
    }

    /**
     * 设置消息类型
     *
     * @param flags 类型
     * @return MessageDataV2
     */
    public MessageDataV2 setFlags(int flags) {
        mFlags = flags;
        return this;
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
                    // Version marker written first inside the block; CREATOR reads it right after
                    // the size and passes it to readFields.
                    p.writeInt(0);

                    // Null or oversized arrays are replaced in the fields themselves, so writing
                    // changes the object as a side effect.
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

                    // Flags come last, matching the final read in readFields.
                    parcel.writeInt(mFlags);
                });
    }
}
