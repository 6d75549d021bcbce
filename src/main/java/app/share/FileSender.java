/*
 * Sends the URIs of one share message to a target device one after another, each as a file packet
 * whose JSON tag gains an md5 of the URI. Callers set the message, target and callback, then call
 * sendFile(0). Each transfer that ends, as reported to onPacketTransferProgressUpdate, starts the
 * next index until the count taken in setShareMessage is reached. Then onFinished fires and the
 * target is cleared.
 */
package app.share;

import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.ShareFileMessage;

import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;
import app.mirror.util.MiscUtils;
import business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSender implements PacketTransferProgressCallback {
    String tag = "FileSender";
    private ShareFileMessage shareMessage;
    String targetDevice;
    SendFileCallback callback;
    int totalCount;
    int sentCount;

    public Packet buildPacket(String tag, Uri uri){
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        try {
            JSONObject tagJson = new JSONObject(tag);
            tagJson.put("identifies", MiscUtils.md5Hex(uri.toString()));
            MirrorLogger.debug3(this.tag, "send file tag:" + tagJson + ", uri:" + uri);
            return Packet.fromUri(uri, tagJson.toString());
        } catch (JSONException e) {
            MirrorLogger.error3(this.tag, "tag error, JSONException:" + e);
            return null;
        }
    }

    /**
     * Resets both counters for the new message; a null message or a null URI list gives totalCount
     * 0.
     */
    public void setShareMessage(ShareFileMessage message) {
        shareMessage = message;
        sentCount = 0;
        if (message == null || message.getUriList() == null) {
            totalCount = 0;
        } else {
            totalCount = message.getUriList().size();
        }
    }
    public void setCallback(SendFileCallback cb) {
        callback = cb;
    }

    public void setTargetDevice(String target) {
        targetDevice = target;
    }

    /**
     * Any early return here produces no progress update, so the chain driven by
     * onPacketTransferProgressUpdate stops at this index and onFinished is not called.
     */
    public void sendFile(int index) {
        if (targetDevice == null) {
            MirrorLogger.error3(tag, "targetDevice is null");
            return;
        }
        if (shareMessage == null || shareMessage.getUriList() == null || shareMessage.getUriList().size() <= index ) {
            return;
        }
        Uri uri = shareMessage.getUriList().get(index);
        if (uri == null) {
            MirrorLogger.error3(tag, "send file error, uri is null!");
            return;
        }
        BaseBusiness sharePcBusiness = Mirror.getApp().getCapabilityManager();
        if (sharePcBusiness == null) {
            MirrorLogger.error3(tag, "SharePcBusiness is null");
            return;
        }
        ChannelBinding device = sharePcBusiness.getDevice(targetDevice);
        if (device == null) {
            MirrorLogger.error3(tag, "device not found:" + targetDevice);
            return;
        }
        // The packet is only built when getPacket is called, and a send failure is passed on to
        // callback.onProgress as its reason code.
        device.sendPacket(new OutgoingPacket() {
            @Override
            public MessageSendCallback getTarget() {
                return new MessageSendCallback() {
                    @Override
                    public void onSendFailed(int reason) {
                        if (callback != null) {
                            callback.onProgress(reason);
                        }
                    }
                };
            }
            @Override
            public Packet getPacket() {
                return buildPacket(shareMessage.getTag(), uri);
            }


            @Override
            public PacketTransferProgressCallback getProgressCallback() {
                return FileSender.this;
            }

            @Override
            public int getClassType() {
                return shareMessage.getClassType();
            }
        });
    }
    @Override
    public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress) {
        MirrorLogger.debug3(tag, "send file onPacketTransferProgressUpdate, state:" + progress.getTransferState() + ", transferred:" + progress.getTransferredLength() + ", total:" + progress.getTotalLength());
        // every state other than 1 ends the transfer of the current file
        if (progress.getTransferState() != 1) {
            // Example with three URIs: the end of file 0 makes sentCount 1 and sends index 1, and
            // the end of file 1 sends index 2. The end of file 2 makes sentCount 3, equal to
            // totalCount, so the target is cleared and onFinished runs.
            sentCount ++;
            if (sentCount == totalCount) {
                targetDevice = null;
                if (callback != null) {
                    callback.onFinished();
                }
            } else {
                sendFile(sentCount);
            }
        }
    }

    public interface  SendFileCallback {
        void onProgress(int reason);
        void onFinished();
    }
}
