/*
 * Sends queued outgoing messages one at a time on a background thread. add appends an entry to a
 * locked list and wakes the Handler. Each handler pass reorders and prunes the list, takes out one
 * entry and passes it to the callback's write, then posts itself again after a delay, so the loop
 * keeps draining while entries remain. RelayAppMessage entries are collapsed so only the newest
 * one is sent; it is parked in mLastRelayAppMessage between passes and held back while the
 * terminal's screen is off. HandshakeMessage and DeviceStatusMessage entries of type 5 or 2 go
 * ahead of the others, and RmiQueueReqMessage entries are dropped without being sent.
 */
package com.xiaomi.mirror.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RemoteSyncDataMessage;
import com.xiaomi.mirror.message.RmiQueueReqMessage;

import java.util.ArrayList;

public class RMIQueuePolicy {
    public static final String TAG = "RMIQueuePolicy";
    /**
     * 每次整理队列时，最多检查的消息条数
     */
    public static final int MAX_USED_QUEUE_LENGTH = 100;
    /**
     * 设备不可用时，重试间隔
     */
    public static final long DELAY_TIME_RETRY = 200;
    /**
     * 发送消息后，默认间隔时间
     */
    public static final long DELAY_TIME_DEFAULT = 2;
    /**
     * 发送带应用icon图标数据的消息后，间隔时间
     */
    public static final long DELAY_TIME_ICON_DATA = 100;
    /**
     * Pending entries in send order. Every read or change happens under a lock on this list,
     * because add runs on caller threads while the drain runs on the handler thread.
     */
    public final ArrayList<RMIMessage> mRMIMessageQueue = new ArrayList<>();
    public final TerminalImpl mTerminal;
    public final RMIConnectionCallback mRMIConnectionCallback;
    public final Handler mHandler;
    public HandlerThread mHandlerThread;
    /**
     * 用于存储队列中最后一条应用消息
     */
    public RMIMessage mLastRelayAppMessage = null;

    /**
     * Pairs a payload with a listener; both are handed to the callback's write when the payload is
     * sent.
     */
    public class RMIMessage {
        public Object msg;
        public Object listener;
    }

