/*
 * Runs this device's side of an IDM service: it answers peer requests, tracks which peers
 * subscribed to data events, pushes data back to them, and turns connection-status callbacks into
 * terminals, groups and IDMManager calls. An incoming request is routed by its aid to a matching
 * Actions class, whose invoke calls an abstract hook (setPort, setName or onReceiveMsg) that
 * Skeleton implements. Received messages are decoded and posted to MessageManagerImpl only for
 * known, grouped terminals. Outgoing data goes through notifySendDataToPC as
 * Events.SendDataToPCEvent, picked by a marker in the client id. mSubscribedEventMap, keyed by the
 * terminal id in front of the client id's first colon, is shared by subscription, disconnect and
 * notify paths.
 */
package com.xiaomi.mirror.connection.idm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.idm.api.proto.IDMServiceProto$IDMRequest;
import com.xiaomi.idm.api.proto.IDMServiceProto$IDMResponse;
import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.GroupInfo;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.IdmPrivateData;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.helper.MirrorDeviceNameTracker;
import com.xiaomi.mirror.utils.EncryptUtils;
import com.xiaomi.mirror.utils.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import d.c.c.j_2;
import d.f.b.a.k0;
import d.f.b.a.n0;
import d.f.b.b.e_2;
import d.f.b.b.f_2;
import d.f.b.b.h_2;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base over k0; Skeleton is the concrete subclass, and the nested Actions and Events
 * classes carry request and event payloads in both directions.
 */
public abstract class IDMServerService extends k0 {
    public static final String TAG = "IDMServerService";

    /**
     * Keyed by terminal id (the part of a client id before its first colon); only
     * onSubscribeEventEnable stores values, always true, and only resetSubscribeEventStatus
     * removes them, so an absent key means not subscribed.
     */
    public final Map<String, Boolean> mSubscribedEventMap = new HashMap<>();

    public IDMServerService() {
        // Passes three fixed values to the k0 constructor, so every instance of this class and its
        // subclasses registers with the same arguments.
        super("3", TAG, "urn:aiot-spec-v3:service:multi-screen-collaboration:00000001:1");
    }

    /**
     * Acts only on EID_SEND_DATA_TO_PC and only for client ids holding one of two markers; any
     * other event id or client id is logged and otherwise ignored.
     */
    private void onSubscribeEventEnable(String clientId, int eid) {
        Logs.d(TAG, "onSubscribeEventEnable " + clientId + ",eid=" + eid);

        if (Events.EID_SEND_DATA_TO_PC == eid) {
            if (clientId.contains("aca27627")) {
                // The subscription is recorded before the rmi queue request goes out, so
                // isSubscribeEvent already reports true while that request is handled; this marker
                // pairs with the Android terminal.
                mSubscribedEventMap.put(getTerminalIdFromClientId(clientId), true);
                // 订阅成功后发rmi队列请求
                MessageManagerImpl.get().sendRmiQueueReqMessage(ConnectionManagerImpl.get().safeGetAndroidTerminal());
            } else if (clientId.contains("Q8PUeNYG")) {
                // Same steps as the branch above, but this marker pairs with the PC terminal from
                // safeGetPCTerminal.
                mSubscribedEventMap.put(getTerminalIdFromClientId(clientId), true);
                // 订阅成功后发rmi队列请求
                MessageManagerImpl.get().sendRmiQueueReqMessage(ConnectionManagerImpl.get().safeGetPCTerminal());
            }
        }
    }

    /**
     * Sets the display name and message port of a terminal from the connect parameters and returns
     * (btAccount, btReconnect). connectParam.i() is base64-decoded and parsed as
     * ProtoIDMPrivateData; the name argument is the fallback. Example: private data with an empty
     * PC name, port 0 and both flags false leaves the display name as name, the port unchanged,
     * and returns (false, false).
     */
    public static Pair<Boolean, Boolean> setPCTerminalName(TerminalImpl terminalImpl,
                                                           d.f.b.b.e_2 connectParam,
                                                           String name) {
        IdmPrivateData.ProtoIDMPrivateData privateData = null;
        // A null or empty i() skips parsing, so privateData stays null and both returned flags
        // stay false.
        if (connectParam.i() != null && connectParam.i().length > 0) {
            try {
                privateData = IdmPrivateData.ProtoIDMPrivateData.parseFrom(EncryptUtils.base64Decode(connectParam.i()));
                Logs.d(TAG, "parse private data="
                        + privateData.getPcDeviceName() + ","
                        + privateData.getMsgTcpPort() + ","
                        + privateData.getBtReconnect());
            } catch (Exception e) {
                // A decode or parse failure is only logged with the raw bytes; privateData stays
                // null, so the outcome is the same as for empty private data.
                Logs.w(TAG, "getPCName " + Arrays.toString(connectParam.i()));
            }
        }
        // The fallback name is set first so it stays in place when the private data has no device
        // name or cannot be parsed.
        terminalImpl.setDisplayName(name);
        boolean btAccount = false;
        boolean btReconnect = false;
        if (privateData != null) {
            if (!TextUtils.isEmpty(privateData.getPcDeviceName())) {
                terminalImpl.setDisplayName(privateData.getPcDeviceName());
            }
            // Only a positive port replaces the terminal's message port; zero or negative keeps
            // whatever was set before.
            if (privateData.getMsgTcpPort() > 0) {
                terminalImpl.setMessagePort(privateData.getMsgTcpPort());
            }
            btAccount = privateData.getBtAccount();
            btReconnect = privateData.getBtReconnect();
        }
        // Callers read different halves: CONN_STAT_CONNECTED uses first to choose the group type,
        // CONN_STAT_TO_BE_CONFIRM passes second to the basic-confirm callback.
        return new Pair<>(btAccount, btReconnect);
    }

