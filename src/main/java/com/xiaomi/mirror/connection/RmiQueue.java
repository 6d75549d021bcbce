/*
 * Paces outgoing messages on a dedicated HandlerThread, with one dispatch per tick of handler
 * message 0. enqueue and close may run on any thread and share the queue lock with the tick.
 * enqueue starts a tick when the queue goes from empty to one entry, or when an RmiQueueReqMessage
 * arrives. While the delegate reports enabled, each tick prunes relay and query entries, picks a
 * priority message or the oldest one, and dispatches it. It then schedules the next tick 2 ms
 * later, or 100 ms after a message carrying a non-empty app icon. While disabled, it re-checks
 * every 200 ms as long as entries remain.
 */
package com.xiaomi.mirror.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.HandshakeMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RemoteSyncDataMessage;
import com.xiaomi.mirror.message.RmiQueueReqMessage;

import java.util.ArrayList;

public class RmiQueue {
    /**
     * Used only to ask whether hand-off is supported when pruning relay messages.
     */
    public final Terminal connection;
    public final Handler handler;
    /**
     * Entries must hold mirror Message objects, not android.os.Message, as RmiConnection ensures;
     * otherwise the casts in the pruning and selection methods throw.
     */
    public final ArrayList<PendingMessage> queue = new ArrayList();
    /**
     * Holds the newest RelayAppMessage between ticks; it is cleared once a relay is dispatched.
     */
    public PendingMessage pendingRelay = null;
    public final QueueDelegate sender;
    public HandlerThread thread;

    public interface QueueDelegate {
        void dispatch(Object message, Object callback);

        boolean isEnabled();
    }

    public class PendingMessage {
        public Object message;
        public Object callback;
    }

