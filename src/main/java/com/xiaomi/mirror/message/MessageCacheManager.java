/*
 * Holds messages for each remote device until they can be delivered, and remembers which message
 * types were already sent to each device. addMessage files a message under an integer key in
 * either the normal cache or the peer cache, so a later message with the same key replaces the
 * earlier one. sendCacheMsgToTerminal and sendPeerCacheMsgToTerminal later flush one device's
 * cache through MessageManagerImpl, drop entries whose deadline has passed, and empty it. The
 * CacheMsg type lists decide which messages qualify for caching.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCacheManager {
    public static final String TAG = "MessageCacheManager";
    /**
     * The outer maps are ConcurrentHashMaps, while each inner HashMap is guarded by synchronizing
     * on itself when entries are added or flushed.
     */
    private final Map<RemoteDevice, HashMap<Integer, MsgData>> mMessageCacheMap = new ConcurrentHashMap();
    private final Map<RemoteDevice, HashMap<Integer, MsgData>> mPeerMessageCacheMap = new ConcurrentHashMap();
    private final Map<RemoteDevice, HashSet<Integer>> mHasSendMsg = new ConcurrentHashMap();
    public static final long CACHE_MAX_TIME = 30000;

    /**
     * A timeoutMillis of 0 means the entry never expires; otherwise it is stored as an absolute
     * deadline. For example, 5000 requested at time T is sent by a flush before T+5000 and dropped
     * by a flush at or after that time.
     */
    public void addMessage(int msgKey, RemoteDevice remoteDevice, Message message, MessageManager.SendCallback callback, long timeoutMillis, boolean sendPeerCacheMsg) {
        MsgData msgData = new MsgData();
        msgData.message = message;
        msgData.callback = callback;
        msgData.timeout = timeoutMillis != 0 ? System.currentTimeMillis() + timeoutMillis : 0;
        HashMap<Integer, MsgData> caches;
        if (sendPeerCacheMsg)
            caches = mPeerMessageCacheMap.get(remoteDevice);
        else
            caches = mMessageCacheMap.get(remoteDevice);

        // putIfAbsent settles a race between two threads creating the first cache for a device:
        // the thread that loses adopts the winner's map, so no entry is lost.
        if (caches == null) {
            caches = new HashMap<>();
            HashMap<Integer, MsgData> existing;
            if (sendPeerCacheMsg)
                existing = mPeerMessageCacheMap.putIfAbsent(remoteDevice, caches);
            else
                existing = mMessageCacheMap.putIfAbsent(remoteDevice, caches);
            if (existing != null) caches = existing;
        }
        synchronized (caches) {
            caches.put(msgKey, msgData);
        }
        MirrorLogger.debug3(TAG, "terminal:" + remoteDevice.getId() + " cache msg:" + msgData.message);
    }

    public boolean isCacheMessage(Message message) {
        return CacheMsg.NEED_CACHE_LIST.contains(message.getClassType());
    }

    public boolean isCacheNoneFirstMessage(Message message) {
        return CacheMsg.CACHE_NONE_FIRST_LIST.contains(message.getClassType());
    }

    public boolean isOppositeScreenOffDenyMessage(Message message) {
        return CacheMsg.OPPOSITE_SCREEN_OFF_DENY_LIST.contains(message.getClassType());
    }

    /**
     * Records the class type, not the instance, so sending any message of a type marks the whole
     * type as sent for that device.
     */
    public void addSentMsg(RemoteDevice remoteDevice, Message message) {
        HashSet<Integer> msg = mHasSendMsg.get(remoteDevice);
        if (msg == null) {
            msg = new HashSet<>();
            HashSet<Integer> existing = mHasSendMsg.putIfAbsent(remoteDevice, msg);
            if (existing != null) msg = existing;
        }
        synchronized (msg) {
            msg.add(message.getClassType());
        }
        MirrorLogger.debug3(TAG, "terminal:" + remoteDevice.getId() + " has sent:" + message);
    }

    /**
     * Answers by class type; a device with no record gets an empty set registered, and the answer
     * is false.
     */
    public boolean hasSentMsg(RemoteDevice remoteDevice, Message message) {
        HashSet<Integer> msg = mHasSendMsg.get(remoteDevice);
        if (msg == null) {
            msg = new HashSet<>();
            mHasSendMsg.putIfAbsent(remoteDevice, msg);
        }
        return msg.contains(message.getClassType());
    }

    /**
     * Removes the device's normal cache and its sent-type record; the peer cache for the device is
     * left as it is.
     */
    public void clearMessage(RemoteDevice remoteDevice) {
        if (remoteDevice == null) return;

        HashMap<Integer, MsgData> caches = mMessageCacheMap.get(remoteDevice);
        if (caches != null) {
            caches.clear();
        }
        mMessageCacheMap.remove(remoteDevice);

        HashSet<Integer> msg = mHasSendMsg.get(remoteDevice);
        if (msg != null) {
            msg.clear();
        }
        mHasSendMsg.remove(remoteDevice);
        MirrorLogger.debug3(TAG, "clearMessage");
    }

    /**
     * Removes from the normal cache only; keys in the peer cache are unaffected.
     */
    public void removeMessage(int msgKey, RemoteDevice remoteDevice) {
        if (remoteDevice == null) return;

        HashMap<Integer, MsgData> caches = mMessageCacheMap.get(remoteDevice);
        if (caches != null) {
            caches.remove(msgKey);
        }
    }

    /**
     * The keySet of a ConcurrentHashMap is weakly consistent, so devices added or removed during
     * the loop may or may not be visited.
     */
    public void sendAllMsg() {
        Set<RemoteDevice> remoteDevices = mMessageCacheMap.keySet();
        for (RemoteDevice device : remoteDevices) {
            sendCacheMsgToTerminal(device);
        }
    }

    /**
     * Sends every unexpired entry of the device's normal cache, each wrapped in a
     * MsgCallbackWrapper, and only logs expired entries; the cache is then emptied either way.
     * Sending happens while the cache lock is held, so an addMessage call for the same device
     * waits until the flush ends.
     */
    public void sendCacheMsgToTerminal(RemoteDevice terminal) {
        if (terminal == null) return;

        HashMap<Integer, MsgData> caches = mMessageCacheMap.get(terminal);
        if (caches != null) {
            synchronized (caches) {
                long now = System.currentTimeMillis();

                Iterator<MsgData> iterator = caches.values().iterator();
                while (iterator.hasNext()) {
                    MsgData msgData = iterator.next();
                    if (msgData.timeout == 0 || msgData.timeout > now) {
                        MessageManagerImpl.get().send(msgData.message, terminal, new MsgCallbackWrapper(msgData.callback));
                        MirrorLogger.debug3(TAG, "terminal:" + terminal.getId() + " send cached msg :" + msgData.message);
                    } else {
                        MirrorLogger.debug3(TAG, "terminal:" + terminal.getId() + " timeout cached msg:" + msgData.message);
                    }
                }
                caches.clear();
            }
        }
    }

    /**
     * Same flush as sendCacheMsgToTerminal, but applied to the peer cache that addMessage fills
     * when sendPeerCacheMsg is true.
     */
    public void sendPeerCacheMsgToTerminal(RemoteDevice terminal) {
        if (terminal == null) return;

        HashMap<Integer, MsgData> caches = mPeerMessageCacheMap.get(terminal);
        if (caches != null) {
            synchronized (caches) {
                long now = System.currentTimeMillis();

                Iterator<MsgData> iterator = caches.values().iterator();
                while (iterator.hasNext()) {
                    MsgData msgData = iterator.next();
                    if (msgData.timeout == 0 || msgData.timeout > now) {
                        MessageManagerImpl.get().send(msgData.message, terminal, new MsgCallbackWrapper(msgData.callback));
                        MirrorLogger.debug3(TAG, "terminal:" + terminal.getId() + " send peer cached msg :" + msgData.message);
                    } else {
                        MirrorLogger.debug3(TAG, "terminal:" + terminal.getId() + " timeout peer cached msg:" + msgData.message);
                    }
                }

                caches.clear();
            }
        }
    }

    /**
     * One cached entry; timeout is an absolute wall-clock deadline in milliseconds, or 0 for no
     * deadline.
     */
    public static class MsgData {
        Message message;
        MessageManager.SendCallback callback;
        long timeout;
    }

    /**
     * Passes each outcome on to the caller's callback, which may be null, and logs it with the
     * device id.
     */
    public static class MsgCallbackWrapper implements MessageManager.SendCallback {

        MessageManager.SendCallback callback;

        public MsgCallbackWrapper(MessageManager.SendCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onException(RemoteDevice remoteDevice, Throwable throwable) {
            if (this.callback != null) {
                this.callback.onException(remoteDevice, throwable);
            }
            MirrorLogger.debug3(TAG, "onException terminal:" + remoteDevice.getId() + "send:" + throwable.toString());
        }

        @Override
        public void onReply(RemoteDevice remoteDevice, Message message) {
            if (this.callback != null) {
                this.callback.onReply(remoteDevice, message);
            }
            MirrorLogger.debug3(TAG, "onReply terminal:" + remoteDevice.getId() + "send:" + message);
        }
    }
}