    /**
     * Returns the text before the first colon, for example "ab12:7" gives "ab12" and "x:y:z" gives
     * "x"; without a colon it logs and returns "", which then matches no subscribed terminal.
     */
    public String getTerminalIdFromClientId(String clientId) {
        int index = clientId.indexOf(':');
        String terminalId;
        if (index >= 0) {
            terminalId = clientId.substring(0, index);
        } else {
            Logs.w(TAG, "invalid clientId");
            terminalId = "";
        }
        return terminalId;
    }

    public boolean isSubscribeEvent(String terminalId) {
        // getOrDefault turns a missing key into false, and the null check guards unboxing, so only
        // an explicitly stored true gives true.
        Boolean status = mSubscribedEventMap.getOrDefault(terminalId, false);
        return status != null && status;
    }

    /**
     * Reports success for both subscribe and unsubscribe; unsubscribing leaves mSubscribedEventMap
     * as it is, so a peer stays marked subscribed until resetSubscribeEventStatus removes it.
     */
    @Override
    public final int onSubscribeEventStatus(String clientId, int eid, boolean isSubscribe) {
        if (isSubscribe) {
            onSubscribeEventEnable(clientId, eid);
        }
        int status = isSubscribe ? d.f.b.d.a_2.j_2.SUBS_EVENT_SUBSCRIBE_SUCCESS.e()
                : d.f.b.d.a_2.j_2.SUBS_EVENT_UNSUBSCRIBE_SUCCESS.e();
        return status;
    }

    /**
     * 根据aid分发请求到对应的action处理
     */
    @Override
    public IDMServiceProto$IDMResponse request(IDMServiceProto$IDMRequest request) {
        // A null request gets a null response rather than an error response.
        if (request == null) {
            return null;
        }
        // The payload is read before the aid is checked, so every action constructor receives the
        // raw request bytes to parse itself.
        byte[] payload = request.getRequest().i();
        a_2<?> action = null;
        try {
            int aid = request.getAid();
            if (aid == Actions.AID_SET_PORT) {
                action = new Actions.SetPortAction(this, payload);
            } else if (aid == Actions.AID_SET_NAME) {
                action = new Actions.SetNameAction(this, payload);
            } else if (aid == Actions.AID_AUTO_CONNECT) {
                // AID_AUTO_CONNECT, like any aid not listed here, leaves action null and so yields
                // the ERR_REQUEST_PARSE response below.
                action = null;
            } else if (aid == Actions.AID_PC_SEND_DATA_TO_PHONE) {
                action = new Actions.PCSendDataToPhoneAction(this, payload, request.getClientId());
            }
        } catch (d.c.c.k0 e) {
            e.printStackTrace();
        }
        if (action == null) {
            return n0.a(d.f.b.d.a_2.h_2.ERR_REQUEST_PARSE, request, null);
        }
        // The success response wraps whatever invoke returns; every invoke in Actions returns an
        // empty array.
        return n0.a(request, action.invoke());
    }

    /**
     * Forgets the terminal's subscription so later notifySendDataToPC logs show it as unsubscribed
     * until the peer subscribes again; called when a basic connection drops.
     */
    public void resetSubscribeEventStatus(TerminalImpl terminalImpl) {
        Logs.d(TAG, "resetSubscribeEventStatus " + terminalImpl.getId()
                + "," + terminalImpl.isPad() + "," + terminalImpl.isPC());
        mSubscribedEventMap.remove(terminalImpl.getId());
    }

    /**
     * setPort, setName and onReceiveMsg are the targets of the matching actions' invoke methods;
     * Skeleton supplies all four bodies.
     */
    public abstract void autoConnect(String mac, String pid);

    public abstract void setPort(int port);

    public abstract void setName(String name);

    public abstract void onReceiveMsg(byte[] mag, String clientId);

    /**
     * The aid constants are the values request compares against getAid() to pick an action class.
     */
    public static class Actions {
        public static final int AID_SET_PORT = 1;
        public static final int AID_SET_NAME = 2;
        public static final int AID_AUTO_CONNECT = 3;
        public static final int AID_PC_SEND_DATA_TO_PHONE = 4;