    public RmiQueue(Terminal connection, QueueDelegate sender) {
        this.connection = connection;
        this.sender = sender;
        // The thread starts at construction, so a tick can run as soon as enqueue posts one.
        this.thread = new HandlerThread("RMIQueueThread");
        this.thread.start();
        this.handler =
                new Handler(
                        this.thread.getLooper(),
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message _msg) {
                                int index;
                                PendingMessage msg = null;
                                // The enabled check comes first, so nothing is pruned or removed
                                // while the link is down.
                                if (sender.isEnabled()) {
                                    synchronized (queue) {
                                        MirrorLogger.debug(
                                                "RMIQueuePolicy", "writeInt queue.size = " + queue.size());
                                        if (queue.size() > 0) {
                                            // Pruning comes before selection: older relays, and
                                            // every query request among the first 100 entries, are
                                            // dropped without dispatch or callback.
                                            removeRelayMessages(queue);
                                            removeQueryRequests(queue);
                                            index = findNextIndex(queue);
                                            if (index != 0) {
                                                MirrorLogger.debug("RMIQueuePolicy", "writeInt msg index = " + index);
                                            }
                                            // Pruning can empty the queue, and findNextIndex
                                            // returns 0 for an empty list, so removing without
                                            // this check would throw.
                                            if (queue.size() > 0) {
                                                msg = queue.remove(index);
                                            }
                                        }
                                    }
                                } else {
                                    MirrorLogger.debug("RMIQueuePolicy", "device is not enabled");
                                    // A pending message 0 means a retry is already scheduled, so a
                                    // second 200 ms poll is not stacked on it.
                                    if (!handler.hasMessages(0)) {
                                        synchronized (queue) {
                                            if (queue.size() > 0) {
                                                handler.sendEmptyMessageDelayed(0, 200);
                                            }
                                            return false;
                                        }
                                    }
                                    return false;
                                }
                                // Delay before the next send; longer after messages carrying an app icon
                                index = 2;
                                // With no message this tick, the loop stops unless an entry was
                                // added after the lock was released; in that case it ticks again
                                // after 2 ms.
                                if (msg == null) {
                                    if (queue.size() > 0) {
                                        handler.sendEmptyMessageDelayed(0, 2);
                                    }
                                    return false;
                                }
                                MirrorLogger.debug("RMIQueuePolicy", "writeInt msg = " + msg.message);
                                // Dispatch runs outside the queue lock, so a slow send does not
                                // block enqueue.
                                sender.dispatch(msg.message, msg.callback);
                                Object message = msg.message;
                                if (message instanceof RelayAppMessage) {
                                    // Dispatching a relay ends the hold on pendingRelay.
                                    pendingRelay = null;
                                    ByteString appIcon = ((RelayAppMessage) msg.message).appIcon;
                                    if (!(appIcon == null || appIcon.isEmpty())) {
                                        index = 100;
                                    }
                                } else if (message instanceof RemoteSyncDataMessage) {
                                    RemoteSyncDataMessage remoteSyncDataMessage = (RemoteSyncDataMessage) message;
                                    // Only sync messages with event 2 get the longer pause.
                                    // Example: a relay with a non-empty icon delays the next tick
                                    // by 100 ms instead of 2 ms.
                                    if (remoteSyncDataMessage.event == 2) {
                                        ByteString appIcon = remoteSyncDataMessage.appIcon;
                                        if (!(appIcon == null || appIcon.isEmpty())) {
                                            index = 100;
                                        }
                                    }
                                }
                                handler.sendEmptyMessageDelayed(0, (long) index);
                                return false;
                            }
                        });
    }

    public void enqueue(Object message, Object callback) {
        synchronized (this.queue) {
            PendingMessage pendingMsg = new PendingMessage();
            pendingMsg.callback = callback;
            pendingMsg.message = message;
            this.queue.add(pendingMsg);
            MirrorLogger.debug("RMIQueuePolicy", "addInt msg = " + pendingMsg.message);
            // Only the first entry of an empty queue, or a query request, posts a tick; later
            // entries rely on the tick already scheduled. The query request itself is discarded
            // when that tick prunes the queue.
            if (this.queue.size() == 1 || (message instanceof RmiQueueReqMessage)) {
                this.handler.sendEmptyMessage(0);
            }
        }
    }

    public void close() {
        MirrorLogger.debug("RMIQueuePolicy", "close");
        synchronized (this.queue) {
            // Pending callbacks are dropped without being called.
            this.queue.clear();
        }
        // The null check makes a second close skip the thread shutdown.
        if (this.thread != null) {
            this.thread.getLooper().quitSafely();
            this.thread.quit();
        }
        this.thread = null;
    }

    /** Handshake and device status (type 5 or 2) messages are sent first. */
    public final int findNextIndex(ArrayList<PendingMessage> queue) {
        // Scans in order, so the earliest match wins; with no match, 0 keeps FIFO order. Example:
        // a queue of [sync, handshake, status 5] returns 1.
        for (int i = 0; i < queue.size(); i++) {
            com.xiaomi.mirror.message.Message message =
                    (com.xiaomi.mirror.message.Message) queue.get(i).message;
            if (message instanceof HandshakeMessage) {
                return i;
            }
            if (message instanceof DeviceStatusMessage) {
                int statusType = ((DeviceStatusMessage) message).type;
                if (statusType == 5 || statusType == 2) {
                    return i;
                }
            }
        }
        return 0;
    }

    public final void removeQueryRequests(ArrayList<PendingMessage> queue) {
        ArrayList<PendingMessage> queryRequests = new ArrayList();
        int i = 0;
        // Only the first 100 entries are scanned; query requests further back survive until a
        // later tick.
        while (i < queue.size() && i < 100) {
            if (((com.xiaomi.mirror.message.Message) queue.get(i).message
                    instanceof RmiQueueReqMessage)) {
                queryRequests.add(queue.get(i));
            }
            i++;
        }
        int i2 = 0;
        while (i2 < queryRequests.size()) {
            // remove(Object) uses equals, which PendingMessage does not override, so exactly the
            // collected entries are removed.
            queue.remove(queryRequests.get(i2));
            i2++;
        }
    }

    /** Keeps only the latest relay message, held back in pendingRelay. */
    public final void removeRelayMessages(ArrayList<PendingMessage> queue) {
        int i;
        // The held relay goes back to the front, so it is compared with newer relays in the scan
        // below.
        if (this.pendingRelay != null) {
            queue.add(0, this.pendingRelay);
            this.pendingRelay = null;
        }
        ArrayList<PendingMessage> handOffRequests = new ArrayList();
        i = 0;
        while (i < queue.size() && i < 100) {
            if (((com.xiaomi.mirror.message.Message) queue.get(i).message
                    instanceof RelayAppMessage)) {
                handOffRequests.add(queue.get(i));
            }
            i++;
        }
        if (handOffRequests.size() >= 1) {
            // The newest relay becomes the held one and older ones are removed. Example: relays
            // R1, R2 and R3 leave only R3, which stays in the queue.
            this.pendingRelay = handOffRequests.remove(handOffRequests.size() - 1);
            for (i = 0; i < handOffRequests.size(); i++) {
                queue.remove(handOffRequests.get(i));
            }
        }
        // With hand-off supported, the newest relay is also taken out of the queue, so it stays
        // held and is not picked this tick.
        if (this.connection != null
                && this.connection.isHandOffSupported()
                && this.pendingRelay != null) {
            queue.remove(this.pendingRelay);
        }
    }
}
