/*
 * Sends Message objects to a remote Terminal over the IDM connection's RMI channel, pacing them
 * through an RmiQueue. connect filters messages and enqueues them. The queue's own thread later
 * calls the delegate, which reports enabled only while the IDM basic connection to the target
 * holds, and which dispatches to sendMessage. sendMessage encodes the message, passes the bytes
 * and class type to sendRmiData, and maps the returned pending result onto the caller's
 * ConnectCallback.
 */
package com.xiaomi.mirror.connection;

import settings.LogTags;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.proto.Screen;

import idm.IdmManager;

public class RmiConnection extends AbstractConnection {
    public MessageConvert messageConverter = new MessageConvert();
    public RmiQueue rmiQueue;

    /**
     * remoteDevice must be a Terminal, or the casts here and in the delegate throw
     * ClassCastException.
     */
    public RmiConnection(RemoteDevice remoteDevice) {
        super(null, remoteDevice, null, 0, null, null);
        this.rmiQueue =
                new RmiQueue(
                        (Terminal) remoteDevice,
                        new RmiQueue.QueueDelegate() {
                            @Override
                            public boolean isEnabled() {
                                // This is checked on every queue tick, so the queue pauses and
                                // re-checks every 200 ms while the basic link to the target is
                                // down.
                                return ConnectionManagerImpl.getInstance()
                                        .getIdmConnection()
                                        .isBasicConnected((Terminal) RmiConnection.this.getTarget());
                            }

                            @Override
                            public void dispatch(Object message, Object callback) {
                                // Runs on the queue's handler thread, not on the thread that
                                // called connect.
                                sendMessage(message, (ConnectCallback) callback);
                            }
                        });
    }

    @Override
    public synchronized void start() {
        // Closing the queue drops every pending message without calling its callback, and quits
        // the queue's thread.
        this.rmiQueue.close();
    }

    @Override
    public synchronized void connect(Object message, ConnectCallback callback) {
        // Non-Message objects and filtered messages are dropped here without calling the callback.
        if (message instanceof Message && shouldSend((Message) message)) {
            this.rmiQueue.enqueue(message, callback);
        }
    }

    /**
     * Examples: an InputStateMessage gives false; a ScreenConfigurationChangedMessage with
     * SIZE_CHANGED gives false and with any other configuration gives true; every other Message
     * gives true.
     */
    public final boolean shouldSend(Message message) {
        if (message instanceof InputStateMessage) {
            return false;
        }
        return !(message instanceof ScreenConfigurationChangedMessage)
                || ((ScreenConfigurationChangedMessage) message).getConfiguration()
                        != Screen.ProtoScreenConfigurationChanged.Configuration.SIZE_CHANGED;
    }

    public final void sendMessage(Object message, ConnectCallback callback) {
        // The same filter is repeated here, so callers of sendMessage get it too.
        if (message instanceof Message && shouldSend((Message) message)) {
            try {
                // The value -1 is never sent: any failure before getClassType either leaves array
                // null or reaches the outer catch.
                int rmiClassType = -1;
                byte[] array = null;
                try {
                    Message message2 = (Message) message;
                    rmiClassType = message2.getClassType();
                    MirrorLogger.logWithCategory(
                            LogTags.LogCategory.MESSAGE,
                            "RMIConnectionImpl",
                            "sending msg to "
                                    + getTarget().getId()
                                    + " through rmi, msg="
                                    + message
                                    + ",classType="
                                    + rmiClassType);
                    array = this.messageConverter.encodeMsg(message2);
                } catch (MessageConvert.EncodeException e) {
                    // An encoding failure is only logged: array stays null, nothing is sent and
                    // the callback is not called.
                    MirrorLogger.warn("RMIConnectionImpl", "encode failed", e);
                }
                if (array != null) {
                    IdmManager.PendingResult pendingResult =
                            ConnectionManagerImpl.getInstance()
                                    .getIdmConnection()
                                    .sendRmiData(rmiClassType, array, (Terminal) getTarget());
                    // A null pending result is reported as illegal arguments.
                    if (pendingResult == null) {
                        if (callback != null) {
                            callback.onFailure(new Exception("illegal arguments to send msg by idm"));
                        }
                    } else if (pendingResult.isReady()) {
                        // A ready result reports later through its callback: true maps to
                        // onSuccess and false to onFailure.
                        pendingResult.setCallback(
                                result -> {
                                    if (callback != null) {
                                        if (result) {
                                            callback.onSuccess();
                                        } else {
                                            callback.onFailure(new Exception("idm send msg failed"));
                                        }
                                    }
                                });
                    } else if (callback != null) {
                        callback.onSuccess();
                    }
                }
            } catch (Exception e2) {
                // Any other exception, including one from logging or from the IDM lookup, fails
                // the callback.
                if (callback != null) {
                    callback.onFailure(e2);
                }
            }
        }
    }
}
