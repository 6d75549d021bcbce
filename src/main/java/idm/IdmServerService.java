/*
 * Implements the server side of an IDM service. Incoming requests are routed by event id to Action
 * objects, connection-status callbacks drive terminal creation, group joins and disconnects, and
 * subscription callbacks record which clients subscribed to event 2. handleRequest builds a
 * PortMessage, NameMessage or MessageRequestHandler from the request bytes and answers with the
 * action's encodeRequest output. The event-4 handler calls back into receiveMessage, which decodes
 * the payload and posts it to the message manager only for terminals that belong to a group.
 * subscribeStatus is shared state: handleSubscribeEvent sets entries, resetSubscribeStatus removes
 * them on disconnect, and isSubscribed reads them when outgoing data is logged.
 */
package idm;

import app.idm.client.IdmService;
import app.idm.client.ResponseBuilder;
import app.idm.code.ConnectStatus;
import app.idm.code.ErrCode;
import app.idm.code.SubsEventCode;
import app.idm.exception.CodedException;
import app.idm.param.ConnParam;
import app.idm.param.Endpoint;
import app.mirror.util.EncryptUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import settings.LogTags;
import app.task.RecvTask;
import app.wire.ControlProto;
import app.idm.code.AdvertisingStatus;
import business.BaseBusiness;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.IdmPrivateData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.mirror.DeviceNameTracker;

public abstract class IdmServerService extends IdmService {
    private static final String TAG = "IDMServerService";
    /**
     * Keyed by the part of a client id before the first ':' and set to true once that client
     * subscribes to event 2; a missing key counts as not subscribed. It is a plain HashMap with no
     * synchronization of its own.
     */
    public final Map<String, Boolean> subscribeStatus = new HashMap<>();

    /**
     * Reads connParam's private data as Base64 text and parses it into ProtoIDMPrivateData. The
     * terminal name is set to endpointName and then overridden by the payload's PC device name and
     * message port when present. The result pair is (btAccount, btReconnect); absent, empty or
     * unparseable data sets only the name and yields (false, false).
     */
    public static Pair<Boolean, Boolean> applyPrivateData(Terminal terminal, ConnParam connParam, String endpointName) {
        IdmPrivateData.ProtoIDMPrivateData protoPrivateData = null;
        if (connParam.getPrivateData() != null && connParam.getPrivateData().length > 0) {
            try {
                protoPrivateData = IdmPrivateData.ProtoIDMPrivateData.parseFrom(EncryptUtils.base64Decode(new String(connParam.getPrivateData())));
                MirrorLogger.debug3(TAG, "parse private data=" + protoPrivateData.getPcDeviceName() + "," + protoPrivateData.getMsgTcpPort() + "," + protoPrivateData.getBtReconnect());
            } catch (Exception e) {
                MirrorLogger.warn3(TAG, "getPCName " + Arrays.toString(connParam.getPrivateData()));
            }
        }
        boolean btAccount = false;
        boolean btReconnect = false;
        // Setting the name before the payload check keeps endpointName when the payload is missing
        // or carries an empty device name.
        terminal.setDeviceName(endpointName);
        if (protoPrivateData != null) {
            if (!TextUtils.isEmpty(protoPrivateData.getPcDeviceName())) {
                terminal.setDeviceName(protoPrivateData.getPcDeviceName());
            }
            // A port of zero or below is ignored, so the terminal keeps whatever message port it
            // already had.
            if (protoPrivateData.getMsgTcpPort() > 0) {
                terminal.setMsgPort(protoPrivateData.getMsgTcpPort());
            }
            btAccount = protoPrivateData.getBtAccount();
            btReconnect = protoPrivateData.getBtReconnect();
        }
        return new Pair<>(btAccount, btReconnect);
    }

    public static Pair<Boolean, Boolean> applyPrivateDataCompat(Terminal terminal, ConnParam connParam, String endpointName) {
        return applyPrivateData(terminal, connParam, endpointName);
    }

