/*
 * Runs one NFC-triggered connection attempt with a peer identified by a MAC address and reports
 * one result to a ResultCallback. acceptInvitation checks for an existing peer and for Bluetooth
 * and account prerequisites, builds a Base64 out-of-band invitation, hands it to IdmManager and
 * arms a 9-second accept timeout. Later callbacks move state from INVITATION_WAITING, which
 * setTargetMac sets, to INVITATION_CONNECTED, swap the accept timer for a connect timer, and
 * collect Bluetooth and internet bits until both are set. Success, failure and both timeouts end
 * in finishWithSuccess or finishWithError, which cancel both timers and reset the shared state.
 * Static helpers inspect and tear down the groups held by ConnectionManagerImpl.
 */
package com.xiaomi.mirror.connection;

import app.idm.code.ConnectStatus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;

import app.mirror.util.BluetoothController;
import app.mirror.util.DeviceUtils2;

import idm.AccountGroupInfo;
import idm.IdmManager;
import idm.IdmPcGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class NfcConnectManager {

    private static final String LOG_TAG = "NfcConnectManager";

    /**
     * Bit flags OR-ed into nfcConnectedMask; the attempt succeeds only once the mask equals 0x03,
     * meaning both links have reported.
     */
    private static final int NFC_STATE_BLUETOOTH_CONNECTED = 0x01;
    private static final int NFC_STATE_INTERNET_CONNECTED = 0x02;

    /**
     * Attempt states: IDLE means no attempt, WAITING means the invitation is not yet answered, and
     * CONNECTED means it was answered and links are still coming up.
     */
    private static final int IDLE = 0;
    private static final int INVITATION_WAITING = 1;
    private static final int INVITATION_CONNECTED = 2;

    /**
     * The instance is built when this holder class is first loaded, so the first getInstance call
     * creates the manager and its worker thread.
     */
    public abstract static class NfcManagerHolder {
        public static final NfcConnectManager instance = new NfcConnectManager();

        public static NfcConnectManager getInstance() {
            return instance;
        }
    }

    /**
     * Receives exactly one onResult or onStatus per attempt; reset clears it so a late event
     * cannot report twice.
     */
    public ResultCallback callback;
    /**
     * Every connection callback compares its MAC to this value ignoring case and ignores any event
     * for another device.
     */
    public String targetMac;

    public int state = IDLE;
    public int nfcConnectedMask;

    /**
     * Timeouts and posted completions run in order on this single background thread, off the main
     * looper.
     */
    public HandlerThread workThread;
    public Handler workHandler;
    /**
     * Each start call replaces the stored task, so the matching cancel removes only the most
     * recently scheduled timeout.
     */
    public Runnable acceptTimeoutTask;
    public Runnable connectTimeoutTask;
    public long waitBindTime;
    public String idmId;
    public boolean serverMode;

    /**
     * The empty string, set when the accepted client's invitation ends, is treated like null by
     * hasNoAcceptedClient.
     */
    public String acceptedClient;

    public NfcConnectManager() {
        if (workThread == null) {
            workThread = new HandlerThread("NfcManager");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
    }

    public static NfcConnectManager getInstance() {
        return NfcManagerHolder.getInstance();
    }

    public void setIdmService(IdmManager idmService) {
        this.idmService = idmService;
    }

    public void setTargetMac(String targetMac) {
        this.targetMac = targetMac;
        // Storing the target also starts the WAITING phase that onBindIdmSuccess requires before
        // re-accepting.
        state = INVITATION_WAITING;
    }

    public final void startAcceptTimeout() {
        acceptTimeoutTask = () -> {
            MirrorLogger.warn3(LOG_TAG, "accept invitation timeout");
            failWithCode(1000);
        };
        if (workHandler != null) {
            // Fires after 9000 ms unless cancelled by onNfcInvitationSuccess or a finish call,
            // failing the attempt with 1000.
            workHandler.postDelayed(acceptTimeoutTask, 3000 * 3);
        }
    }

    public final void startConnectTimeout() {
        connectTimeoutTask = () -> {
            MirrorLogger.warn3(LOG_TAG, "invitation connect timeout");
            failWithCode(1010);
        };
        if (workHandler != null) {
            // The connect phase gets 10000 ms in server mode and 5500 ms otherwise, then fails
            // with 1010.
            workHandler.postDelayed(connectTimeoutTask, serverMode ? 2000 * 5 : 1100 * 5);
        }
    }

    public final void cancelConnectTimeout() {
        if (workHandler != null && connectTimeoutTask != null) {
            MirrorLogger.debug3(LOG_TAG, "remove connect timeout");
            workHandler.removeCallbacks(connectTimeoutTask);
        }
    }

    public final void cancelAcceptTimeout() {
        if (workHandler != null && acceptTimeoutTask != null) {
            MirrorLogger.debug3(LOG_TAG, "remove invitation timeout");
            workHandler.removeCallbacks(acceptTimeoutTask);
        }
    }

    /**
     * acceptedClient, waitBindTime and idmId are left alone, so client tracking outlives an
     * attempt.
     */
    public final void reset() {
        callback = null;
        state = IDLE;
        targetMac = null;
        serverMode = false;
        nfcConnectedMask = 0;
    }

    /**
     * Both timers are cancelled first so a pending timeout cannot fire a second result after this
     * one.
     */
    public final void finishWithError(ResultCallback cb, int error) {
        cancelAcceptTimeout();
        cancelConnectTimeout();

        if (cb != null) {
            // The same-account connection failure code is reported to the caller as 1005; every
            // other code passes through unchanged.
            if (error == ConnectStatus.CONN_STAT_ERR_SAME_ACCOUNT_CONNECTION_FAILED.getCode()) {
                cb.onStatus(1005);
            } else {
                cb.onStatus(error);
            }
        }
        reset();
    }

    public final void finishWithSuccess(ResultCallback cb) {
        cancelAcceptTimeout();
        cancelConnectTimeout();

        if (cb != null) {
            cb.onResult(null);
        }
        reset();
    }

    public final void failWithCode(int code) {
        MirrorLogger.warn3(LOG_TAG, "failed " + code);
        // On the main thread the callback is captured now and the finish is posted to the worker,
        // so the result goes to the callback current at failure time; on any other thread it
        // finishes immediately on that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ResultCallback cb = callback;
            workHandler.post(() -> {
                MirrorLogger.debug3(LOG_TAG, "post run failed");
                finishWithError(cb, code);
            });
        } else {
            MirrorLogger.debug3(LOG_TAG, "run failed");
            finishWithError(callback, code);
        }
    }

    public final void notifySuccess(boolean sync) {
        // With sync false the finish is always posted; with sync true it runs inline unless the
        // caller is on the main thread.
        if (!sync || Looper.myLooper() == Looper.getMainLooper()) {
            ResultCallback cb = callback;
            workHandler.post(() -> {
                MirrorLogger.debug3(LOG_TAG, "post run success");
                finishWithSuccess(cb);
            });
        } else {
            finishWithSuccess(callback);
        }
    }

    public IdmManager idmService;

    public boolean isBluetoothBusy() {
        // Busy means IdmManager connected within the last 5000 ms; for example, a connection 3000
        // ms ago makes this true.
        return (System.currentTimeMillis() - idmService.getLastConnTime()) < 5000;
    }

    public void waitBindIdm(String id) {
        MirrorLogger.debug3(LOG_TAG, "wait bind IDM");
        // Records when the bind started; onBindIdmSuccess only acts if the bind completes within
        // one second of this.
        waitBindTime = System.currentTimeMillis();
        idmId = id;
    }

    public void onBindIdmSuccess() {
        MirrorLogger.debug3(LOG_TAG, "bind IDM success");
        if (!TextUtils.isEmpty(targetMac)) {
            if (state == INVITATION_WAITING) {
                // Example: waitBindIdm at 1000 ms and success at 1800 ms gives 800 < 1000, so the
                // invitation is re-accepted with the stored id; success at 2200 ms only logs.
                if ((System.currentTimeMillis() - waitBindTime) < DateUtils.SECOND_IN_MILLIS) {
                    idmService.reAcceptInvitation(targetMac, idmId);
                } else {
                    MirrorLogger.error3(LOG_TAG, "timeout after nfc");
                }
            }
        }
        // Clearing the start time makes a repeated success without a new waitBindIdm fall outside
        // the one-second window.
        waitBindTime = 0L;
    }

    public void onNfcInvitationConnected(String mac, int type) {
        MirrorLogger.debug3(LOG_TAG, "nfcInvitationConnected " + state + "," + type + "," + nfcConnectedMask);
        if (mac != null && mac.equalsIgnoreCase(targetMac)) {
            if (state == INVITATION_CONNECTED) {
                // A type sharing any bit with the mask is rejected as a duplicate: with mask 0x01,
                // type 0x01 or 0x03 only logs, while type 0x02 makes the mask 0x03 and triggers
                // success.
                if ((nfcConnectedMask & type) == 0) {
                    nfcConnectedMask |= type;
                    if (nfcConnectedMask == (NFC_STATE_BLUETOOTH_CONNECTED | NFC_STATE_INTERNET_CONNECTED)) {
                        MirrorLogger.debug3(LOG_TAG, "nfcInvitationConnected success");
                        notifySuccess(false);
                    }
                } else {
                    MirrorLogger.warn3(LOG_TAG, "nfcInvitationConnected has called");
                }
            }
        }
    }

    public void onNfcInvitationFail(String mac, int errorCode) {
        if (mac != null && mac.equalsIgnoreCase(targetMac)) {
            MirrorLogger.error3(LOG_TAG, "nfcInvitationFail match");
            failWithCode(errorCode);
        }
    }

    public void onNfcInvitationSuccess(String mac) {
        if (mac != null && mac.equalsIgnoreCase(targetMac)) {
            MirrorLogger.debug3(LOG_TAG, "nfcInvitationSuccess match");
            // Moving to CONNECTED lets onNfcInvitationConnected start counting link bits; the
            // accept timer gives way to the connect timer.
            state = INVITATION_CONNECTED;
            cancelAcceptTimeout();

            startConnectTimeout();
        } else {
            MirrorLogger.error3(LOG_TAG, "nfcInvitationSuccess mac not match");
            // A mismatched MAC drops the target and state without calling the callback or touching
            // the timers.
            targetMac = null;
            state = IDLE;
        }
    }

    public void onClientInvitationEnd(String id, boolean success) {
        MirrorLogger.debug3(LOG_TAG, "onClientInvitationEnd " + id + "," + success);
        // Only the client currently recorded is cleared, so an end event for a different id leaves
        // it in place.
        if (acceptedClient != null && acceptedClient.equals(id)) {
            this.acceptedClient = "";
        }
    }

    public void onClientInvitationAccepted(String id) {
        MirrorLogger.debug3(LOG_TAG, "onClientInvitationAccepted " + id);
        this.acceptedClient = id;
    }

    public final boolean checkPermissions(boolean serverMode) {
        // Fails with 1002 when Bluetooth is neither fully nor half enabled; client mode also needs
        // an account, else 1004.
        if (!BluetoothController.isBluetoothEnabled() && !BluetoothController.isBluetoothHalfEnabled(Mirror.getApp())) {
            failWithCode(1002);
            return false;
        }
        if (!serverMode && !DeviceUtils2.hasXiaomiAccount(Mirror.getApp())) {
            failWithCode(1004);
            return false;
        }
        return true;
    }

    public static byte[] macToBytes(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        // Reads the first six colon-separated groups as hex bytes; extra groups are ignored, and a
        // non-hex group returns null. Fewer than six groups raises ArrayIndexOutOfBoundsException,
        // which is not caught here.
        String[] macAddress = mac.split(":");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            try {
                // The cast keeps the low 8 bits, so "ff" becomes -1 as a signed byte.
                macBytes[i] = (byte) Integer.parseInt(macAddress[i], 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return macBytes;
    }

    public String buildInviteData(String mac, boolean serverMode) {
        byte[] macBytes = macToBytes(mac);
        if (macBytes == null) {
            // An unparsable MAC yields an empty invitation, which acceptInvitation still passes on
            // to IdmManager.
            return "";
        }
        MirrorLogger.debug3(LOG_TAG, "buildInviteData");
        IDMServiceProto.OobConfig.Builder builder = IDMServiceProto.OobConfig.newBuilder();
        // The only OOB config carries the advertising data supplied by IdmManager.
        builder.setType(3).setData(ByteString.copyFrom(idmService.buildAdvData()));
        List<IDMServiceProto.OobConfig> configBuilders = new ArrayList<>();
        configBuilders.add(builder.build());
        IDMServiceProto.OobInfo info = IDMServiceProto.OobInfo.newBuilder().setCommType(4)
                .setMac(ByteString.copyFrom(macBytes))
                .setChannel(1)
                .setVersion(65549)
                .setRoleType(IDMServiceProto.RoleType.MC_ROLE_TYPE_SERVER)
                .setConnLevel(1)
                .setDiscType(4).addAllConfigs(configBuilders).setMode(serverMode ? 3 : 8)
                .setSecurityType(IDMServiceProto.SecurityType.MC_MI_SEC_TRANS).build();
        // Base64.DEFAULT wraps lines and ends the text with a newline.
        return Base64.encodeToString(info.toByteArray(), Base64.DEFAULT);
    }

    public void acceptInvitation(String mac, ResultCallback result, boolean serverMode) {
        // A peer already present in a group counts as success without starting NFC negotiation.
        boolean hasDevice = hasPeerWithMac(mac);
        MirrorLogger.debug3(LOG_TAG, "acceptInvitation " + hasDevice + "," + mac);
        // The callback is stored before any check so that failWithCode and notifySuccess can reach
        // it.
        callback = result;
        if (hasDevice) {
            notifySuccess(true);
            return;
        }
        if (!checkPermissions(serverMode)) {
            return;
        }
        if (idmService != null) {
            String inviteData = buildInviteData(mac, serverMode);
            if (isBluetoothBusy()) {
                MirrorLogger.warn3(LOG_TAG, "acceptInvitation in bluetooth on, retry later.");
                // The retry reruns the whole method after 3 s, repeating the peer and permission
                // checks and rebuilding the invitation.
                workHandler.postDelayed(() -> acceptInvitation(mac, result, serverMode), DateUtils.SECOND_IN_MILLIS * 3);
                return;
            }
            startAcceptTimeout();
            idmService.acceptInvitation(mac, inviteData);
            // serverMode is set only after the request is sent; startConnectTimeout later reads it
            // to pick its delay.
            this.serverMode = serverMode;
        } else {
            failWithCode(1001);
        }
    }

    public boolean exitServerGroups() {
        MirrorLogger.warn3(LOG_TAG, "checkServerAllGroups to exit " + serverMode);
        List<TerminalRegistry> targetGroups = new ArrayList<>();
        for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
            // Server mode collects IDM PC groups and account groups whose device is PC-like;
            // otherwise it collects the same non-PC account groups as exitClientGroups.
            if (serverMode) {
                if (group.getConnection() instanceof IdmPcGroupInfo) {
                    targetGroups.add(group);
                } else if (group.getConnection() instanceof AccountGroupInfo) {
                    Terminal t = ((AccountGroupInfo) group.getConnection()).getDevice();
                    if (t != null && t.isPcLike()) {
                        targetGroups.add(group);
                    }
                }
            } else {
                if (group.getConnection() instanceof AccountGroupInfo) {
                    Terminal t = ((AccountGroupInfo) group.getConnection()).getDevice();
                    if (t != null && !t.isPcLike()) {
                        targetGroups.add(group);
                    }
                }
            }
        }
        // Returns true only if at least one group was found and disconnected.
        return disconnectGroups(targetGroups);
    }

    public boolean exitClientGroups() {
        MirrorLogger.warn3(LOG_TAG, "checkClientGroups to exit");
        List<TerminalRegistry> targetGroups = new ArrayList<>();
        for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
            if (group.getConnection() instanceof AccountGroupInfo) {
                Terminal t = ((AccountGroupInfo) group.getConnection()).getDevice();
                if (t != null && !t.isPcLike()) {
                    targetGroups.add(group);
                }
            }
        }
        return disconnectGroups(targetGroups);
    }

    public boolean hasNoAcceptedClient() {
        return TextUtils.isEmpty(acceptedClient);
    }

    public boolean isAcceptedClient(String id) {
        return TextUtils.equals(acceptedClient, id);
    }

    public boolean isActive() {
        return state != IDLE;
    }

    public boolean isNfcConnectedTo(String mac) {
        return mac != null && mac.equalsIgnoreCase(targetMac) && state == INVITATION_CONNECTED;
    }

    public static boolean isNfcConnected() {
        // Only IDM PC groups of type 1 count; state 1 succeeds at once, and state 2 succeeds only
        // for a recently connected group whose first remote terminal has the secondary flag
        // without the primary flag.
        groups:
        for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
            // Every registry in the list is cast to TerminalGroup, so a different implementation
            // would throw ClassCastException.
            TerminalGroup groupInfo = (TerminalGroup) group;
            MirrorCallbackExt info = groupInfo.getConnection();
            if (info instanceof IdmPcGroupInfo) {
                IdmPcGroupInfo idmPcGroupInfo = (IdmPcGroupInfo) info;
                if (idmPcGroupInfo.getType() != 1) {
                    continue;
                }
                if (groupInfo.getState() == 1) {
                    return true;
                } else if (groupInfo.getState() == 2) {
                    for (RemoteDevice device : group.getTerminals()) {
                        if (device == null || device.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                            continue;
                        }
                        if (groupInfo.isRecentlyConnected() && device.hasSecondaryFlag() && !device.hasPrimaryFlag()) {
                            return true;
                        }
                        // the first remote terminal that does not qualify ends the whole search
                        break groups;
                    }
                }
            }
        }
        return false;
    }

    public static boolean disconnectGroups(List<TerminalRegistry> targetGroups) {
        if (targetGroups != null && !targetGroups.isEmpty()) {
            for (TerminalRegistry group : targetGroups) {
                ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(group);
            }
            // The caller's list is emptied after every group in it has been exited and
            // disconnected.
            targetGroups.clear();
            return true;
        }
        return false;
    }

    public static boolean hasPeerWithMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
            for (RemoteDevice p : group.getTerminals()) {
                if (p != null && !p.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                    // The given MAC is matched, ignoring case, against each remote terminal's
                    // public key; the local terminal and null entries are skipped.
                    String ipAddr = p.getPublicKey();
                    if (mac.equalsIgnoreCase(ipAddr)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
