/*
 * Matches incoming session replies to callbacks registered when requests were sent. putCallback
 * stores a callback under a device id and session id. resolveMessage looks up the reply's session
 * id for that device, runs the callback once and removes it. CallbackWrapper adapts a
 * MessageManager.SendCallback to ReplyCallback so both kinds share this path.
 */
package app.lyra;

import android.util.LongSparseArray;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.SessionMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionMessageHandler  {

    public static abstract class InstanceHolder{
        public static final SessionMessageHandler instance = new SessionMessageHandler();
    }

    public static SessionMessageHandler getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * A map of deviceId to (sessionId to callback).
     */
    public final static Map callbacksByDevice = new ConcurrentHashMap();

    public void putCallback(String deviceId, SessionMessage msg, ReplyCallback callback) {
        LongSparseArray cbktMap;
        // Locking the outer map makes the get-or-create atomic, so two threads never install
        // separate arrays for one device.
        synchronized (callbacksByDevice) {
            cbktMap = (LongSparseArray) callbacksByDevice.get(deviceId);
            if (cbktMap == null) {
                cbktMap = new LongSparseArray();
                callbacksByDevice.put(deviceId, cbktMap);
            }
        }

        MirrorLogger.info3("SessionMessageHandler",
                "put msg for deviceId = " + deviceId + " msg = " + msg);

        // LongSparseArray is not thread-safe, so every read, write and removal on it holds its
        // lock; a second put with the same session id replaces the earlier callback.
        synchronized (cbktMap) {
            cbktMap.put(msg.getSessionId(), callback);
        }


    }

    public boolean resolveMessage(String deviceId, SessionMessage msg){

        MirrorLogger.info3("SessionMessageHandler",
                "resolveMessage msg  for deviceId = " + deviceId + "  ,msg = " + msg);

        // A session id of 0 is treated as no session and returns false without any lookup.
        if (msg.getSessionId() != 0L) {
            long sessionId = msg.getSessionId();
            LongSparseArray callbackMap = (LongSparseArray)callbacksByDevice.get(deviceId);
            MirrorLogger.info3("SessionMessageHandler",
                    "callbackMap = " + callbackMap);
            if (callbackMap != null) {
                ReplyCallback callback;
                synchronized (callbackMap) {
                    callback = (ReplyCallback) callbackMap.get(sessionId);
                }
                MirrorLogger.info3("SessionMessageHandler",
                        "callback = " + callback);
                // The callback runs outside the lock and is then removed, so a registered callback
                // serves one reply; true means a callback ran.
                if (callback != null) {
                    callback.onReply(msg);
                    synchronized (callbackMap) {
                        callbackMap.remove(sessionId);
                    }
                    return true;
                }
            }

        }
        return false;
    }





    public static class CallbackWrapper implements ReplyCallback{
        public MessageManager.SendCallback sendCallback;
        public CallbackWrapper(MessageManager.SendCallback cb){
            this.sendCallback = cb;
        }

        @Override
        public void onReply(SessionMessage response) {
            if (sendCallback != null) {
                // The first argument is always null, and a wrapper built with a null callback
                // ignores replies.
                sendCallback.onReply(null, response);
            }
        }
    }

    public ReplyCallback wrapCallback(MessageManager.SendCallback callback){
        return new CallbackWrapper(callback);
    }

}