    /**
     * Drops the subscription entry under the terminal's id, so isSubscribed reports false for it
     * afterwards; the level-1 disconnect path calls this.
     */
    public void resetSubscribeStatus(Terminal pad) {
        MirrorLogger.debug3(TAG, "resetSubscribeEventStatus " + pad.getId() + "," + pad.isAndroidPad() + "," + pad.isPcLike());
        subscribeStatus.remove(pad.getId());
    }

    public IdmServerService() {
        super("3", "IDMServerService", "urn:aiot-spec-v3:service:multi-screen-collaboration:00000001:1");
    }

    public abstract void setName(String newName);

    public abstract void setPort(int port);

    @Override
    public final int onSubscribeEventStatus(String clientId, int eventId, boolean enable) {
        if (enable) {
            handleSubscribeEvent(clientId, eventId);
        }
        return enable ? SubsEventCode.SUBS_EVENT_SUBSCRIBE_SUCCESS.getCode() : SubsEventCode.SUBS_EVENT_UNSUBSCRIBE_SUCCESS.getCode();
    }

    @Override
    public IDMServiceProto.IDMResponse handleRequest(IDMServiceProto.IDMRequest request) {
        if (request == null) {
            return null;
        }
        byte[] bytes = request.getRequest().toByteArray();
        Action method = null;
        try {
            switch (request.getEid()) {
                case 1:
                    method = new PortMessage(this, bytes);
                    break;
                case 2:
                    method = new NameMessage(this, bytes);
                    break;
                case 4:
                    method = new MessageRequestHandler(this, bytes, request.getClientId());
                    break;
            }
        } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
            invalidProtocolBufferException.printStackTrace();
        }
        if (method == null) {
            return ResponseBuilder.buildResponseFromStatus(ErrCode.ERR_REQUEST_PARSE, request, null);
        } else {
            // The action does its work inside encodeRequest; for event 4 this hands the message to
            // receiveMessage and returns an empty array, so the success response carries no data.
            byte[] params = method.encodeRequest();
            return ResponseBuilder.buildSuccessResponse(request, params);
        }
    }

    /**
     * Concrete service that forwards advertising results and all connect, disconnect and blocking
     * decisions to the IdmManager it wraps. msgConvert decodes the raw bytes handed to
     * receiveMessage.
     */
    public static class Impl extends IdmServerService {
        public final IdmManager service;
        public final MessageConvert msgConvert;

        public Impl(IdmManager service) {
            this.service = service;
            this.msgConvert = new MessageConvert();
        }

        @Override
        public void setName(String newName) {
            MirrorLogger.debug3(TAG, "setName " + newName);
            RemoteDevice boss = service.getAdvCurrentConnection();
            if (boss != null) {
                boss.setModel(newName);
                DeviceNameTracker.sendDeviceNameChanged(Mirror.getApp(), newName);
            } else {
                MirrorLogger.error3(TAG, "null boss");
            }
        }

        @Override
        public void setPort(int port) {
            MirrorLogger.debug3(TAG, "setPort " + port);
        }

        /**
         * Drops the relay terminal's basic connection and shows a toast, but only when that
         * terminal belongs to a group whose connection is an IdmInfoBase. Otherwise it does
         * nothing. It runs before a to-be-confirmed pad or PC connection is set up.
         */
        public final void disconnectCar() {
            Terminal vehicleTerminal = ConnectionManagerImpl.getInstance().findRelayTerminal();
            if (vehicleTerminal == null) {
                return;
            }
            TerminalRegistry group = ConnectionManagerImpl.getInstance().findGroupOf(vehicleTerminal);
            if (group == null || !(group.getConnection() instanceof IdmInfoBase)) {
                return;
            }
            MirrorLogger.debug3(TAG, "pad or pc mirror grab car connect");
            service.disconnectBasicConnection(vehicleTerminal);
            ToastUtils.showToastSequence("与车机的连接已断开");
        }

        /**
         * True when the endpoint is null, its idhash is empty, or connParam is null. Callers
         * return straight away on true, so the code after them can dereference endpoint and
         * connParam.
         */
        public final boolean isInvalidConnection(Endpoint endpoint, ConnParam connParam) {
            if (endpoint == null || TextUtils.isEmpty(endpoint.getIdhash())) {
                MirrorLogger.error3(TAG, "idhash is null");
                return true;
            }
            if (connParam == null) {
                MirrorLogger.error3(TAG, "connParam == null");
                return true;
            }
            return false;
        }

        /**
         * Returns true when the caller must stop instead of joining an account group. With local
         * pad handoff off, the new terminal's basic link is dropped and true is returned; pad-car
         * terminals skip the scan. Example: one account group holds a different non-PC pad and NFC
         * is connected to bdAddr. The old group is exited, handled ends false, and the caller
         * joins the new terminal.
         */
        public final boolean handleOtherSameAccount(Terminal terminal, String bdAddr) {
            if (!Terminal.local().isPadHandOffEnabled()) {
                MirrorLogger.error3(TAG, "my handoff false");
                service.disconnectBasicOnly(terminal, true);
                return true;
            }
            if (terminal.isPadCar()) {
                return false;
            }
            // The result follows the last matching account group; disconnecting an old one clears it.
            boolean handled = false;
            for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
                if (group.getConnection() instanceof AccountGroupInfo) {
                    Terminal otherTerminal = ((AccountGroupInfo) group.getConnection()).getDevice();
                    if (otherTerminal != null && !otherTerminal.isPcLike() && !otherTerminal.isPadCar()) {
                        if (!TextUtils.equals(otherTerminal.getId(), terminal.getId())) {
                            if (NfcConnectManager.getInstance().isNfcConnectedTo(bdAddr)) {
                                MirrorLogger.debug3(TAG, "The new same account device has been invitation, disconnect old one.");
                                ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(group);
                                handled = false;
                                continue;
                            } else {
                                MirrorLogger.debug3(TAG, "The same account device has been connected, ignore.");
                                // Without an NFC link to bdAddr, the existing same-account device
                                // wins and the new terminal's basic connection is dropped.
                                service.disconnectBasicOnly(terminal, true);
                            }
                        } else {
                            MirrorLogger.debug3(TAG, "The same account and same device has been connected, ignore.");
                        }
                        handled = true;
                    }
                }
            }
            return handled;
        }

        /**
         * Returns true when the new PC-side terminal was refused and disconnected. If local PC
         * handoff is off and the result code is busy, it refuses without NFC to bdAddr. With NFC,
         * it broadcasts an intent to switch PC handoff on and continues. It then refuses if any PC
         * group, or any account group holding a PC-like device, already exists.
         */
        public final boolean checkPcHandoff(Terminal terminal, ConnParam connParam, String bdAddr) {
            int resultCode = connParam.getResultCode();
            ResultCode connResult = new ResultCode(resultCode);
            if (!Terminal.local().isPcHandOffEnabled() && connResult.isBusy()) {
                if (!NfcConnectManager.getInstance().isNfcConnectedTo(bdAddr)) {
                    MirrorLogger.error3(TAG, "my pc handoff false");
                    service.disconnectBasicOnly(terminal, true);
                    return true;
                } else {
                    MirrorLogger.error3(TAG, "my pc handoff false, auto open for nfc");
                    final Intent intent = new Intent("com.xiaomi.mirror.action.UPDATE_HANDOFF").putExtra("hand_off_pc", 1);
                    LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
                }
            }

            for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
                if (group.getConnection() instanceof IdmPcGroupInfo) {
                    MirrorLogger.debug3(TAG, "There is other pc group device has been connected, ignore.");
                    service.disconnectBasicOnly(terminal, true);
                    return true;
                }
                if (group.getConnection() instanceof AccountGroupInfo) {
                    Terminal otherTerminal = ((AccountGroupInfo) group.getConnection()).getDevice();
                    if (otherTerminal != null && otherTerminal.isPcLike()) {
                        MirrorLogger.debug3(TAG, "The same account pc device has been connected, ignore.");
                        service.disconnectBasicOnly(terminal, true);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Wraps data in a Reply payload and dispatches it as a ProtoMessage with event 2 and the
         * given status to the client. It returns a PendingResult around the resulting RecvTask.
         * Client ids matching neither marker, or a CodedException from dispatchEvent, give null.
         */
        public IdmManager.PendingResult notifySendData(int status, byte[] data, String clientId) {
            ControlProto.Reply response = ControlProto.Reply.newBuilder().setPayload(ByteString.copyFrom(data)).build();
            String deviceId = extractDeviceId(clientId);
            // The two marker branches differ only in their log text; isSubscribed is read here
            // only for logging and does not gate the send.
            if (clientId.contains("aca27627")) {
                MirrorLogger.debug3(TAG, " notifySendDataToPAD classType=" + status + ",len=" + response.toByteArray().length + ",clientId=" + clientId
                        + ",subscribedEvent=" + isSubscribed(deviceId));
                Event event = new ProtoMessage(this, 2, response);
                event.setStatus(status);
                try {
                    RecvTask task = dispatchEvent(event, clientId, false);
                    return new IdmManager.PendingResult(task);
                } catch (CodedException e) {
                    MirrorLogger.error2(TAG, "notifySendDataToPAD", e);
                    return null;
                }
            } else if (clientId.contains("Q8PUeNYG")) {
                MirrorLogger.debug3(TAG, " notifySendDataToPC classType=" + status + ",len=" + response.toByteArray().length + ",clientId=" + clientId
                        + ",PCSubscribedEvent=" + isSubscribed(deviceId));
                Event event = new ProtoMessage(this, 2, response);
                event.setStatus(status);
                try {
                    RecvTask task = dispatchEvent(event, clientId, false);
                    return new IdmManager.PendingResult(task);
                } catch (CodedException e) {
                    MirrorLogger.error2(TAG, "notifySendDataToPC", e);
                    return null;
                }
            }
            return null;
        }

        @Override
        public void onAdvertisingResult(AdvertisingStatus code) {
            MirrorLogger.debug3(TAG, "onAdvertisingResult Id[" + getServiceId() + "]," + "status[" + code + "]");
            service.onAdvertisingResult(code);
        }

        @Override
        public boolean onServiceConnectStatus(int statusCode, String clientId, Endpoint endpoint, ConnParam connParam) {
            ConnectStatus status = ConnectStatus.fromCode(statusCode);
            MaskedEndPoint maskedEndPoint = new MaskedEndPoint(endpoint);
            MirrorLogger.debug3(TAG, "onServiceConnectStatus status=" + statusCode + ", code="
                    + (status == null ? "null" : status.getDescription())
                    + ", clientId=" + clientId + ", name=" + (endpoint == null ? "null" : endpoint.getName())
                    + ", connLevel=" + (connParam != null ? connParam.getConnLevel() : "null"));
            MirrorLogger.debug3(TAG, "detail info endpoint=" + maskedEndPoint + ", connParam=" + connParam);
            // bdAddr stays null when there is no endpoint; the NFC manager callbacks below receive
            // it as is.
            String bdAddr = endpoint == null ? null : endpoint.getBdAddr();
            if (status == null) {
                // An unknown status code has no ConnectStatus; it is handled as the default below.
                if (statusCode < 0) {
                    NfcConnectManager.getInstance().onNfcInvitationFail(bdAddr, statusCode);
                    if (connParam != null && (connParam.getConnLevel() == 2 || connParam.getConnLevel() == 0)) {
                        service.setAdvConforming(false);
                    }
                }
                return true;
            }
            // Every branch below returns true, so the caller never sees a refusal from this method.
            switch (status) {
                case CONN_STAT_INVITED:
                    // Only endpoints with this exact mcVersion act on an invitation. They reset
                    // sessions and join a PC group built from connParam, unless the current leader
                    // terminal is an Android pad; other versions do nothing.
                    if (endpoint != null && endpoint.getMcVersion() == 0x00000102) {
                        if (ConnectionManagerImpl.getInstance() != null && ConnectionManagerImpl.getInstance().findLeaderTerminal() != null
                                && ConnectionManagerImpl.getInstance().findLeaderTerminal().isAndroidPad()) {
                            return true;
                        }
                        ConnectionManagerImpl.getInstance().initSessions(false);
                        IdmPcGroupInfo info = IdmPcGroupInfo.ofTarget(connParam);
                        ConnectionHelper.getInstance().joinGroup(info);
                    }
                    break;
                case INVITE_CONNECTION_SUCCESS:
                    // Server groups are exited before the NFC manager is told the invitation to
                    // bdAddr succeeded.
                    NfcConnectManager.getInstance().exitServerGroups();
                    NfcConnectManager.getInstance().onNfcInvitationSuccess(bdAddr);
                    break;
                case CONN_STAT_TO_BE_CONFIRM: {
                    if (isInvalidConnection(endpoint, connParam)) {
                        return true;
                    }
                    int resultCode = connParam.getResultCode();
                    ResultCode connResult = new ResultCode(resultCode);
                    // The combination of connType -1 and deviceType 0 is dropped without any
                    // action.
                    if (connParam.getConnType() == -1 && endpoint.getDeviceType() == 0) {
                        MirrorLogger.error3(TAG, "error conn type and device type, hash conflict?");
                        return true;
                    }
                    int connLevel = connParam.getConnLevel();
                    // Level 1 with a success result is only logged; level 1 with any other result,
                    // and every other level, build the terminal below.
                    if (connLevel == 1 && connResult.isSuccess()) {
                        MirrorLogger.warn3(TAG, "BASIC should not have confirm in old version.");
                    } else {
                        if (connLevel == 2) {
                            ConnectionManagerImpl.getInstance().initSessions(false);
                        }
                        // The order matters: the car link is dropped first, then the terminal is
                        // built, private data sets its name and port, and only then are terminal
                        // and group addresses updated with the false flag.
                        disconnectCar();
                        Terminal terminal = IdmManagerHelper.createTerminalInfo(endpoint, clientId);
                        Pair<Boolean, Boolean> privateData = IdmServerService.applyPrivateDataCompat(terminal, connParam, endpoint.getName());
                        IdmManagerHelper.updateTerminalAddress(terminal, endpoint, connParam, false);
                        IdmManagerHelper.updateGroupAddressByTerminal(terminal, connParam, false);
                        if (connLevel == 1) {
                            // The basic path receives the btReconnect flag from the private data.
                            service.onBasicConnStateToBeConfirmed(terminal, connResult, privateData.second);
                        } else {
                            // Reached for every level other than 1. The adv-conforming flag is
                            // raised, device P2P and WLAN links are dropped via the status
                            // reporter if one exists, and master is true when this side's link
                            // role is responder.
                            service.setAdvConforming(true);
                            BaseBusiness business = Mirror.getApp().getStatusReporter();
                            if (business != null) {
                                business.disconnectDevicesP2pAndWlan();
                            }
                            boolean master = ConnParam.LinkRole.MC_LINK_ROLE_RESPONDER.equals(connParam.getLinkRole());
                            service.sendAdvStateMessage(terminal, master);
                        }
                    }
                    break;
                }
                case CONN_STAT_CONNECTED: {
                    if (isInvalidConnection(endpoint, connParam)) {
                        return true;
                    }
                    // Sessions are reset on every connected event, before the terminal is built,
                    // regardless of level.
                    ConnectionManagerImpl.getInstance().initSessions(false);
                    Terminal terminal = IdmManagerHelper.createTerminalInfo(endpoint, clientId);
                    int connLevel = connParam.getConnLevel();

                    // Pad-car terminals and levels 2 and 0 update addresses with the true flag
                    // here; level-1 non-car terminals skip this step.
                    if (terminal.isPadCar() || connLevel == 2 || connLevel == 0) {
                        IdmManagerHelper.updateTerminalAddress(terminal, endpoint, connParam, true);
                        IdmManagerHelper.updateGroupAddressByTerminal(terminal, connParam, true);
                    }

                    if (connLevel == 1) {
                        NfcConnectManager.getInstance().onNfcInvitationConnected(terminal.getMacAddress(), 2);
                        // A level-1 Android pad passes the same-account check and then joins an
                        // account group.
                        if (terminal.isAndroidPad()) {
                            if (handleOtherSameAccount(terminal, bdAddr)) {
                                return true;
                            }
                            ConnectionHelper.getInstance().joinGroup(AccountGroupInfo.create(terminal));
                        } else if (ConnectionManagerImpl.getInstance().findGroupOf(terminal) == null) {
                            // A non-pad terminal not yet in any group must pass the PC handoff
                            // check. The private data then sets its name and port, and btAccount
                            // chooses an account group over an extended group.
                            if (checkPcHandoff(terminal, connParam, bdAddr)) {
                                return true;
                            }
                            Pair<Boolean, Boolean> privateData = IdmServerService.applyPrivateDataCompat(terminal, connParam, endpoint.getName());
                            if (privateData.first) {
                                ConnectionHelper.getInstance().joinGroup(AccountGroupInfo.create(terminal));
                            } else {
                                ConnectionHelper.getInstance().joinGroup(IdmExtendedGroupInfo.ofTerminal(terminal));
                            }
                        } else {
                            // A non-pad terminal that already has a group gets its idhash blocked;
                            // the level-1 disconnect path removes it again.
                            service.addBlockedClient(endpoint.getIdhash());
                        }
                    } else if (connLevel == 2 || connLevel == 0) {
                        // Once the advanced connection is up, the conforming flag raised at
                        // confirmation is cleared.
                        service.setAdvConforming(false);
                        boolean master = connParam.getLinkRole().equals(ConnParam.LinkRole.MC_LINK_ROLE_RESPONDER);
                        service.sendAdvConnectMessage(terminal, master);
                    }
                    break;
                }
                case CONN_STAT_DISCONNECT:
                case CONN_STAT_ERR_WLAN_CHANNEL_OCCUPIED:
                    if (isInvalidConnection(endpoint, connParam)) {
                        return true;
                    }
                    // At level 1 the NFC failure is reported, the subscription entry is dropped
                    // and the blocked idhash is released. The advanced connection is also dropped,
                    // but only for a grouped Android pad with flag bit 0 and the secondary flag.
                    // For example, flags 3 gives 3 & 1 = 1 and passes the bit test, while flags 2
                    // gives 0 and fails it.
                    if (connParam.getConnLevel() == 1) {
                        NfcConnectManager.getInstance().onNfcInvitationFail(bdAddr, statusCode);
                        Terminal terminal2 = IdmManagerHelper.createTerminalInfo(endpoint, clientId);
                        resetSubscribeStatus(terminal2);
                        TerminalRegistry groupInfo = ConnectionManagerImpl.getInstance().findGroupOf(terminal2);
                        if (groupInfo != null) {
                            if (((terminal2.getFlags() & 1) > 0) && terminal2.isAndroidPad() && terminal2.hasSecondaryFlag()) {
                                service.disconnectAdvConnectionImpl(terminal2, true);
                            }
                        }
                        service.removeBlockedClient(endpoint.getIdhash());
                    } else if (connParam.getConnLevel() == 2 || connParam.getConnLevel() == 0) {
                        service.setAdvConforming(false);
                        // Levels 2 and 0 clear the conforming flag and tear the advanced
                        // connection down by idhash.
                        service.disconnectAdvByIdHash(endpoint.getIdhash());
                    }
                    break;
                default:
                    // Only negative codes are reported as NFC invitation failures; other unlisted
                    // statuses are ignored.
                    if (statusCode < 0) {
                        NfcConnectManager.getInstance().onNfcInvitationFail(bdAddr, statusCode);
                        if (connParam != null && (connParam.getConnLevel() == 2 || connParam.getConnLevel() == 0)) {
                            service.setAdvConforming(false);
                        }
                    }
                    break;
            }
            return true;
        }

        @Override
        public void receiveMessage(byte[] data, String clientId) {
            MirrorLogger.debug3(TAG, "onReceiveMsg len=" + data.length + ",clientId=" + clientId);

            if (TextUtils.isEmpty(clientId)) {
                return;
            }

            final String[] clientIdparam = clientId.split(":");
            if (clientIdparam.length != 2) {
                return;
            }

            final String id = clientIdparam[0];

            Message msg = null;
            try {
                msg = msgConvert.decodeMsg(ByteBuffer.wrap(data));
            } catch (Exception e) {
                MirrorLogger.warn2(TAG, "decode failed", e);
            }
            if (msg == null) {
                return;
            }
            if (!Terminal.hasInstance(id)) {
                MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "terminal is null id=" + id);
                return;
            }
            Terminal terminal = Terminal.forId(id);
            if (ConnectionManagerImpl.getInstance().findGroupOf(terminal) == null) {
                MirrorLogger.warn5(LogTags.LogCategory.MESSAGE, TAG, "message from unauthorized terminal id=" + id);
                return;
            }
            MirrorLogger.debug5(LogTags.LogCategory.MESSAGE, TAG, "server receiving msg from=rmi " + id + " msg=" + msg);
            MessageManagerImpl.get().postMessage(terminal, msg);
        }
    }

    public boolean isSubscribed(String clientId) {
        // The null check also covers a null value stored under the key, which getOrDefault would
        // return as is.
        Boolean subscribe = subscribeStatus.getOrDefault(clientId, false);
        return subscribe != null && subscribe;
    }

    public String extractDeviceId(String clientId) {
        // Returns the text before the first ':'; "dev1:svc" gives "dev1", ":x" gives an empty
        // string, and a string without a colon gives an empty string plus a warning.
        int clientIndex = clientId.indexOf(':');
        if (clientIndex >= 0) {
            return clientId.substring(0, clientIndex);
        }
        MirrorLogger.warn3(TAG, "invalid clientId");
        return "";
    }

    /**
     * Only eid 2 from client ids containing one of the two markers marks the device as subscribed
     * and sends an RMI queue request to the terminal found by device id. Any other eid or client
     * is only logged.
     */
    public final void handleSubscribeEvent(String clientId, int eid) {
        MirrorLogger.debug3(TAG, "onSubscribeEventEnable " + clientId + ",eid=" + eid);
        String deviceId = extractDeviceId(clientId);
        if (eid == 2) {
            if (clientId.contains("aca27627")) {
                subscribeStatus.put(deviceId, true);
                MessageManagerImpl.get().sendRmiQueueReqMessage(ConnectionManagerImpl.getInstance().findTerminalById(deviceId));
            } else if (clientId.contains("Q8PUeNYG")) {
                subscribeStatus.put(deviceId, true);
                MessageManagerImpl.get().sendRmiQueueReqMessage(ConnectionManagerImpl.getInstance().findTerminalById(deviceId));
            }
        }
    }

    /**
     * Impl decodes and posts the message; MessageRequestHandler calls this for event-4 requests.
     */
    public abstract void receiveMessage(byte[] msg, String clientId);
}