    public RMIQueuePolicy(TerminalImpl terminal, RMIConnectionCallback callback) {
        mTerminal = terminal;
        mRMIConnectionCallback = callback;
        // The Handler below runs on this thread, so writes never happen on the caller's thread;
        // close stops the thread.
        mHandlerThread = new HandlerThread("RMIQueueThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // While disabled nothing is removed. A retry is posted only if none is pending and
                // entries remain, so repeated wakeups do not start extra loops.
                if (!mRMIConnectionCallback.isEnabled()) {
                    Logs.d(TAG, "device is not enabled");
                    if (!mHandler.hasMessages(0)) {
                        synchronized (mRMIMessageQueue) {
                            if (!mRMIMessageQueue.isEmpty()) {
                                mHandler.sendEmptyMessageDelayed(0, DELAY_TIME_RETRY);
                            }
                        }
                    }
                    return false;
                }
                RMIMessage object = null;
                synchronized (mRMIMessageQueue) {
                    Logs.d(TAG, "writeInt queue.size = " + mRMIMessageQueue.size());
                    //按消息类型，进行过滤整理消息队列
                    if (mRMIMessageQueue.size() > 0) {
                        //过滤应用消息，只保留最后一条
                        updateRelayAppMessagePolicy(mRMIMessageQueue);
                        //清理无用消息
                        removeEmptyMessage(mRMIMessageQueue);
                        // Example: the list [A1 relay, X, A2 relay, D DeviceStatus type 2] becomes
                        // [X, A2, D] after filtering, so index 2 is chosen and D is sent before X
                        // and A2.
                        int index = getFirstMessageFromQueuePolicy(mRMIMessageQueue);
                        if (index != 0) {
                            Logs.d(TAG, "writeInt msg index = " + index);
                        }
                        // Filtering can empty the list, for example when it held only
                        // RmiQueueReqMessage entries, or only the cached relay message while the
                        // screen is off; remove(0) on an empty list would throw.
                        if (mRMIMessageQueue.size() > 0) {
                            object = mRMIMessageQueue.remove(index);
                        }
                    }
                }

                //数据无需发送时，按默认延时调用
                long timeOut = DELAY_TIME_DEFAULT;
                // No entry was taken, so the loop stops unless an add arrived meanwhile; add
                // restarts it when the list grows back to one entry.
                if (object == null) {
                    if (mRMIMessageQueue.size() > 0) {
                        mHandler.sendEmptyMessageDelayed(0, DELAY_TIME_DEFAULT);
                    }
                    return false;
                }
                Logs.d(TAG, "writeInt msg = " + object.msg);
                // Called outside the lock, so a slow write does not block add on other threads.
                mRMIConnectionCallback.write(object.msg, object.listener);
                if (object.msg instanceof RelayAppMessage) {
                    //应用状态消息发送后，置空
                    mLastRelayAppMessage = null;
                    //延迟图标数据
                    if (((RelayAppMessage) object.msg).appIcon != null &&
                            !((RelayAppMessage) object.msg).appIcon.isEmpty()) {
                        timeOut = DELAY_TIME_ICON_DATA;
                    }
                } else if (object.msg instanceof RemoteSyncDataMessage) {
                    //远端数据传输状态消息发送后，延迟图标数据
                    if (((RemoteSyncDataMessage) object.msg).event == 2
                            && ((RemoteSyncDataMessage) object.msg).appIcon != null
                            && !((RemoteSyncDataMessage) object.msg).appIcon.isEmpty()) {
                        timeOut = DELAY_TIME_ICON_DATA;
                    }
                }
                // Keeps the drain going, with a 2 ms gap by default and 100 ms after a message
                // that carries icon data.
                mHandler.sendEmptyMessageDelayed(0, timeOut);
                return false;
            }
        });

    }

    /**
     * Scans the whole list for the first HandshakeMessage or DeviceStatusMessage of type 5 or 2
     * and returns its index; otherwise it returns 0, so the oldest entry goes next.
     */
    private int getFirstMessageFromQueuePolicy(ArrayList<RMIMessage> rmiMessageQueue) {
        for (int i = 0; i < rmiMessageQueue.size(); i++) {
            if ((com.xiaomi.mirror.message.Message) rmiMessageQueue.get(i).msg instanceof HandshakeMessage) {
                return i;
            } else if (rmiMessageQueue.get(i).msg instanceof DeviceStatusMessage
                    && (((DeviceStatusMessage) rmiMessageQueue.get(i).msg).type == 5
                    || ((DeviceStatusMessage) rmiMessageQueue.get(i).msg).type == 2)) {
                return i;
            }
        }
        return 0;
    }

    /***
     * 清理无用action消息
     * @param rmiMessageQueue 待发送数据列表
     */
    private void removeEmptyMessage(ArrayList<RMIMessage> rmiMessageQueue) {
        ArrayList<RMIMessage> removeList = new ArrayList<>();
        // Only the first MAX_USED_QUEUE_LENGTH entries are scanned, so an RmiQueueReqMessage
        // further back stays until a later pass reaches it.
        for (int i = 0; i < rmiMessageQueue.size() && i < MAX_USED_QUEUE_LENGTH; i++) {
            if ((com.xiaomi.mirror.message.Message) rmiMessageQueue.get(i).msg instanceof RmiQueueReqMessage) {
                removeList.add(rmiMessageQueue.get(i));
            }
        }
        for (int i = 0; i < removeList.size(); i++) {
            // Each remove(Object) call drops the first matching reference, so every collected
            // entry is removed once.
            rmiMessageQueue.remove(removeList.get(i));
        }
    }

    /***
     * 应用消息数据过滤，只保留最后一条
     * @param rmiMessageQueue 待发送数据列表
     */
    private void updateRelayAppMessagePolicy(ArrayList<RMIMessage> rmiMessageQueue) {
        ArrayList<RMIMessage> removeList = new ArrayList<>();
        if (mLastRelayAppMessage != null) {
            //将上一次最后缓存的数据，添加到列表第一位
            rmiMessageQueue.add(0, mLastRelayAppMessage);
            mLastRelayAppMessage = null;
        }
        for (int i = 0; i < rmiMessageQueue.size() && i < MAX_USED_QUEUE_LENGTH; i++) {
            if ((com.xiaomi.mirror.message.Message) rmiMessageQueue.get(i).msg instanceof RelayAppMessage) {
                removeList.add(rmiMessageQueue.get(i));
            }
        }
        if (removeList.size() >= 1) {
            //保存队列中最后一条数据
            mLastRelayAppMessage = removeList.remove(removeList.size() - 1);
            for (int i = 0; i < removeList.size(); i++) {
                rmiMessageQueue.remove(removeList.get(i));
            }
        }
        if (mTerminal != null && mTerminal.isScreenOff()) {
            //锁屏时暂不发送，仅保留在缓存中
            if (mLastRelayAppMessage != null) {
                // While the screen is off, the cached message lives only in mLastRelayAppMessage
                // and is re-inserted on the next pass.
                rmiMessageQueue.remove(mLastRelayAppMessage);
            }
        }

    }

    public void add(Object message, Object listener) {
        synchronized (mRMIMessageQueue) {
            RMIMessage msg = new RMIMessage();
            msg.listener = listener;
            msg.msg = message;
            mRMIMessageQueue.add(msg);
            Logs.d(TAG, "addInt msg = " + msg.msg);
            // The drain reposts itself while entries remain, so a wakeup is only needed when the
            // list goes from empty to one entry. An RmiQueueReqMessage forces an immediate pass,
            // and the filter then discards it.
            if (mRMIMessageQueue.size() == 1 || (msg.msg instanceof RmiQueueReqMessage)) {
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Drops all pending entries and stops the handler thread's looper, which ends the drain loop.
     */
    public void close() {
        Logs.d(TAG, "close");
        synchronized (mRMIMessageQueue) {
            mRMIMessageQueue.clear();
        }
        if (mHandlerThread != null) {
            mHandlerThread.getLooper().quitSafely();
            mHandlerThread.quit();
        }
        mHandlerThread = null;
    }

    /**
     * isEnabled decides whether a pass may send at all; write receives each payload together with
     * its listener.
     */
    public interface RMIConnectionCallback {
        void write(Object object, Object listener);

        boolean isEnabled();
    }
}
