/*
 * Sends a list of files to a nearby device after an NFC-started connection. sendFiles takes
 * busyFlag, asks NfcBaseConnectUtils.prepareConnect whether to connect directly or by seizing, and
 * starts acceptInvitation; on success its callback calls sendFile, which first runs handleSeize to
 * compare both sides' p2pStatus extras and the current group leader. If the peer is the leader,
 * the files go out at once as a TouchFileMessage; otherwise a prepare-advanced-connection message
 * is sent and the files follow only on a positive reply. busyFlag keeps one send at a time, and
 * most exit paths reset it. Confirmation dialogs all go through replacePendingTask, so only one is
 * shown.
 */
package com.xiaomi.mirror.relay;

import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.mirror.notice.OneHopToast;
import app.mirror.notice.PromptDialog;
import app.mirror.notice.ScreenFlowUi;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.NfcBaseConnectUtils;
import app.mirror.util.RandomUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import app.remote.ResourceManagerImpl;
import java.util.concurrent.atomic.AtomicBoolean;
import app.synergy4.DeviceStatusManager;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.connection.ResultCallback;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.TouchFileMessage;

import java.util.ArrayList;

public class TouchFileHelper {
    private static final String LOG_TAG = "TouchFileHelper";
    private static final String KEY_P2P_STATUS = "p2pStatus";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile TouchFileHelper instance;

    public static TouchFileHelper getInstance() {
        if (instance == null) {
            synchronized (TouchFileHelper.class) {
                if (instance == null) {
                    instance = new TouchFileHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Created on first use and bound to the main looper, so every Runnable given to post or
     * postDelayed runs on the UI thread.
     */
    public Handler handler;
    public final void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public final void post(Runnable r) {
        ensureHandler();
        handler.post(r);
    }

    public void postDelayed(Runnable r, long ms) {
        ensureHandler();
        handler.postDelayed(r, ms);
    }

    /**
     * True while a send is in progress. compareAndSet in sendFiles lets one caller through until
     * some path sets it back to false.
     */
    public final AtomicBoolean busyFlag = new AtomicBoolean(false);
    /**
     * Reset and shown by resetRelayState while the prepare-advanced-connection reply is pending,
     * and dismissed when the reply arrives or after 5000 ms.
     */
    public final OneHopToast relayController = new OneHopToast();

    /**
     * Always returns null; the outcome arrives later through ResultCallback. showPopup decides
     * whether an existing group leader triggers a confirmation dialog, and the retry from that
     * dialog passes false so it cannot prompt again.
     */
    public Bundle sendFiles(int nfcType, ArrayList fileList, String btMac, int openType, boolean showPopup) {
        // When another send holds the flag, shows the busy toast and returns without changing the
        // flag.
        if (!busyFlag.compareAndSet(false, true)) {
            ToastUtils.showToastText(Mirror.getInstance().getResources().getString(R.string.busy_receive_file));
            return null;
        }
        boolean seize = false;
        // 0：直接连接；1：以抢占方式连接；其余：放弃
        switch (NfcBaseConnectUtils.prepareConnect(btMac, openType, 0)) {
            case 0:
                break;
            case 1:
                seize = true;
                break;
            // Any prepareConnect result other than 0 or 1 abandons the send and releases the flag
            // taken above.
            default:
                busyFlag.set(false);
                return null;
        }

        Terminal remoteTerminal = ConnectionManagerImpl.getInstance()
                .findTerminalByDeviceName(btMac);

        // No terminal exists for btMac yet but a leader does, so the user is asked first. On
        // confirm, a group session is fetched for the leader and sendFiles reruns as a named task
        // with showPopup false.
        if (remoteTerminal == null && showPopup && (ConnectionManagerImpl.getInstance().findLeaderTerminal() != null)) {
            PromptDialog promptDialog = new PromptDialog(new PromptDialog.Listener() {
                @Override
                public void onConfirm() {
                    busyFlag.set(false);
                    if (ConnectionManagerImpl.getInstance().findLeaderTerminal() != null) {
                        ConnectionManagerImpl.getInstance().getGroupSessionForLocal(
                                ConnectionManagerImpl.getInstance().findLeaderTerminal());
                    }
                    Mirror.runNamedTask("NFC-fileTransfer-beginConnect", () -> sendFiles(nfcType, fileList, btMac, openType, false));
                }

                @Override
                public void onCancel() {

                }
            });
            replacePendingTask(promptDialog);
            // Released now because nothing is sent until the user confirms; onConfirm clears it
            // again before the retry's compareAndSet.
            busyFlag.set(false);
            return null;
        }
        Log.d(LOG_TAG, "send file btMac is: " + btMac);
        // Effectively final copy so that the anonymous callback below can read it.
        final boolean seizeFlag = seize;
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(Bundle result) {
                Log.d(LOG_TAG, "nfcShare connected success");
                // Looks up the terminal again because it may only exist once the connection has
                // succeeded. checkSeize is true, so handleSeize runs before anything is sent.
                Terminal remoteTerminal = ConnectionManagerImpl.getInstance()
                        .findTerminalByDeviceName(btMac);
                TouchFileHelper.getInstance().sendFile(fileList, remoteTerminal, nfcType, true, seizeFlag);
            }

            @Override
            public void onStatus(int reason) {
                Log.d(LOG_TAG, "nfcShare connected fail, reason: " + reason);
                // Connection failure is passed to the UI with openType, and the flag is released
                // so a new send can start.
                ScreenFlowUi.getInstance().handleFailure(reason, openType);
                busyFlag.set(false);
            }
        };
        Log.d(LOG_TAG, "nfcShare begin connect");
        // The last argument is true only when openType is 3.
        NfcConnectManager.getInstance().acceptInvitation(btMac, resultCallback, openType == 3);
        return null;
    }

    /**
     * Dialog currently on screen. replacePendingTask reads and writes it only on the main thread.
     */
    public PromptDialog pendingTask = null;

    /**
     * If called off the main thread, reposts itself there. It then dismisses any earlier dialog
     * before showing the new one, so at most one prompt from this class is visible.
     */
    public final void replacePendingTask(PromptDialog promptDialog) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> replacePendingTask(promptDialog));
            return;
        }
        if (pendingTask != null) {
            pendingTask.dismiss();
        }
        pendingTask = promptDialog;
        pendingTask.show();
    }