        /**
         * Parses the payload in the constructor, so malformed bytes throw there and request
         * answers with a parse error before invoke is reached.
         */
        public static class SetPortAction extends a_2<d.f.b.h.a_2.l> {
            public d.f.b.h.a_2.l setPortParam;

            public SetPortAction(IDMServerService service, byte[] payload) throws d.c.c.k0 {
                super(AID_SET_PORT, service);
                this.setPortParam = d.f.b.h.a_2.l.parseFrom(payload);
            }

            @Override
            public d.f.b.h.a_2.l parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] invoke() {
                // The port reaches setPort only when the stored service is an IDMServerService;
                // either way the reply body is an empty array.
                if (!(service instanceof IDMServerService)) {
                    return new byte[0];
                }
                IDMServerService proxy = (IDMServerService) service;
                proxy.setPort(setPortParam.getPort());
                return new byte[0];
            }

            @Override
            public byte[] toBytes() {
                return new byte[0];
            }
        }

        /**
         * Parses a name parameter in the constructor; invoke forwards its getName() value to
         * setName.
         */
        public static class SetNameAction extends a_2<d.f.b.h.a_2.j_2> {
            public d.f.b.h.a_2.j_2 setNameParam;

            public SetNameAction(IDMServerService service, byte[] payload) throws d.c.c.k0 {
                super(AID_SET_NAME, service);
                this.setNameParam = d.f.b.h.a_2.j_2.parseFrom(payload);
            }

            @Override
            public d.f.b.h.a_2.j_2 parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] invoke() {
                // Same guard as SetPortAction: a non-IDMServerService service makes invoke a no-op
                // returning an empty array.
                if (!(service instanceof IDMServerService)) {
                    return new byte[0];
                }
                IDMServerService proxy = (IDMServerService) service;
                proxy.setName(setNameParam.getName());
                return new byte[0];
            }

