/*
 * Relays clipboard changes on this device to one remote device. startListening records the target
 * and registers a single primary-clip listener with the system clipboard, which hands each change
 * to ResourceManagerImpl.checkPrimaryClip. sendCopyMessage then sends a message peer to peer to
 * the recorded device, but only while a listener is registered. Listener changes, device-id
 * changes and sends all run under one lock, so stopListening cannot interleave with a send.
 */
package mirror.relay;

import android.content.ClipboardManager;
import android.text.TextUtils;

import app.message3.DeviceStatus2;
import app.message3.RemoteDeviceStatusManager;
import app.mirror.util.FusionUtils;
import app.remote.ResourceManagerImpl;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;

public class ClipboardSyncManager {
    public ClipChangeListener clipListener = null;
    public String deviceId;
    public final Object lock = new Object();

    public ClipboardSyncManager() {
    }

    public static ClipboardSyncManager getInstance(){
        return SingletonHolder.getInstance();
    }

    /**
     * Calling again only swaps the target id and keeps the existing listener, so the listener is
     * never registered twice.
     */
    public void startListening(String deviceIdIn) {
        MirrorLogger.info3("ClipBoardManager", "try to addListener ,listener is exist:" + (clipListener != null) + ",deviceId:"+deviceIdIn);
        synchronized (lock) {
            deviceId=deviceIdIn;
            if (null == clipListener) {
                clipListener = new ClipChangeListener();
                Mirror.getApp().getClipboardManager().addPrimaryClipChangedListener(clipListener);
            }
        }
    }

    /**
     * Connected means the status manager knows the device and it supports text paste; an empty or
     * null id is never connected.
     */
    public final boolean isDeviceConnected(){
        if(TextUtils.isEmpty(deviceId)){
            return false;
        }
        DeviceStatus2 deviceStatus2 = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
        return null != deviceStatus2 && deviceStatus2.supportTextPaste;
    }

    public void stopListening() {
        MirrorLogger.info3("ClipBoardManager", "try to removeListener:" + (clipListener != null));
        synchronized (lock) {
            if (null != clipListener) {
                Mirror.getApp().getClipboardManager().removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }
            deviceId = null;
        }
    }

    public void sendCopyMessage(Message message) {
        synchronized (lock) {
            // The connection check applies only to devices that support heartbeat; other devices
            // are sent to without it. Example: a heartbeat device whose status lacks text paste
            // has its copy dropped.
            if (FusionUtils.isSupportHeartbeat(deviceId) && !this.isDeviceConnected()) {
                MirrorLogger.info3("ClipBoardManager", "isRemoteWindowsSupportTextPaste = false");
                return;
            }
            MirrorLogger.info3("ClipBoardManager", "trySendCopyMessage listener:" + (clipListener != null));
            // After stopListening the listener is null, so copies are no longer sent.
            if (null != clipListener) {
                FusionUtils.sendMessageByP2pWithChannel(message, deviceId, false);
            }
        }
    }

    public static class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            ResourceManagerImpl.getInstance().checkPrimaryClip();
        }
    }

    /**
     * The holder's static field is built when the holder class is first used, giving one shared
     * instance.
     */
    public static abstract class SingletonHolder{
        public static final ClipboardSyncManager INSTANCE = new ClipboardSyncManager();
        public static ClipboardSyncManager getInstance(){
            return INSTANCE;
        }
    }
}
