/*
 * Serializes lock requests on this instance's own HandlerThread, so every state change happens on
 * one thread in message order. requestLock and postRelease only enqueue messages, and LockHandler
 * is the only code that changes state, currentDeviceId and pendingRequests. Requests for the same
 * device id share the lock. A request for a different id evicts every current holder: each gets
 * onLost then onReleased before the newcomer gets onAcquired. A LockRequest counts as held while
 * its callback is non-null; notifyReleased clears it, and from then on release messages,
 * releaseIfHeld and checkLock all treat it as released.
 */
package app.lyra2;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceLock {
    /**
     * Keyed by the device id passed to getInstance, and each value owns a started HandlerThread.
     */
    public static final Map instances = new ConcurrentHashMap();
    public static final Object instanceLock = new Object();
    public String currentDeviceId;
    public LockHandler handler;
    /**
     * Requests currently holding the lock, all for currentDeviceId; read and written only on the
     * handler thread.
     */
    public List<LockRequest> pendingRequests;
    /**
     * Starts IDLE and becomes LOCKED on the first lock request. The handler here does not set it
     * back to IDLE, so later requests take the LOCKED branch even when nothing is held.
     */
    public LockState state;
    public String tag;
    public HandlerThread thread;

    public enum LockState {
        IDLE,
        LOCKED;

        public static LockState[] allStates() {
            return new LockState[]{IDLE, LOCKED};
        }
    }

    public class LockHandler extends Handler {
        public LockHandler(Looper looper) {
            super(looper);
        }

        // what 0: lock request, what 1: release of a held request
        @Override
        public void handleMessage(Message msg) {
            Log.d(DeviceLock.this.tag, "LockMsgHandler handle:" + msg);
            // Drops a lock or release message whose request has no callback. A request made with a
            // null callback therefore never acquires, and a release for an already released
            // request, whose callback notifyReleased cleared, does nothing.
            if ((msg.what == 1 || msg.what == 0) && !LockRequest.hasCallbackOf((LockRequest) msg.obj)) {
                return;
            }
            switch (DeviceLock.this.state) {
                case IDLE:
                    if (msg.what == 0) {
                        LockRequest request = (LockRequest) msg.obj;
                        String deviceId = msg.getData().getString("device_id");
                        DeviceLock.this.currentDeviceId = deviceId;
                        DeviceLock.this.state = LockState.LOCKED;
                        DeviceLock.this.pendingRequests.add(request);
                        LockRequest.notifyAcquiredOf(request);
                        break;
                    }
                    Log.e(DeviceLock.this.tag, "IDLE unexpected msg:" + msg.what);
                    break;
                case LOCKED:
                    String deviceId;
                    switch (msg.what) {
                        case 0:
                            LockRequest newRequest = (LockRequest) msg.obj;
                            deviceId = msg.getData().getString("device_id");
                            // Example: A and B hold for d1 and C asks for d2, so A and B each get
                            // onLost then onReleased, the list is emptied and C becomes the sole
                            // holder. Had C asked for d1, it would simply join A and B.
                            if (!TextUtils.equals(deviceId, DeviceLock.this.currentDeviceId)) {
                                for (LockRequest pendingRequest : DeviceLock.this.pendingRequests) {
                                    LockRequest.notifyLostOf(pendingRequest);
                                    LockRequest.notifyReleasedOf(pendingRequest);
                                }
                                DeviceLock.this.pendingRequests.clear();
                                DeviceLock.this.currentDeviceId = deviceId;
                            }
                            // onAcquired runs before the add here, the reverse of the IDLE branch;
                            // both happen within one message, so no other message sees the gap.
                            LockRequest.notifyAcquiredOf(newRequest);
                            DeviceLock.this.pendingRequests.add(newRequest);
                            break;
                        case 1:
                            LockRequest releasedRequest = (LockRequest) msg.obj;
                            // Only a request still in the list is notified, and a voluntary
                            // release also gets onLost before onReleased.
                            if (DeviceLock.this.pendingRequests.remove(releasedRequest)) {
                                LockRequest.notifyLostOf(releasedRequest);
                                LockRequest.notifyReleasedOf(releasedRequest);
                                // Once the last holder leaves, the id is cleared, so the next
                                // request of any id meets an empty list and evicts no one.
                                if (DeviceLock.this.pendingRequests.isEmpty()) {
                                    DeviceLock.this.currentDeviceId = null;
                                    break;
                                }
                            }
                            break;
                        default:
                            Log.e(DeviceLock.this.tag, "LOCKED unexpected msg:" + msg.what);
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public interface LockCallback {
        void onAcquired(LockRequest lockRequest);

        void onLost();

        void onReleased();
    }

    public interface LockCheckCallback {
        void onLocked();

        void onUnlocked();
    }

    public static class LockRequest {
        public LockCallback callback;
        public Handler handler;
        public DeviceLock owner;
        public String tag;

        /**
         * True until notifyReleased runs, which is what the handler, checkLock and releaseIfHeld
         * test.
         */
        public final boolean hasCallback() {
            return this.callback != null;
        }

        public final void notifyLost() {
            this.callback.onLost();
        }

        public final void notifyAcquired() {
            this.callback.onAcquired(this);
        }

        public final void notifyReleased() {
            this.callback.onReleased();
            this.callback = null;
        }

        public LockRequest(String tag, DeviceLock owner, Handler handler, LockCallback callback) {
            this.tag = tag;
            this.owner = owner;
            this.handler = handler;
            this.callback = callback;
        }

        public static boolean hasCallbackOf(LockRequest request) {
            return request.hasCallback();
        }

        public static void notifyReleasedOf(LockRequest request) {
            request.notifyReleased();
        }

        public static void notifyLostOf(LockRequest request) {
            request.notifyLost();
        }

        public static void notifyAcquiredOf(LockRequest request) {
            request.notifyAcquired();
        }

        public void checkLock(final LockCheckCallback callback) {
            Log.d(this.tag, "checkLock");
            // The handler given by requestLock is the lock's own, so this answer reflects every
            // lock or release message queued before it, and the callback runs on the lock thread.
            this.handler.post(new Runnable() {
                public void run() {
                    if (LockRequest.this.hasCallback()) {
                        callback.onLocked();
                    } else {
                        callback.onUnlocked();
                    }
                }
            });
        }

        public void releaseIfHeld() {
            // Read on the caller's thread; if the request is released before the message is
            // handled, the handler's guard drops it.
            if (this.callback != null) {
                DeviceLock.releaseRequest(this.owner, this);
            }
        }
    }

    public static void releaseRequest(DeviceLock deviceLock, LockRequest lockRequest) {
        deviceLock.postRelease(lockRequest);
    }

    public final void postRelease(LockRequest lockRequest) {
        // what 1 is the release message handled in LockHandler.
        Message msg = Message.obtain(this.handler, 1);
        msg.obj = lockRequest;
        msg.sendToTarget();
    }

    public DeviceLock(String deviceId) {
        this.tag = "DeviceLock-" + deviceId;
        this.pendingRequests = new ArrayList<>();
        // The thread must be started before getLooper, which only yields a looper for a running
        // thread, and the handler is built on that looper.
        this.thread = new HandlerThread(this.tag);
        this.thread.start();
        this.state = LockState.IDLE;
        this.handler = new LockHandler(this.thread.getLooper());
    }

    public static DeviceLock getInstance(String deviceId) {
        // Lock-free fast path; the second lookup under instanceLock makes two racing callers for
        // one id share a single instance and thread.
        DeviceLock deviceLock = (DeviceLock) instances.get(deviceId);
        if (deviceLock != null) {
            return deviceLock;
        }
        synchronized (instanceLock) {
            Map map = instances;
            deviceLock = (DeviceLock) map.get(deviceId);
            if (deviceLock == null) {
                deviceLock = new DeviceLock(deviceId);
                map.put(deviceId, deviceLock);
            }
        }
        return deviceLock;
    }

    public void requestLock(String deviceId, LockCallback callback) {
        Bundle bundle;
        Log.d(this.tag, "requestLock " + deviceId);
        // A null callback is still sent, and the handler's guard then drops the message, so no
        // acquire happens.
        if (callback == null) {
            Log.e(this.tag, "Get empty callback in requestLock, ignore.");
        }
        Message msg = Message.obtain(this.handler, 0);
        msg.obj = new LockRequest(this.tag, this, this.handler, callback);
        bundle = new Bundle();
        // The device id travels in the message data, apart from the id this instance was created
        // for; the handler compares it with currentDeviceId.
        bundle.putString("device_id", deviceId);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