    /**
     * Returns true when the send may proceed. It waits up to 3000 ms for the remote bindings, then
     * reads both p2pStatus extras (missing reads as 0). Every false branch except the
     * missing-local-terminal one resets busyFlag.
     */
    public final boolean handleSeize(ArrayList fileList, Terminal remoteTerminal, int shareType, boolean seize) {
        MirrorLogger.debug3(LOG_TAG, "nfcShare begin handle seize");
        remoteTerminal.getBindings().await(3000L);
        Context context = Mirror.getInstance();

        Terminal myTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
        if (myTerminal == null) {
            MirrorLogger.debug3(LOG_TAG, "My Terminal is null");
            return false;
        }
        int p2pStatus = myTerminal.getExtraInt(KEY_P2P_STATUS, 0);
        int remoteP2pStatus = remoteTerminal.getExtraInt(KEY_P2P_STATUS, 0);
        RemoteDevice leader = ConnectionManagerImpl.getInstance().findLeaderTerminal();
        MirrorLogger.debug3(LOG_TAG, "myStatus: " + p2pStatus + " remoteStatus: " + remoteP2pStatus);
        // A status of 1 or 6 on either side refuses the send with the busy toast.
        if (p2pStatus == 1 ||
                remoteP2pStatus == 1 ||
                p2pStatus == 6 || remoteP2pStatus == 6) {
            ToastUtils.showToastText(context.getResources().getString(R.string.busy_receive_file));
            busyFlag.set(false);
            return false;
        } else {
            // The peer is already the leader, so sending goes ahead without a prompt.
            if (leader != null && leader.equals(remoteTerminal)) {
                return true;
            } else if (leader != null && !leader.equals(remoteTerminal)) {
                PromptDialog promptDialog = new PromptDialog(new PromptDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        busyFlag.set(true);
                        if (ConnectionManagerImpl.getInstance().findLeaderTerminal() != null) {
                            ConnectionManagerImpl.getInstance().getGroupSessionForLocal(
                                    ConnectionManagerImpl.getInstance().findLeaderTerminal());
                        }
                        Mirror.runNamedTask("NFC-fileTransfer-handleSeize", () -> sendFile(fileList, remoteTerminal, shareType, false, seize));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                replacePendingTask(promptDialog);
                busyFlag.set(false);
                return false;
            } else if (remoteP2pStatus == 2) {
                ToastUtils.showToastText(context.getResources().getString(R.string.eleplus_busy_receiving));
                busyFlag.set(false);
                return false;
            } else if (p2pStatus != 3 && remoteP2pStatus == 3) {
                if (p2pStatus == 0 && remoteP2pStatus == 0) {
                    return true;
                }
                busyFlag.set(false);
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * checkSeize false, used by the confirmed-dialog retry, skips handleSeize entirely.
     */
    public void sendFile(ArrayList fileList, Terminal remoteTerminal, int shareType, boolean checkSeize, boolean seize) {
        MirrorLogger.debug3(LOG_TAG, "nfcShare begin send file");
        if ((checkSeize && !handleSeize(fileList, remoteTerminal, shareType, seize))) {
            // After a refusal, if the peer's status is 1, the peer is PC-like and this was not a
            // seizing connect, the local side leaves the PC group.
            if (1 == remoteTerminal.getExtraInt(KEY_P2P_STATUS, 0) &&
                    remoteTerminal.isPcLike() && !seize) {
                MirrorLogger.debug3(LOG_TAG, "exit pc group because seize");
                ConnectionHelper.getInstance().onExitPCGroup();
            }
            MirrorLogger.debug3(LOG_TAG, "send fail because seize");
            return;
        }

        // The files are wrapped as ClipData and converted into a ClipDataMessage for shareType
        // before a route is chosen, so both routes send the same payload.
        ClipData clipData = CacheDirUtils.buildClipData(fileList);
        ClipDataMessage message = ResourceManagerImpl.getInstance().translateClipData(shareType, clipData);

        // This id only tags the prepare message; sendTouchFileMessage draws its own session id.
        long txSessionId = RandomUtils.nextRandomLong();
        RemoteDevice leader = ConnectionManagerImpl.getInstance().findLeaderTerminal();
        if (leader != null && leader.equals(remoteTerminal)) {
            sendTouchFileMessage(remoteTerminal, message);
        } else {
            // Shows the relay toast on the main thread while the prepare message is outstanding.
            post(this::resetRelayState);

            MessageManagerImpl.get().send(SimpleEventMessage.prepareAdvancedConnectionMessage(txSessionId, 0), remoteTerminal, new MessageManager.SendCallback() {
                @Override
                public void onReply(RemoteDevice terminal, Message reply) {
                    post(() -> relayController.dismiss());
                    MirrorLogger.debug3(LOG_TAG, "AdvancedConnectionMessage, relay onReply -> " + reply);
                    if (reply instanceof SimpleEventMessage) {
                        SimpleEventMessage simpleEventMessage = (SimpleEventMessage) reply;
                        // Only a prepare-advanced-connection response with intValue 1 goes on to
                        // send the files. intValue 0 shows the revert toast. Every other reply
                        // falls through and only releases the flag.
                        if (simpleEventMessage.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE) {
                            if (simpleEventMessage.intValue == 1) {
                                sendTouchFileMessage(terminal, message);
                                return;
                            } else if (simpleEventMessage.intValue == 0) {
                                ToastUtils.showToastText(Mirror.getInstance().getResources().getString(R.string
                                        .file_transfer_revert_to_normal_toast));
                                busyFlag.set(false);
                            }
                        }
                    }
                    // Reached for every reply that did not lead to a send.
                    busyFlag.set(false);
                }

                @Override
                public void onException(RemoteDevice terminal, Throwable throwable) {
                    MirrorLogger.warn3(LOG_TAG, "sendPrepareAdvancedConnectionMessage onException -> " + throwable);
                    busyFlag.set(false);
                }
            });
        }
    }

    /**
     * Builds a type 0 TouchFileMessage with a fresh random session id. If the local status is 2,
     * it is raised to 6 and broadcast for the length of the send, and both callbacks set it back
     * to 2 only if it is still 6. busyFlag is cleared before sending, so another send can start
     * while this one is in flight.
     */
    public final void sendTouchFileMessage(RemoteDevice terminal, ClipDataMessage message) {
        TouchFileMessage touchFileMessage = new TouchFileMessage();
        touchFileMessage.terminal = terminal;
        touchFileMessage.clipData = message;
        touchFileMessage.type = 0;
        touchFileMessage.sessionId = RandomUtils.nextRandomLong();

        if (ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(KEY_P2P_STATUS, 0) == 2) {
            ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt(KEY_P2P_STATUS, 6);
            DeviceStatusManager.sendP2pStatus();
        }
        busyFlag.set(false);
        MessageManager.SendCallback sendCallback = new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice terminal, Message reply) {
                MirrorLogger.debug3(LOG_TAG, "send finish, relay onReply -> " + reply);
                if (ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(KEY_P2P_STATUS, 0) == 6) {
                    ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt(KEY_P2P_STATUS, 2);
                    DeviceStatusManager.sendP2pStatus();
                }
            }

            @Override
            public void onException(RemoteDevice terminal, Throwable exception) {
                MirrorLogger.warn3(LOG_TAG, "sendTouchFileMessage onException -> " + exception);
                if (ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(KEY_P2P_STATUS, 0) == 6) {
                    ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt(KEY_P2P_STATUS, 2);
                    DeviceStatusManager.sendP2pStatus();
                }
            }
        };
        MirrorLogger.debug3(LOG_TAG, "begin send TouchFileMessage");
        MessageManagerImpl.get().send(touchFileMessage, terminal, sendCallback);
    }

    /**
     * Runs on the main thread because callers reach it through post. It resets the controller to
     * state 0 and, when showToast returns true, schedules a dismiss after 5000 ms.
     */
    public void resetRelayState() {
        Mirror mirror = Mirror.getInstance();
        relayController.initToastView(mirror);
        relayController.setState(0);
        if (relayController.showToast()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    relayController.dismiss();
                }
            }, 5000L);
        }
    }
}