            @Override
            public byte[] toBytes() {
                return new byte[0];
            }
        }

        /**
         * Parses its parameter but invoke returns an empty array without using it.
         */
        public static class AutoConnectAction extends a_2<d.f.b.h.a_2.b> {
            public d.f.b.h.a_2.b mAutoConnectParam;

            public AutoConnectAction(IDMServerService service, byte[] payload) throws d.c.c.k0 {
                super(AID_AUTO_CONNECT, service);
                this.mAutoConnectParam = d.f.b.h.a_2.b.parseFrom(payload);
            }

            @Override
            public d.f.b.h.a_2.b parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] invoke() {
                return new byte[0];
            }

            @Override
            public byte[] toBytes() {
                return new byte[0];
            }
        }

        /**
         * Keeps the caller's client id alongside the parsed payload because onReceiveMsg derives
         * the sender's terminal id from it.
         */
        public static class PCSendDataToPhoneAction extends a_2<d.f.b.h.a_2.d_2> {
            public d.f.b.h.a_2.d_2 mPCSendDataToPhoneParam;
            public String mClientId;

            public PCSendDataToPhoneAction(IDMServerService service, byte[] payload, String clientId) throws d.c.c.k0 {
                super(AID_PC_SEND_DATA_TO_PHONE, service);
                this.mPCSendDataToPhoneParam = d.f.b.h.a_2.d_2.parseFrom(payload);
                mClientId = clientId;
            }

            @Override
            public d.f.b.h.a_2.d_2 parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] invoke() {
                if (!(service instanceof IDMServerService)) {
                    return new byte[0];
                }
                IDMServerService proxy = (IDMServerService) service;
                // Passes the raw bytes from getMsg().i() unchanged; decoding happens later in
                // Skeleton.onReceiveMsg.
                proxy.onReceiveMsg(mPCSendDataToPhoneParam.getMsg().i(), mClientId);
                return new byte[0];
            }

            @Override
            public byte[] toBytes() {
                return new byte[0];
            }
        }
    }


    /**
     * EID_SEND_DATA_TO_PC is the only event id that onSubscribeEventEnable records.
     */
    public static class Events {
        public static final int EID_AUTO_CONNECT_RET = 1;
        public static final int EID_SEND_DATA_TO_PC = 2;


        /**
         * Carries a prebuilt f_2 message; built by notifyAutoConnectRet.
         */
        public static class AutoConnectRetEvent extends b<Void> {
            public d.f.b.h.a_2.f_2 event;

            public AutoConnectRetEvent(k0 service, int eid, d.f.b.h.a_2.f_2 event) {
                super(service, eid);
                this.event = event;
            }

            @Override
            public byte[] toBytes() {
                // A null event gives null bytes rather than an empty array.
                return event == null ? null : event.toByteArray();
            }

            @Override
            public Void parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] onEvent(byte[] payload) {
                // Both event classes answer any incoming event payload with an empty array and
                // ignore its contents.
                return new byte[0];
            }
        }

        /**
         * Carries a prebuilt h_2 message wrapping outgoing bytes; built by notifySendDataToPC with
         * a class type set afterwards.
         */
        public static class SendDataToPCEvent extends b<Void> {
            public d.f.b.h.a_2.h_2 event;

            public SendDataToPCEvent(k0 service, int eid, d.f.b.h.a_2.h_2 event) {
                super(service, eid);
                this.event = event;
            }

            @Override
            public byte[] toBytes() {
                return event == null ? null : event.toByteArray();
            }

            @Override
            public Void parseResponse(byte[] payload) {
                return null;
            }

            @Override
            public byte[] onEvent(byte[] payload) {
                return new byte[0];
            }
        }
    }

    /**
     * Concrete service bound to one IDMManager, which receives the connection decisions made
     * below.
     */
    public static class Skeleton extends IDMServerService {
        /**
         * Fallback peer address that updateAddress applies only when setDefault is true and no
         * address was set.
         */
        public static final String DEFAULT_BOSS_IP = "192.168.137.1";

        public final IDMManager mIDMManager;

        /**
         * One converter per instance, used by onReceiveMsg to decode every incoming message
         * buffer.
         */
        public final MessageConvert mMessageConvert;

        public Skeleton(IDMManager manager) {
            super();
            this.mIDMManager = manager;
            mMessageConvert = new MessageConvert();
        }

        @Override
        public void autoConnect(String mac, String pid) {
            Logs.d(TAG, "autoConnect " + mac + "," + pid);
        }

        @Override
        public void setPort(int port) {
            Logs.d(TAG, "setPort " + port);
        }

        /**
         * Renames the terminal currently making an advanced connection and broadcasts the new
         * name; with no such terminal the name is dropped after an error log.
         */
        @Override
        public void setName(String name) {
            Log.d(TAG, "setName " + name);
            Terminal maybeBoss = mIDMManager.getAdvConnectingTerminal();
            if (maybeBoss != null) {
                maybeBoss.setDisplayName(name);
                MirrorDeviceNameTracker.sendDeviceNameChangeBroadcast(Mirror.getInstance(), name);
            } else {
                Logs.e(TAG, "null boss");
            }
        }

        /**
         * Builds an f_2 with the state, an empty string and the error code, then sends it with a
         * null client id; a send failure is logged and not rethrown.
         */
        public void notifyAutoConnectRet(int state, int errorCode) {
            d.f.b.h.a_2.f_2.b eventBuilder = d.f.b.h.a_2.f_2.newBuilder();
            eventBuilder.b(state);
            eventBuilder.a("");
            eventBuilder.a(errorCode);
            d.f.b.h.a_2.f_2 event = eventBuilder.build();
            Events.AutoConnectRetEvent autoConnectRet = new Events.AutoConnectRetEvent(this, Events.EID_AUTO_CONNECT_RET, event);
            try {
                notifyEvent(autoConnectRet, null, false);
            } catch (d.f.b.e.a_2 e) {
                Logs.e(TAG, "notifyAutoConnectRet", e);
            }
        }

        /**
         * Wraps msg in an h_2 and sends it to the given client id. The route is chosen by a marker
         * in the client id; a client id with neither marker sends nothing. The subscription state
         * is only logged and does not block sending.
         */
        public void notifySendDataToPC(int classType, byte[] msg, String clientId) {
            d.f.b.h.a_2.h_2.b builder = d.f.b.h.a_2.h_2.newBuilder();
            builder.a(j_2.a(msg));
            d.f.b.h.a_2.h_2 sendDataToPCParam = builder.build();
            String terminalId = getTerminalIdFromClientId(clientId);
            if (clientId.contains("aca27627")) {
                // toByteArray here serves only to log the encoded length; the event holds the
                // built message itself.
                Logs.d(TAG, " notifySendDataToPAD classType=" + classType + ",len=" + sendDataToPCParam.toByteArray().length
                        + ",clientId=" + clientId + ",subscribedEvent=" + isSubscribeEvent(terminalId));
                Events.SendDataToPCEvent event = new Events.SendDataToPCEvent(this, Events.EID_SEND_DATA_TO_PC, sendDataToPCParam);
                // The class type is set after construction, before notifyEvent, so it travels with
                // this event.
                event.setClassType(classType);
                try {
                    notifyEvent(event, clientId, false);
                } catch (d.f.b.e.a_2 e) {
                    Logs.e(TAG, "notifySendDataToPAD", e);
                }
            } else if (clientId.contains("Q8PUeNYG")) {
                Logs.d(TAG, " notifySendDataToPC classType=" + classType + ",len=" + sendDataToPCParam.toByteArray().length
                        + ",clientId=" + clientId + ",PCSubscribedEvent=" + isSubscribeEvent(terminalId));
                Events.SendDataToPCEvent eventPC = new Events.SendDataToPCEvent(this, Events.EID_SEND_DATA_TO_PC, sendDataToPCParam);
                eventPC.setClassType(classType);
                try {
                    notifyEvent(eventPC, clientId, false);
                } catch (d.f.b.e.a_2 e) {
                    Logs.e(TAG, "notifySendDataToPC", e);
                }
            }
        }

        /**
         * Only START_ADVERTISING_SUCCESS triggers updates; every other status is just logged.
         */
        @Override
        public void onAdvertisingResult(d.f.b.d.a_2.b status) {
            Logs.d(TAG, "onAdvertisingResult Id["
                    + getServiceId() + "],status["
                    + status + "]");
            if (status == d.f.b.d.a_2.b.START_ADVERTISING_SUCCESS) {
                // On success, updates the advertising mode via the manager and reports the bind to
                // NfcConnectManager.
                mIDMManager.updateAdvModeScreenOff(true);
                NfcConnectManager.getInstance().bindIDMSuccess();
            }
        }

        /**
         * 处理消息
         */
        @Override
        public void onReceiveMsg(byte[] msg, String clientId) {
            // msg.length is read before any check, so msg must be non-null.
            Logs.d(TAG, "onReceiveMsg len=" + msg.length + ",clientId=" + clientId);
            if (TextUtils.isEmpty(clientId)) {
                return;
            }

            // Requires exactly one colon, for example "ab12:7" gives terminal id "ab12"; "ab12" or
            // "a:b:c" is dropped with no log.
            String[] parts = clientId.split(":");
            if (parts.length != 2) {
                return;
            }

            String terminalId = parts[0];

            Message message = null;

            try {
                // A decode failure is logged and leaves message null, so the rest of the method is
                // skipped.
                message = mMessageConvert.decodeMsg(ByteBuffer.wrap(msg));
            } catch (MessageConvert.DecodeException e) {
                Logs.w(TAG, "decode failed", e);
            }

            if (message != null) {
                // hasInstance is checked before getInstance so a message from an unknown id is
                // dropped and logged rather than passed on.
                if (!TerminalImpl.hasInstance(terminalId)) {
                    Logs.w(DebugConfig.Type.MESSAGE, TAG, "terminal is null id=" + terminalId);
                    return;
                }

                TerminalImpl terminal = TerminalImpl.getInstance(terminalId);

                // Only terminals that belong to a current group may deliver messages; others are
                // logged as unauthorized and dropped.
                if (ConnectionManagerImpl.get().getGroupByTerminal(terminal) == null) {
                    Logs.w(DebugConfig.Type.MESSAGE, TAG, "message from unauthorized terminal id=" + terminalId);
                    return;
                }
                Logs.d(DebugConfig.Type.MESSAGE, TAG, "server receiving msg from=rmi " + terminalId + " msg=" + message);
                // Hands the decoded message to the message manager, attributed to the sending
                // terminal.
                MessageManagerImpl.get().postMessage(terminal, message);
            }
        }

        /**
         * Returns true on every path. friend and connectParam may be null, so branches that need
         * them call invalidParams first.
         */
        @Override
        public boolean onServiceConnectStatus(int state, String clientId, f_2 friend, e_2 connectParam) {
            // 参数可能为空，使用前需判空
            d.f.b.d.a_2.c_2 stateCode = d.f.b.d.a_2.c_2.a(state);
            Logs.d(TAG, "onServiceConnectStatus status=" + state
                    + ", code=" + (stateCode == null ? "null" : stateCode.f())
                    + ", clientId=" + clientId
                    + ", name=" + (friend == null ? "null" : friend.e())
                    + ", connLevel=" + (connectParam == null ? "null" : connectParam.c()));

            Logs.d(TAG, "detail info endpoint=" + friend + ", connParam=" + connectParam);

            // btMac is null when friend is null; the NfcConnectManager calls below accept it
            // either way.
            String btMac = friend == null ? null : friend.a();
            if (stateCode == null) {
                // An unmapped negative state is still reported as an invitation failure; an
                // unmapped non-negative state is ignored.
                if (state < 0) {
                    NfcConnectManager.getInstance().nfcInvitationFail(btMac, state);
                }
                return true;
            }
            switch (stateCode) {
                case CONN_STAT_INVITED:
                    // Acts only for peers whose d() equals 0x102, and refuses them while a pad
                    // holds the advanced connection.
                    if (null != friend && 0x102 == friend.d()) {
                        // 手机邀请PC类型为 258
                        if (ConnectionManagerImpl.get() != null
                                && ConnectionManagerImpl.get().getAdvancedTerminal() != null
                                && ConnectionManagerImpl.get().getAdvancedTerminal().isPad()) {
                            // 如果pad已高速连接就不接受PC端的链接
                            return true;
                        }
                        // The reception port is set up before the group is built and joined.
                        ConnectionManagerImpl.get().initReceptionPortForMyTerminal();
                        IDMPCGroupInfo idmpcGroupInfo = IDMPCGroupInfo.makeGroupInfoBySecondary(connectParam);
                        Mirror.getService().joinGroup(idmpcGroupInfo);
                    }
                    break;
                case INVITE_CONNECTION_SUCCESS:
                    // Server groups are checked before the invitation is marked successful.
                    NfcConnectManager.getInstance().checkServerGroups();
                    NfcConnectManager.getInstance().nfcInvitationSuccess(btMac);
                    break;
                case CONN_STAT_TO_BE_CONFIRM: {
                    // Missing peer info or connect parameters end this case early, still returning
                    // true.
                    if (invalidParams(friend, connectParam)) return true;
                    int connType = connectParam.a();
                    IDMManager.BasicAccountType accountType = new IDMManager.BasicAccountType(connType);
                    // 空连接不支持连接确认
                    if (connectParam.d() == -1 && friend.b() == 0) {
                        Logs.e(TAG, "error conn type and device type, hash conflict?");
                        return true;
                    }

                    int connLevel = connectParam.c();
                    // Level 1 with an old-version account type breaks out before any terminal is
                    // created, so no confirmation is requested; level 2 first sets up the
                    // reception port.
                    if (connLevel == 1 && accountType.isOldVersion()) {
                        // 旧版本基础连接不需确认
                        Logs.w(TAG, "BASIC should not have confirm in old version.");
                        break;
                    } else if (connLevel == 2) {
                        ConnectionManagerImpl.get().initReceptionPortForMyTerminal();
                    }
                    // Terminal setup runs in order: identity and platform, then name and port from
                    // private data, then address without the default-IP fallback.
                    TerminalImpl terminalImpl = initTerminal(friend, clientId);

                    Pair<Boolean, Boolean> accountDev = setPCTerminalName(terminalImpl, connectParam, friend.e());

                    updateAddress(terminalImpl, connectParam, false, false);

                    // Level 1 goes to the basic-confirm callback with btReconnect; any other level
                    // goes to the general one, flagged as responder when h() equals
                    // MC_LINK_ROLE_RESPONDER.
                    if (connLevel == 1) {
                        mIDMManager.onBasicConnStateToBeConfirmed(terminalImpl, accountType, accountDev.second);
                    } else {
                        // 根据link role 决定是否为响应方
                        mIDMManager.onConnStateToBeConfirmed(terminalImpl,
                                e_2.a_2.MC_LINK_ROLE_RESPONDER.equals(connectParam.h()));
                    }
                }
                break;
                case CONN_STAT_CONNECTED: {
                    // The reception port is set up for every valid connected event, before the
                    // level is checked.
                    if (invalidParams(friend, connectParam)) return true;
                    ConnectionManagerImpl.get().initReceptionPortForMyTerminal();

                    TerminalImpl terminalImpl = initTerminal(friend, clientId);
                    // Level 1: a pad joins an account group unless needRejectNewConnect refuses
                    // it; other platforms take the PC path.
                    if (connectParam.c() == 1) {
                        NfcConnectManager.getInstance().nfcInvitationConnected(terminalImpl.getBtMac(), 2);
                        if (terminalImpl.isPad()) {
                            if (needRejectNewConnect(terminalImpl, btMac)) return true;

                            Mirror.getService().joinGroup(
                                    IDMAccountGroupInfo.makeGroupInfo(terminalImpl));
                        } else {
                            // A PC with no group is a new connection and is checked and grouped; a
                            // PC already in a group is a quick reconnect handed to the manager by
                            // friend.c().
                            if (null == ConnectionManagerImpl.get().getGroupByTerminal(terminalImpl)) {
                                if (needRejectNewPCConnect(terminalImpl, connectParam, btMac)) return true;

                                Pair<Boolean, Boolean> accountResult = setPCTerminalName(terminalImpl, connectParam, friend.e());
                                // btAccount from the private data selects the group type: true
                                // joins an account group, false a V2 PC group.
                                boolean isPCAccountDev = accountResult.first;

                                // 帐号不相同就走V2PCGroup
                                if (isPCAccountDev) {
                                    Mirror.getService().joinGroup(
                                            IDMAccountGroupInfo.makeGroupInfo(terminalImpl));
                                } else {
                                    Mirror.getService().joinGroup(
                                            IDMPCV2GroupInfo.makeGroupInfoByBasicConn(terminalImpl));
                                }
                            } else {
                                // PC快速重连分支
                                mIDMManager.onV2PCBasicConnStateConnected(friend.c());
                            }
                        }
                    } else if (connectParam.c() == 2 ||
                            connectParam.c() == 0) {
                        updateAddress(terminalImpl, connectParam, true, true);
                        mIDMManager.onV2AdvancedConnStateConnected(terminalImpl,
                                connectParam.h().equals(e_2.a_2.MC_LINK_ROLE_RESPONDER));
                    }
                }
                break;
                // A WLAN-channel-occupied error takes the same path as a disconnect.
                case CONN_STAT_ERR_WLAN_CHANNEL_OCCUPIED:
                case CONN_STAT_DISCONNECT: {
                    if (invalidParams(friend, connectParam)) return true;
                    // Level 1 fails any pending invitation, clears the subscription, and tells the
                    // manager by friend.c(); levels 2 and 0 only report an advanced disconnect.
                    if (connectParam.c() == 1) {
                        NfcConnectManager.getInstance().nfcInvitationFail(btMac, state);
                        TerminalImpl terminalImpl = initTerminal(friend, clientId);
                        resetSubscribeEventStatus(terminalImpl);
                        // 基础连接断开时还要主动断开高速连接
                        if (null != ConnectionManagerImpl.get().getGroupByTerminal(terminalImpl)) {
                            // The advanced link is torn down only when the terminal is grouped,
                            // bit 0 of its connect type is set, and it is a pad with an advanced
                            // connection.
                            if ((terminalImpl.getConnectType() & 1) > 0) {
                                if (terminalImpl.isPad() && terminalImpl.isAdvConnected()) {
                                    mIDMManager.disconnectAdvConnection(terminalImpl, true);
                                }
                            }
                        }

                        // Runs for every level-1 disconnect, whether or not the terminal was in a
                        // group.
                        mIDMManager.onV2ConStatBasicDisconnect(friend.c());
                    } else if (connectParam.c() == 2 ||
                            connectParam.c() == 0) {
                        mIDMManager.onV2ConStatAdvancedDisconnect(friend.c());
                    }
                }
                break;
                default:
                    // Unhandled mapped states that are negative are reported as invitation
                    // failures.
                    if (state < 0) {
                        NfcConnectManager.getInstance().nfcInvitationFail(btMac, state);
                    }
                    break;
            }
            return true;
        }

        /**
         * Returns true when the new pad must not join. With pad handoff off it disconnects and
         * rejects. Otherwise it walks account groups whose pending terminal is a non-PC device.
         * Example: groups [same id, other id while inviting] set reject to true, then back to
         * false after leaving the second group, so the pad joins.
         */
        private boolean needRejectNewConnect(TerminalImpl terminalImpl, String mac) {
            if (!TerminalImpl.getMySelf().isPadHandOffEnabled()) {
                Logs.e(TAG, "my handoff false");
                // 无效连接，直接断开。
                mIDMManager.disconnectBasicConnectionOnly(terminalImpl, true);

                return true;
            }

            // 结果取决于最后一个匹配的同帐号组
            boolean reject = false;
            for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
                if (group.getGroupInfo() instanceof IDMAccountGroupInfo) {
                    IDMAccountGroupInfo groupInfo = (IDMAccountGroupInfo) group.getGroupInfo();
                    TerminalImpl oldPendingTerminal = groupInfo.getPendingTerminal();
                    if (null == oldPendingTerminal || oldPendingTerminal.isPC()) {
                        continue;
                    }

                    // A match on the same terminal id sets reject without disconnecting the new
                    // link.
                    if (TextUtils.equals(oldPendingTerminal.getId(), terminalImpl.getId())) {
                        Logs.d(TAG, "The same account and same device has been connected, ignore.");
                    } else {
                        if (NfcConnectManager.getInstance().isInvitationState(mac)) {
                            Logs.d(TAG, "The new same account device has been invitation, disconnect old one.");

                            // 解散旧同帐号组，让新的组接手
                            ConnectionManagerImpl.get().exit(group);
                            reject = false;
                            continue;
                        } else {
                            Logs.d(TAG, "The same account device has been connected, ignore.");
                            // 无效连接，直接断开。
                            mIDMManager.disconnectBasicConnectionOnly(terminalImpl, true);
                        }
                    }
                    reject = true;
                } else {
                    continue;
                }
            }

            return reject;
        }

        /**
         * Returns true and disconnects the new PC on the first conflict. A disabled PC handoff
         * blocks only same-account links, unless an NFC invitation is in progress, which turns
         * handoff on, broadcasts UPDATE_HANDOFF and continues to the group checks.
         */
        private boolean needRejectNewPCConnect(TerminalImpl terminalImpl, d.f.b.b.e_2 connectParam, String mac) {
            int connType = connectParam.a();
            IDMManager.BasicAccountType newConnType = new IDMManager.BasicAccountType(connType);
            if (!TerminalImpl.getMySelf().isPcHandOffEnabled()
                    && newConnType.isSameAccount()) {
                if (NfcConnectManager.getInstance().isInvitationState(mac)) {
                    Logs.e(TAG, "my pc handoff false, auto open for nfc");
                    // 自动打开PC handoff
                    SharedPreferencesUtils.setPcHandOffEnabled(Mirror.getInstance(), true);
                    LocalBroadcastManager.getInstance(Mirror.getInstance()).sendBroadcast(
                            new Intent("com.xiaomi.mirror.action.UPDATE_HANDOFF")
                                    .putExtra("hand_off_pc", 1));
                } else {
                    Logs.e(TAG, "my pc handoff false");
                    // 无效连接，直接断开。
                    mIDMManager.disconnectBasicConnectionOnly(terminalImpl, true);

                    return true;
                }
            }

            // Any existing PC group, or any account group whose pending terminal is a PC, rejects
            // the new PC; unlike the pad check, the first match decides.
            for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
                if (group.getGroupInfo() instanceof IDMPCGroupInfo) {
                    Logs.d(TAG, "There is other pc group device has been connected, ignore.");
                    // 无效连接，直接断开。
                    mIDMManager.disconnectBasicConnectionOnly(terminalImpl, true);
                    return true;
                } else if (group.getGroupInfo() instanceof IDMAccountGroupInfo) {
                    IDMAccountGroupInfo groupInfo = (IDMAccountGroupInfo) group.getGroupInfo();
                    TerminalImpl oldPendingTerminal = groupInfo.getPendingTerminal();
                    if (null == oldPendingTerminal || !oldPendingTerminal.isPC()) {
                        continue;
                    }

                    Logs.d(TAG, "The same account pc device has been connected, ignore.");
                    // 无效连接，直接断开。
                    mIDMManager.disconnectBasicConnectionOnly(terminalImpl, true);
                    return true;
                } else {
                    continue;
                }
            }

            return false;
        }

        /**
         * True when peer info is null, its c() id is empty, or connectParam is null; callers then
         * return true without acting.
         */
        private boolean invalidParams(f_2 friendInfo, e_2 connectParam) {
            if (friendInfo == null || TextUtils.isEmpty(friendInfo.c())) {
                Logs.e(TAG, "idhash is null");
                return true;
            }
            if (connectParam == null) {
                Logs.e(TAG, "connParam == null");
                return true;
            }
            return false;
        }

        /**
         * 除了对端地址，
         * 还需要设置我自己侧的收发地址。
         */
        private void updateAddress(TerminalImpl terminalImpl,
                                   e_2 connectParam,
                                   boolean isPC,
                                   boolean setDefault) {
            // Only an h_2 parameter carries addresses: c() is the peer IP and b() this device's
            // IP. An empty peer IP returns at once and also skips the default-IP fallback.
            if (connectParam.b() instanceof h_2) {
                h_2 wifiParam = (h_2) connectParam.b();
                String targetIp = wifiParam.c();
                if (TextUtils.isEmpty(targetIp)) {
                    return;
                }
                InetAddress address = null;
                try {
                    address = NetworkUtils.getNetworkByName(targetIp);
                    terminalImpl.setAddress(address);
                    // The group is looked up after the peer address is set; account groups always
                    // get this device's address, PC group types only when isPC is true.
                    Group group = ConnectionManagerImpl.get().getGroupByTerminal(terminalImpl);
                    // 不在组中无需更新
                    if (null != group) {
                        GroupInfo groupInfo = group.getGroupInfo();
                        if (groupInfo instanceof IDMAccountGroupInfo) {
                            InetAddress mine = NetworkUtils.getNetworkByName(wifiParam.b());
                            ((IDMAccountGroupInfo) group.getGroupInfo()).setMyInetAddress(mine);
                        } else if (isPC && groupInfo instanceof IDMPCV2GroupInfo) {
                            InetAddress mine = NetworkUtils.getNetworkByName(wifiParam.b());
                            ((IDMPCV2GroupInfo) groupInfo).setMyInetAddress(mine);
                        } else if (isPC && groupInfo instanceof IDMPCGroupInfo) {
                            InetAddress mine = NetworkUtils.getNetworkByName(wifiParam.b());
                            ((IDMPCGroupInfo) groupInfo).setMyInetAddress(mine);
                        }
                    }
                } catch (IOException e) {
                    Logs.e(TAG, "updateAddress ", e);
                }
            }
            // Applies DEFAULT_BOSS_IP only when asked and nothing set an address;
            // CONN_STAT_TO_BE_CONFIRM passes false, so it never gets this fallback.
            if (setDefault && terminalImpl.getAddress() == null) {
                try {
                    terminalImpl.setAddress(NetworkUtils.getNetworkByName(DEFAULT_BOSS_IP));
                } catch (IOException e) {
                    Logs.e(TAG, "updateAddress default ", e);
                }
            }
        }

        /**
         * Gets the terminal keyed by the peer's c() id, then records its Bluetooth address, client
         * id and platform. A device type b() of 1 or 8 marks it as AndroidPad, any other value as
         * Windows.
         */
        private TerminalImpl initTerminal(f_2 friendInfo, String clientId) {
            TerminalImpl terminal = TerminalImpl.getInstance(friendInfo.c());
            terminal.setBtMac(friendInfo.a());
            IDMManager.setTerminalClientId(terminal, clientId);
            if (friendInfo.b() == 0x01 || friendInfo.b() == 0x08) {
                terminal.setPlatform("AndroidPad");
            } else {
                terminal.setPlatform("Windows");
            }
            return terminal;
        }

    }

}
