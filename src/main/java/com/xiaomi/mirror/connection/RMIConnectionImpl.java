/*
 * Sends framework Message objects to one remote terminal through the connection manager's RMI send
 * path instead of a stream. write() drops the kinds that isSupportRMI rejects and queues the rest
 * in an RMIQueuePolicy. The queue calls back into writeInt, which encodes and sends each message
 * and reports to its callback. read() does nothing, and close() only closes the queue.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.settings.DebugConfig;

import java.io.OutputStream;

/**
 * RMI连接
 */
public class RMIConnectionImpl extends Connection {

    public static final String TAG = "RMIConnectionImpl";

    public RMIQueuePolicy mRMIQueuePolicy;
    public MessageConvert mMessageConvert = new MessageConvert();


    public RMIConnectionImpl(Terminal end) {
        super(null, end, null, 0, null, null);
        // The peer must be a TerminalImpl, since both callbacks cast getEnd() to it. Whether the
        // queue sends is decided by the manager's RMI-enabled check for that terminal.
        mRMIQueuePolicy = new RMIQueuePolicy((TerminalImpl) end, new RMIQueuePolicy.RMIConnectionCallback() {

            @Override
            public boolean isEnabled() {
                return ConnectionManagerImpl.get().getIDMManager().isRmiEnabled((TerminalImpl) getEnd());
            }

            @Override
            public void write(Object source, Object callback) {
                RMIConnectionImpl.this.writeInt(source, (ConnectionCallback) callback);
            }
        });
    }

    /**
     * Input-state messages and screen-configuration messages whose change is SIZE_CHANGED are
     * rejected; all other messages pass.
     */
    private boolean isSupportRMI(Message msg) {
        if (msg instanceof InputStateMessage) {
            return false;
        }
        if (msg instanceof ScreenConfigurationChangedMessage) {
            ScreenConfigurationChangedMessage message = (ScreenConfigurationChangedMessage) msg;
            if (message.getConfiguration() == Screen.ProtoScreenConfigurationChanged.Configuration.SIZE_CHANGED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception, including a rethrown encode failure, ends in onFailure. If encoding returns
     * null nothing is sent, but onSuccess is still called.
     */
    private void writeInt(Object source, ConnectionCallback callback) {
        if (source instanceof Message) {
            Message message = (Message) source;
            if (isSupportRMI(message)) {
                try {
                    int classType = -1;
                    byte[] msgData = null;
                    try {
                        classType = message.getClassType();
                        Logs.d(DebugConfig.Type.MESSAGE, TAG, "sending msg to " + getEnd().getId() + " through rmi, msg=" + source + ",classType=" + classType);
                        msgData = mMessageConvert.encodeMsg(message);
                    } catch (MessageConvert.EncodeException e) {
                        Logs.w(TAG, "encode failed", e);
                        throw e;
                    }
                    if (msgData != null) {
                        ConnectionManagerImpl.get().getIDMManager().rmiSendMsgData(classType, msgData, (TerminalImpl) getEnd());
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        }
    }

    /**
     * Reading is not supported over this path; the callback is never called.
     */
    @Override
    public synchronized void read(OutputStream output, ConnectionCallback callback) {
    }

    @Override
    public synchronized void write(Object source, ConnectionCallback callback) {
        // Non-Message sources and unsupported messages are dropped without calling the callback.
        if (source instanceof Message) {
            Message message = (Message) source;
            if (isSupportRMI(message)) {
                mRMIQueuePolicy.add(source, callback);
            }
        }
    }

    @Override
    public synchronized void close() {
        mRMIQueuePolicy.close();
    }

}
