/*
 * Manages device-to-device links through the SDK objects held in mIDMClient and mIDMServer: the
 * client side searches for SERVICE_TYPE services and connects to them, the server side registers a
 * service and answers incoming requests, and every result is reported through Callback. Four
 * StateMachines on the main looper serialize the work: CliBasicConnStateMachine for client basic
 * links, SrvPCBasicConnStateMachine and SrvPadBasicConnStateMachine for server basic links with PC
 * and pad peers, and PrivoTorStateMachine for advanced links, including soft-AP ones. SDK
 * callbacks and public methods mostly post messages, and the states call the private api* wrappers
 * and then wait for a result message or a timeout. Each machine starts in DisabledState and leaves
 * it only on MSG_PROCESS_CONNECTED, so checkAndInitIDM must succeed before any link can form.
 * mIDMClientService, mIDMPCGroupInfo, mDiscovering and the account group map are shared between
 * the machines and the callbacks.
 */
package com.xiaomi.mirror.connection.idm;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.xiaomi.idm.api.proto.IDMServiceProto$IDMService;
import com.xiaomi.idm.api.proto.IDMServiceProto$OnAccountChangeResult;
import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupImpl;
import com.xiaomi.mirror.connection.HistoryTerminalManager;
import com.xiaomi.mirror.connection.NfcConnectManager;
import com.xiaomi.mirror.connection.P2pLock;
import com.xiaomi.mirror.connection.TrustedTerminalManager;
import com.xiaomi.mirror.connection.WifiP2pReceiver;
import com.xiaomi.mirror.device.DeviceStatusManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.IdmPrivateData;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.EncryptUtils;
import com.xiaomi.mirror.utils.NetworkUtils;
import com.xiaomi.mirror.utils.NotificationUtils;
import com.xiaomi.mirror.utils.SensorController;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.mirror.utils.SlaveWifiUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.WiFiUtils;

import d.c.c.b;
import d.f.b.a.e0;
import d.f.b.a.g0;
import d.f.b.a.h0;
import d.f.b.a.j0;
import d.f.b.a.k0;
import d.f.b.a.m0;
import d.f.b.b.e_2;
import d.f.b.b.f_2;
import d.f.b.b.h_2;
import d.f.b.d.a_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.accounts.ExtraAccountManager;
import miui.accounts.MiuiOnAccountsUpdateListener;
import miui.os.Build;

import org.json.JSONObject;

public class IDMManager {

    public static final String TAG = "IDMManager";

    /**
     * Passed as the id when both mIDMClient and mIDMServer are built, and appended after a colon
     * to a pad's id to form its client id in rmiSendMsgData.
     */
    public static final String CLIENT_ID = "YOUR_IDM_CLIENT_ID";

    public static final String PC_CLIENT_ID = "YOUR_PC_CLIENT_ID";

    /**
     * The only type the client's service factory wraps as IDMClientService.Stub (other types yield
     * null) and the only type apiClientStartDiscovery filters for.
     */
    public static final String SERVICE_TYPE = "urn:aiot-spec-v3:service:multi-screen-collaboration:00000001:1";

    /**
     * 自动重连失败的原因: verify token失败
     */
    public static final int REASON_AUTO_CONNECT_VERIFY_TOKEN_FAIL = 0;

    /**
     * 自动重连失败的原因: rmi拒绝
     */
    public static final int REASON_AUTO_CONNECT_REJECT = 1;

    /**
     * Values returned by getSoftApConnectionState; BUSY covers every case not matched as idle,
     * soft-AP connecting or soft-AP connected.
     */
    public static final int SOFTAP_CONNECTION_STATE_IDLE = 0;

    public static final int SOFTAP_CONNECTION_STATE_CONNECTING = 1;

    public static final int SOFTAP_CONNECTION_STATE_CONNECTED = 2;

    public static final int SOFTAP_CONNECTION_STATE_BUSY = 3;

    /**
     * Used twice: as the extra wait before a start is re-posted after the P2P lock when
     * needDelayStartP2p() is true, and as the delay before discovery is requested after Bluetooth
     * turns on.
     */
    public static final long CONNECT_DELAY_MILLIS = 1000;

    /**
     * 1 << 9 equals 512; compared with connParam.d() in the CONN_STAT_TO_BE_CONFIRM branch
     * alongside the value 2 to decide whether soft AP may stay on.
     */
    public static final int CONNECT_TYPE_WLAN_SOFTAP = 1 << 9;

    /**
     * Registered once, when initIDMClient first creates the client object.
     */
    public Receiver mReceiver = new Receiver();

    @NonNull
    public final Callback mCallback;

    /**
     * Used by closeSoftApAndSlaveWifi to query slave Wi-Fi and turn it off.
     */
    public SlaveWifiUtils mSlaveWifiUtils = new SlaveWifiUtils(Mirror.getInstance());

    /**
     * Created once by initIDMClient and never cleared in this class; most client methods return
     * early while it is null, which is the case when this device lacks the client role or setup
     * was refused.
     */
    public g0 mIDMClient;

    /**
     * The service the client is linked to or trying to link to. CliBasicConnStateMachine
     * EnabledState sets it when a found or invited service is chosen, and onServiceConnectStatus
     * compares its serviceId so level-1 events for other services do not subscribe, unsubscribe or
     * report disconnects.
     */
    public IDMClientService.Stub mIDMClientService;

    /**
     * Created once by initIDMServer together with mIDMServerService.
     */
    public j0 mIDMServer;

    /**
     * Its getServiceId() is passed to every server call that names a service, and it carries event
     * subscription state read by isRmiEnabled.
     */
    public IDMServerService.Skeleton mIDMServerService;

    /**
     * Set just before a discovery request is handed off, cleared by apiClientStopDiscovery and by
     * the client's onProcessConnected. apiClientStartDiscovery refuses to start while it is true,
     * so one of those must run before discovery can start again; volatile because mClientCallback
     * reads it too.
     */
    public volatile boolean mDiscovering = false;

    /**
     * 0 until updateAdvModeScreenOff first runs, then 1 or 2.
     */
    public int mModeScreenOff;

    /**
     * PC group chosen by the latest connect(); it counts only while isEnabled() (see
     * hasPCGroupInfo), and ConnectingState casts its getPairInfo() differently per start message.
     */
    public IDMPCGroupInfo mIDMPCGroupInfo;

    /**
     * Account group info keyed by terminal id, filled by connect(); every level-2 result looks its
     * terminal up here, and no entry is removed in this class.
     */
    public HashMap<String, IDMAccountGroupInfo> mIDMAccountGroupInfoMap = new HashMap<>();

    /**
     * Latest group reported by mWifiP2pReceiver; reset to null when P2P is reported disabled.
     */
    public WifiP2pGroup mWifiP2pGroup;

    public WifiP2pReceiver mWifiP2pReceiver;

    // idm进程建立连接失败/断开连接累计次数
    public int mProcessErrorCount = 0;

    // 最近一次蓝牙开启的时间戳
    public long mBluetoothOnStamp;

    // 已建立底层连接的终端id
    public final Set<String> mConnectedBasicTerminalIds = new ArraySet<>();

    /**
     * Becomes true only after the registration call inside registerIDMServer returns.
     * initIDMServer resets it to false just before it restarts the server so the next
     * onProcessConnected registers again, and otherwise uses it to decide whether a registration
     * still has to be posted.
     */
    public final AtomicBoolean mIsIDMServerRegister = new AtomicBoolean(false);

    /**
     * Stored once because Handler.hasCallbacks compares by identity; a new method reference at
     * each post would defeat the duplicate checks in initIDMServer and onProcessConnected.
     */
    public final Runnable mRegisterIDMServer = this::registerIDMServer;

    /**
     * Same single instance reasoning as above, for the duplicate check in
     * postCheckAndInitIDMForProcessErr.
     */
    public final Runnable mCheckAndInitIDM = this::checkAndInitIDM;

    /**
     * The four machines are final and built in the constructor before any SDK object exists, so
     * every SDK callback and receiver can post to them without null checks.
     */
    public final CliBasicConnStateMachine mCliBasicConnStateMachine;

    public final SrvPCBasicConnStateMachine mSrvPCBasicConnStateMachine;

    public final SrvPadBasicConnStateMachine mSrvPadBasicConnStateMachine;

    public final PrivoTorStateMachine mPrivoTorStateMachine;

    /**
     * Handed to mIDMClient in the client's onProcessConnected. Its methods turn SDK events into
     * messages for CliBasicConnStateMachine and PrivoTorStateMachine or into api* calls, and never
     * change a machine's state directly.
     */
    public g0.c_2 mClientCallback = new g0.c_2() {

        // appData[0]: 低3位为版本号，第4位为handoff开关
        private boolean checkAppData(byte[] appData, boolean restrain) {
            // Accepts only version 3 or above, and with restrain true the handoff bit must also be
            // set. Example: a first byte of 12 (binary 1100) gives version 4 and handoff 1 and
            // passes either way; 4 gives version 4 and handoff 0, so it fails for found services
            // but passes for invitations (restrain false); 2 fails on version. Null or empty data
            // is rejected.
            if (appData != null && appData.length != 0) {
                byte data = appData[0];
                int version = data & 7;
                int handoffEnabled = (data & 8) >> 3;
                if (version >= 3 && (handoffEnabled != 0 || !restrain)) {
                    return true;
                }
                Logs.e(IDMManager.TAG, "ignore 2.0 version service or handoff disable service "
                        + version + "/" + handoffEnabled);
            }
            return false;
        }

        // Shared by onServiceFound and onServiceUpdated. It acts only while a discovery is running
        // and the endpoint reports VERIFIED_SUCCEED and passes the two further field checks; then,
        // if the app data passes with restrain true and no NFC client invitation is in progress,
        // the service goes to CliBasicConnStateMachine and discovery stops.
        private void connectService(k0 service, boolean isUpdate) {
            if (mDiscovering && service.getEndpoint() != null
                    && service.getEndpoint().f() == a_2.k.VERIFIED_SUCCEED.e()
                    && service.getEndpoint().d() >= 65542
                    && service.getEndpoint().b() == 1) {
                Logs.d(IDMManager.TAG, (isUpdate ? "onServiceUpdate" : "onServiceFound")
                        + " same account service serviceId=" + service.getServiceId()
                        + ", endpoint=" + service.getEndpoint()
                        + ", appdata=" + Arrays.toString(service.getAppData()));
                if (checkAppData(service.getAppData(), true)
                        && NfcConnectManager.getInstance().clientNotInvitationState()) {
                    mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_CLIENT_FOUND_SAME_ACCOUNT_SERVICE, service);
                    // Stopping clears mDiscovering, so further found or updated reports fail the
                    // first check until discovery starts again.
                    apiClientStopDiscovery();
                }
            }
        }

        // Logout stops discovery. Login restarts client discovery and, for the server role, sends
        // MSG_START_DISCOVERY to the PC server machine, which re-runs checkAndInitIDM in
        // DisabledState and swallows it in EnabledState.
        @Override
        public void onAccountChanged(String account, String change) {
            super.onAccountChanged(account, change);
            if (IDMServiceProto$OnAccountChangeResult.b.LOGOUT.name().equals(change)) {
                mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_STOP_DISCOVERY);
            } else if (IDMServiceProto$OnAccountChangeResult.b.LOGIN.name().equals(change)) {
                TerminalImpl myTerminal = ConnectionManagerImpl.get().myTerminal();
                if (myTerminal.isClient()) {
                    mCliBasicConnStateMachine.sendStartDiscoveryMsgIfNeed("onAccountChanged", 0);
                }
                if (myTerminal.isServer()) {
                    mSrvPCBasicConnStateMachine.sendMessage(SrvBasicConnStateMachine.MSG_START_DISCOVERY);
                }
            }
        }

        // A negative result while discovering ends discovery through apiClientStopDiscovery, which
        // also clears mDiscovering so a later start is not refused.
        @Override
        public void onDiscoveryResult(int errorCode) {
            super.onDiscoveryResult(errorCode);
            if (mDiscovering && errorCode < 0) {
                apiClientStopDiscovery();
            }
        }

        // Invitation path: app data is checked with restrain false, so a peer with its handoff bit
        // off is still accepted, but the local handoff preference must be on and no advanced link
        // to a non-PC terminal may exist. Discovery is stopped before MSG_CLIENT_INVITE is posted.
        @Override
        public void onInvitationAccepted(k0 invitationService) {
            super.onInvitationAccepted(invitationService);
            Logs.d("NfcConnectManager", "onInvitationAccepted serviceId=" + invitationService.getServiceId()
                    + ",endpoint=" + invitationService.getEndpoint()
                    + ",appdata=" + Arrays.toString(invitationService.getAppData()));
            if (checkAppData(invitationService.getAppData(), false)) {
                if (!SharedPreferencesUtils.isPadHandOffEnabled(Mirror.getInstance())) {
                    Logs.w(IDMManager.TAG, "my handoff false, ignore invite");
                    return;
                }

                TerminalImpl adv = ConnectionManagerImpl.get().getAdvancedTerminal();
                if (adv != null && !adv.isPC()) {
                    Logs.w(IDMManager.TAG, "has adv connection, ignore invite");
                    return;
                }

                apiClientStopDiscovery();
                mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_CLIENT_INVITE, invitationService);
            }
        }

        // Maps each connection status to machine messages; connParam.c(), logged as connLevel,
        // selects the machine: 1 goes to CliBasicConnStateMachine and 2 to PrivoTorStateMachine.
        // It returns true in every case, including when an event is dropped.
        @Override
        public boolean onServiceConnectStatus(int status, String serviceId, f_2 endpoint, e_2 connParam) {
            a_2.c_2 con = a_2.c_2.a(status);
            Logs.d(IDMManager.TAG, "onServiceConnectStatus status=" + status
                    + ", code=" + (con == null ? "null" : con.f())
                    + ", serviceId=" + serviceId
                    + ", name=" + (endpoint == null ? "null" : endpoint.e())
                    + ", connLevel=" + (connParam == null ? "null" : connParam.c()));
            Logs.d(IDMManager.TAG, "detail info endpoint=" + endpoint + ", connParam=" + connParam);

            // Events for a service that SilenceControl reports as in silence are dropped before
            // any other handling.
            if (SilenceControl.inSilence(serviceId)) {
                Logs.e(IDMManager.TAG, "in silence, ignore");
                return true;
            }

            if (con == null) {
                // An unknown negative status ends a pending NFC client invitation as failed.
                if (status < 0) {
                    NfcConnectManager.getInstance().onClientInvitationEnd(serviceId, false);
                }
                return true;
            }

            switch (con) {
                case CONN_STAT_TO_BE_CONFIRM: {
                    // Soft AP and slave Wi-Fi stay on only when the link type is
                    // CONNECT_TYPE_WLAN_SOFTAP (512) or 2 and this side has the INITIATOR role;
                    // for example type 512 with the RESPONDER role, or a null connParam, closes
                    // both before the advanced machine is told.
                    if (connParam != null
                            && (connParam.d() == CONNECT_TYPE_WLAN_SOFTAP || connParam.d() == 2)
                            && connParam.h() == e_2.a_2.MC_LINK_ROLE_INITIATOR) {
                        // WLAN STA 模式
                        Logs.d(IDMManager.TAG, "WLAN STA");
                    } else {
                        closeSoftApAndSlaveWifi(true, true);
                    }
                    // Posted without a terminal; ConnectingState turns it into a deferred
                    // MSG_CLIENT_ACCEPT_CONNECT.
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CLIENT_CONNECT_TO_BE_CONFIRMED);
                    break;
                }
                case CONN_STAT_CONNECTED: {
                    // The endpoint id is required because terminals are looked up by endpoint.c()
                    // below.
                    if (endpoint == null || TextUtils.isEmpty(endpoint.c())) {
                        Logs.e(IDMManager.TAG, "endpoint or idhash is null");
                        return true;
                    }
                    // Level 1, the basic link is up: the peer gets a phone platform label and its
                    // Bluetooth address; if local handoff is off the basic link is dropped again
                    // instead of being reported.
                    if (connParam.c() == 1) {
                        TerminalImpl connectedTerminal = TerminalImpl.getInstance(endpoint.c());
                        connectedTerminal.setPlatform("AndroidPhone");
                        connectedTerminal.setBtMac(endpoint.a());

                        if (!TerminalImpl.getMySelf().isPadHandOffEnabled()) {
                            Logs.e(IDMManager.TAG, "my handoff false");
                            // isServer false, so this goes through apiClientDisconnectBasic on
                            // mIDMClientService.
                            disconnectBasicConnectionOnly(connectedTerminal, false);
                            return true;
                        }

                        mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_CLIENT_CONNECT_SERVICE_SUCCESS, connectedTerminal);
                        // Events from the server are subscribed only when the status belongs to
                        // the current client service.
                        if (mIDMClientService != null && TextUtils.equals(serviceId, mIDMClientService.getServiceId())) {
                            mIDMClientService.subscribeDataFromServerEvent();
                        } else {
                            Logs.w(IDMManager.TAG, "error IDMClientService");
                        }
                    } else if (connParam.c() == 2) {
                        TerminalImpl imDevice = TerminalImpl.getInstance(endpoint.c());
                        imDevice.setBtMac(endpoint.a());
                        if (connParam.b() instanceof h_2) {
                            String peerIpv4 = ((h_2) connParam.b()).c();
                            if (!TextUtils.isEmpty(peerIpv4)) {
                                try {
                                    imDevice.setAddress(NetworkUtils.getNetworkByName(peerIpv4));
                                } catch (IOException e) {
                                    Logs.e(IDMManager.TAG, "onServiceConnectStatus CONN_STAT_CONNECTED", e);
                                }
                            }
                        }
                        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CLIENT_CONNECT_SUCCESS);
                    }

                    // Soft-AP success is reported after either level, based on the flag kept in
                    // the advanced machine's EnabledState.
                    if (mPrivoTorStateMachine.mEnabledState.mIsSoftAp) {
                        SynergySdkHelper.getInstance().onConnectSoftApStatus(true);
                    }
                    break;
                }
                case COMMUNICATION_ERROR:
                case SA_NOT_VERIFIED:
                case SA_VERIFIED_FAILED:
                case SA_VERIFIED_UNKNOWN:
                case CONN_STAT_ERR_SERVICE_NOT_FOUND:
                case CONN_STAT_ERR_WLAN_CHANNEL_OCCUPIED:
                case CONN_STAT_ERR_SAME_ACCOUNT_CONNECTION_FAILED:
                case CONN_STAT_REMOTE_REJECTED:
                case PHYSICAL_LINK_ERROR: {
                    // Failures are routed by level; the level-2 failure carries the endpoint's
                    // terminal so ConnectingState or ConnectingToBeConfirmedState can find its
                    // account group.
                    if (connParam.c() == 2) {
                        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CLIENT_CONNECT_FAIL,
                                TerminalImpl.getInstance(endpoint.c()));
                    } else {
                        mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_CLIENT_CONNECT_SERVICE_FAIL);
                    }
                    break;
                }
                case CONN_STAT_DISCONNECT: {
                    if (endpoint == null || TextUtils.isEmpty(endpoint.c())) {
                        Logs.e(IDMManager.TAG, "endpoint or idhash is null");
                        return true;
                    }
                    // A level-1 disconnect is acted on only for the current client service; server
                    // events are unsubscribed before the machine is told.
                    if (connParam.c() == 1) {
                        if (mIDMClientService != null && TextUtils.equals(serviceId, mIDMClientService.getServiceId())) {
                            mIDMClientService.unSubscribeDataFromServerEvent();
                            TerminalImpl disconnectTerminal = TerminalImpl.getInstance(endpoint.c());
                            mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_DISCONNECT_SUCCESS, disconnectTerminal);
                        }
                    } else if (connParam.c() == 2) {
                        TerminalImpl disconnectTerminal = TerminalImpl.getInstance(endpoint.c());
                        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CONNECT_DISCONNECT_SUCCESS, disconnectTerminal);
                    }
                    break;
                }
                case CONN_STAT_ERR_NO_ADVANCED_WO_BASIC: { // 无底链的高连
                    // Only on pad devices: an advanced link without a basic one makes this side
                    // drop the basic link and, while still advanced-connected, the advanced one
                    // too.
                    if (DeviceUtils.isPadDevice() && endpoint != null && !TextUtils.isEmpty(endpoint.c())) {
                        TerminalImpl disconnectTer = TerminalImpl.getInstance(endpoint.c());
                        if (disconnectTer != null) {
                            disconnectBasicConnection(disconnectTer);
                            if (disconnectTer.isAdvConnected()) {
                                disconnectAdvConnection(disconnectTer);
                            }
                        }
                        Logs.e(IDMManager.TAG, "without basic connection, disconnect advConnection and basicConnection");
                    }
                    break;
                }
                default:
                    // Statuses without a case are ignored, except that a negative code ends a
                    // pending NFC client invitation as failed.
                    if (status < 0) {
                        NfcConnectManager.getInstance().onClientInvitationEnd(serviceId, false);
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onServiceFound(k0 discoverService) {
            connectService(discoverService, false);
        }

        @Override
        public void onServiceLost(k0 discoverService) {
            super.onServiceLost(discoverService);
        }

        @Override
        public void onServiceUpdated(k0 discoverService) {
            connectService(discoverService, true);
        }
    };

    /**
     * The machines must be built and started before initReceiver and checkAndInitIDM, because
     * those register listeners and SDK callbacks that post to them, and initIDMServer and
     * initIDMClient read the machines' current states. The NFC manager receives this instance
     * last.
     */
    public IDMManager(Context context, @NonNull Callback callback) {
        this.mCallback = callback;

        mCliBasicConnStateMachine = new CliBasicConnStateMachine(this);
        mCliBasicConnStateMachine.start();
        mSrvPCBasicConnStateMachine = new SrvPCBasicConnStateMachine(this);
        mSrvPCBasicConnStateMachine.start();
        mSrvPadBasicConnStateMachine = new SrvPadBasicConnStateMachine(this);
        mSrvPadBasicConnStateMachine.start();
        mPrivoTorStateMachine = new PrivoTorStateMachine(this);
        mPrivoTorStateMachine.start();

        this.initReceiver();
        this.checkAndInitIDM();

        NfcConnectManager.getInstance().setIDMManager(this);
    }

    /**
     * Advanced-link machine. DisabledState and EnabledState are top-level; ConnectingState,
     * ConnectedState and DisconnectingState sit under EnabledState, and
     * ConnectingToBeConfirmedState under ConnectingState, so a message a child leaves unhandled
     * falls through to its parents. mTerminal holds the current peer and mEnabledState.mIsSoftAp
     * marks a soft-AP attempt or link; both are read from outside through
     * getAdvConnectingTerminal, isSoftApConnected and getSoftApConnectionState.
     */
    public static class PrivoTorStateMachine extends StateMachine {

        public static final String TAG = "PrivoTorStateMachine";

        public static final boolean DEBUG_VERBOSE = true;

        public static final int MSG_PROCESS_CONNECTED = 1;

        public static final int MSG_PROCESS_DISCONNECTED = 2;

        public static final int MSG_PROCESS_CONNECTED_TIMEOUT = 3;

        /**
         * Codes are grouped: 1 to 3 for the SDK process, 101 to 106 for server starts and replies,
         * 151 to 153 for client requests, 199 for lock failure, 2xx for results and timeouts, 301
         * to 305 for teardown. Handlers switch on what alone, so each value must stay unique
         * within this machine.
         */
        public static final int MSG_CLIENT_START_ADV_CONNECT = 151;

        public static final int MSG_CLIENT_START_SOFTAP_ADV_CONNECT = 152;

        public static final int MSG_CLIENT_ACCEPT_CONNECT = 153;

        public static final int MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT = 255;

        public static final int MSG_CLIENT_CONNECT_SUCCESS = 252;

        public static final int MSG_CLIENT_CONNECT_TIMEOUT = 253;

        public static final int MSG_CLIENT_CONNECT_TO_BE_CONFIRMED = 251;

        public static final int MSG_CLIENT_CONNECT_FAIL = 256;

        public static final int MSG_SERVER_START_SCAN_CONNECT_V1 = 101;

        public static final int MSG_SERVER_START_SCAN_CONNECT_V2 = 102;

        public static final int MSG_SERVER_START_SECONDARY_CONNECT_V1 = 103;

        public static final int MSG_SERVER_START_SECONDARY_CONNECT_V2 = 104;

        public static final int MSG_SERVER_ACCEPT_CONNECT = 105;

        public static final int MSG_SERVER_REJECT_CONNECT = 106;

        public static final int MSG_CONNECT_DISCONNECT = 301;

        public static final int MSG_CONNECT_DISCONNECT_SUCCESS = 302;

        public static final int MSG_CONNECT_DISCONNECT_TIMEOUT = 303;

        public static final int MSG_CONNECT_CANCEL = 304;

        public static final int MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT = 305;

        public static final int MSG_P2P_LOCK_FAILED = 199;

        public static final int MSG_SERVER_CONNECT_SUCCESS_V1 = 201;

        public static final int MSG_SERVER_CONNECT_FAIL_V1 = 202;

        public static final int MSG_SERVER_CONNECT_SUCCESS_V2 = 204;

        public static final int MSG_SERVER_CONNECT_TO_BE_CONFIRMED = 203;

        public static final int MSG_SERVER_CONNECT_TIMEOUT = 205;

        public static final int MSG_SERVER_ACCEPT_CONNECT_TIMEOUT = 206;

        public final IDMManager mIDMManager;

        /**
         * Peer of the attempt or link in progress; cleared by EnabledState.enter, set when a
         * request or result arrives, and used by the reject, timeout and disconnect paths.
         */
        public TerminalImpl mTerminal;

        public final DisabledState mDisabledState = new DisabledState();

        public final EnabledState mEnabledState = new EnabledState();

        public final ConnectingState mConnectingState = new ConnectingState();

        public final ConnectingToBeConfirmedState mConnectingToBeConfirmedState = new ConnectingToBeConfirmedState();

        public final ConnectedState mConnectedState = new ConnectedState();

        public final DisconnectingState mDisconnectingState = new DisconnectingState();

        public PrivoTorStateMachine(IDMManager manager) {
            super(TAG, Looper.getMainLooper());

            this.mIDMManager = manager;
            addState(mDisabledState);
            addState(mEnabledState);
            addState(mConnectingState, mEnabledState);
            addState(mConnectingToBeConfirmedState, mConnectingState);
            addState(mConnectedState, mEnabledState);
            addState(mDisconnectingState, mEnabledState);
            setInitialState(mDisabledState);
        }

        public class DisabledState extends State {

            /**
             * How long deferred server start requests may wait for MSG_PROCESS_CONNECTED before
             * they are discarded.
             */
            public static final long PROCESS_CONNECTED_TIMEOUT_MILLIS = 5000;

            private DisabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "DisabledState");
                // Watching stops here; EnabledState.enter starts it again.
                P2pLock.getInstance().endWatch();
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "DisabledState process " + message.what);
                switch (message.what) {
                    // Cancels the discard timer and moves on; deferred start messages are then
                    // replayed in EnabledState, which forwards them to ConnectingState.
                    case MSG_PROCESS_CONNECTED:
                        removeMessages(MSG_PROCESS_CONNECTED_TIMEOUT);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // After 5000 ms without a process connection every deferred server start of
                    // the four kinds is discarded; since DisabledState has no parent, no other
                    // state sees this message.
                    case MSG_PROCESS_CONNECTED_TIMEOUT:
                        Logs.w(TAG, "MSG_PROCESS_CONNECTED_TIMEOUT");
                        if (hasDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V1) ||
                                hasDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V2) ||
                                hasDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V1) ||
                                hasDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V2)) {
                            removeDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V1);
                            removeDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V2);
                            removeDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V1);
                            removeDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V2);
                        }
                        return NOT_HANDLED;
                    // Server starts that arrive before the process is connected are parked with
                    // deferMessage; the timer is armed only if none is pending, so several
                    // requests share one 5000 ms window.
                    case MSG_SERVER_START_SCAN_CONNECT_V1:
                    case MSG_SERVER_START_SCAN_CONNECT_V2:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V1:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V2:
                        if (!hasMessages(MSG_PROCESS_CONNECTED_TIMEOUT)) {
                            sendMessageDelayed(MSG_PROCESS_CONNECTED_TIMEOUT, PROCESS_CONNECTED_TIMEOUT_MILLIS);
                        }
                        deferMessage(message);
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class EnabledState extends State {

            /**
             * Kept on EnabledState so it outlives the child states of one attempt; set by the
             * soft-AP client start and by MSG_SERVER_CONNECT_SUCCESS_V2, and reset to false in
             * enter().
             */
            public boolean mIsSoftAp = false;

            private EnabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "EnabledState");
                // Clearing the peer and the soft-AP flag starts a new round; slave Wi-Fi marked by
                // closeSoftApAndSlaveWifi is resumed and P2P lock watching restarts.
                mTerminal = null;
                mIsSoftAp = false;
                Mirror.getService().resumeSlaveWifi();
                P2pLock.getInstance().startWatch();
                // The P2P lock stays held while a deferred server start or to-be-confirmed request
                // is waiting to be replayed; otherwise a held lock is released.
                if (!hasDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V1)
                        && !hasDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V1)
                        && !hasDeferredMessages(MSG_SERVER_START_SCAN_CONNECT_V2)
                        && !hasDeferredMessages(MSG_SERVER_START_SECONDARY_CONNECT_V2)
                        && !hasDeferredMessages(MSG_SERVER_CONNECT_TO_BE_CONFIRMED)
                        && P2pLock.getInstance().isLocked()) {
                    Logs.d(TAG, "EnabledState unlock p2p");
                    P2pLock.getInstance().unlock();
                }
            }

            public boolean isSoftAp() {
                return mIsSoftAp;
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "EnabledState process " + message.what);
                switch (message.what) {
                    // The SDK process went away; the machine drops to DisabledState from any
                    // child, since every working state sits under EnabledState.
                    case MSG_PROCESS_DISCONNECTED:
                        transitionTo(mDisabledState);
                        return HANDLED;
                    // A failed lock cancels queued client starts and server accepts so they are
                    // not retried without the lock.
                    case MSG_P2P_LOCK_FAILED:
                        removeMessages(MSG_CLIENT_START_ADV_CONNECT);
                        removeMessages(MSG_SERVER_ACCEPT_CONNECT);
                        return HANDLED;
                    // Peer asks to raise an advanced link; arg1 1 marks soft AP. If the peer is in
                    // none of the current groups (ignoring this device), a secondary group is
                    // joined and the request deferred, to be replayed after the next state
                    // transition.
                    case MSG_SERVER_CONNECT_TO_BE_CONFIRMED: {
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        boolean isSoftAp = false;
                        if (message.arg1 == 1) {
                            isSoftAp = true;
                        }
                        boolean isCurrentTerminalConnected = false;
                        for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
                            for (Terminal t : group.getTerminals()) {
                                if (TextUtils.equals(t.getId(), terminal.getId())
                                        && !Objects.equals(t, ConnectionManagerImpl.get().myTerminal())) {
                                    isCurrentTerminalConnected = true;
                                    break;
                                }
                            }
                        }
                        Logs.d(TAG, "isCurrentTerminalConnected:" + isCurrentTerminalConnected);
                        if (!isCurrentTerminalConnected) {
                            IDMPCV2GroupInfo groupInfo = IDMPCV2GroupInfo.makeGroupInfoBySecondary();
                            Mirror.getService().joinGroup(groupInfo);
                            deferMessage(message);
                        } else {
                            // Already grouped: soft AP is closed only for a non-soft-AP request,
                            // slave Wi-Fi is always stopped, and the peer is remembered.
                            mIDMManager.closeSoftApAndSlaveWifi(!isSoftAp, true);
                            mTerminal = (TerminalImpl) message.obj;
                            // A non-soft-AP link needs Wi-Fi. If it is off, the screen is turned
                            // on and Wi-Fi opened on the main handler; once enabled the accept is
                            // posted and any joined network (networkId not -1) is disconnected. If
                            // opening fails, P2pLock.bypass() is called and no accept is posted.
                            if (!isSoftAp && !Mirror.getInstance().getWifiManager().isWifiEnabled()) {
                                Mirror.getService().turnOnScreen();
                                Mirror.getInstance().getMainHandler().post(() -> {
                                    SensorController.getInstance().openWifi(new SensorController.IWifiOpenListener() {
                                        @Override
                                        public void onWifiOpen() {
                                            WiFiUtils.delayWaitForWifiEnabled(Mirror.getInstance().getWifiManager(), () -> {
                                                PrivoTorStateMachine.this.sendMessage(MSG_SERVER_ACCEPT_CONNECT, mTerminal);
                                                if (Mirror.getInstance().getWifiManager().getConnectionInfo().getNetworkId() != -1) {
                                                    Mirror.getInstance().getWifiManager().disconnect();
                                                    Logs.d(TAG, "disconnect");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailed(int errorNo) {
                                            P2pLock.getInstance().bypass();
                                        }
                                    });
                                });
                            } else {
                                sendMessage(MSG_SERVER_ACCEPT_CONNECT, mTerminal);
                            }
                            // The accept, immediate or after Wi-Fi comes up, is handled by
                            // ConnectingToBeConfirmedState.
                            transitionTo(mConnectingToBeConfirmedState);
                        }
                        return HANDLED;
                    }
                    // A finished disconnect discards a to-be-confirmed request deferred above so
                    // it is not replayed.
                    case MSG_CONNECT_DISCONNECT_SUCCESS:
                        removeDeferredMessages(MSG_SERVER_CONNECT_TO_BE_CONFIRMED);
                        return HANDLED;
                    // Client advanced start, valid only for the terminal whose id matches the
                    // current client service's endpoint. Without the P2P lock it requests the lock
                    // and returns; onLock re-posts this message (after CONNECT_DELAY_MILLIS when
                    // needDelayStartP2p() is true) only while still in EnabledState, else releases
                    // the lock, and onUnlock later becomes MSG_CONNECT_DISCONNECT for the same
                    // terminal.
                    case MSG_CLIENT_START_ADV_CONNECT: {
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (mIDMManager.mIDMClientService != null
                                && TextUtils.equals(terminal.getId(), mIDMManager.mIDMClientService.getEndpoint().c())) {
                            boolean needDelay = needDelayStartP2p();
                            if (!P2pLock.getInstance().isLocked()) {
                                Logs.d(TAG, "EnabledState lock p2p");
                                P2pLock.getInstance().lock(new P2pLock.LockListenerWithToken() {
                                    @Override
                                    public void onLock() {
                                        Logs.d(TAG, "EnabledState on p2p lock");
                                        if (PrivoTorStateMachine.this.getCurrentState() == mEnabledState) {
                                            if (needDelay) {
                                                Logs.d(TAG, "MSG_CLIENT_START_ADV_CONNECT on p2p lock delay " + CONNECT_DELAY_MILLIS + " ms");
                                                PrivoTorStateMachine.this.sendMessageDelayed(MSG_CLIENT_START_ADV_CONNECT, terminal, CONNECT_DELAY_MILLIS);
                                            } else {
                                                PrivoTorStateMachine.this.sendMessage(MSG_CLIENT_START_ADV_CONNECT, terminal);
                                            }
                                        } else {
                                            Logs.d(TAG, "EnabledState state missed");
                                            P2pLock.getInstance().unlock();
                                        }
                                    }

                                    @Override
                                    public void onLockFailed() {
                                        Logs.d(TAG, "EnabledState on p2p lock failed");
                                        PrivoTorStateMachine.this.sendMessage(MSG_P2P_LOCK_FAILED);
                                    }

                                    @Override
                                    public void onUnlock() {
                                        Logs.d(TAG, "EnabledState on p2p unlock");
                                        PrivoTorStateMachine.this.sendMessage(MSG_CONNECT_DISCONNECT, terminal);
                                    }
                                });
                                return HANDLED;
                            }
                            // With the lock: enter ConnectingState, issue the advanced connect and
                            // arm a 10 s MSG_CLIENT_CONNECT_TIMEOUT carrying the terminal, which
                            // ConnectingState uses to find its account group.
                            transitionTo(mConnectingState);
                            mIDMManager.apiClientConnectAdvService(mIDMManager.mIDMClientService);
                            sendMessageDelayed(MSG_CLIENT_CONNECT_TIMEOUT, message.obj, 10 * 1000);
                            return HANDLED;
                        }
                        Logs.w(TAG, "mIDMClientService is null or error id");
                        return HANDLED;
                    }
                    // Soft-AP variant: no P2P lock is taken, mIsSoftAp is set so later results
                    // report level 6, and the same 10 s timeout applies.
                    case MSG_CLIENT_START_SOFTAP_ADV_CONNECT: {
                        TerminalImpl softApTerminal = (TerminalImpl) message.obj;
                        if (mIDMManager.mIDMClientService != null
                                && TextUtils.equals(softApTerminal.getId(), mIDMManager.mIDMClientService.getEndpoint().c())) {
                            transitionTo(mConnectingState);
                            mIDMManager.apiClientConnectSoftApAdvService(mIDMManager.mIDMClientService);
                            mIsSoftAp = true;
                            sendMessageDelayed(MSG_CLIENT_CONNECT_TIMEOUT, message.obj, 10 * 1000);
                            return HANDLED;
                        }
                        Logs.w(TAG, "mIDMClientService is null or error id");
                        return HANDLED;
                    }
                    // Server starts are deferred and the machine moves to ConnectingState, where
                    // the replayed copy is executed.
                    case MSG_SERVER_START_SCAN_CONNECT_V1:
                    case MSG_SERVER_START_SCAN_CONNECT_V2:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V1:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V2:
                        deferMessage(message);
                        transitionTo(mConnectingState);
                        return HANDLED;
                    // User accept: the peer is stored and the deferred accept is replayed in
                    // ConnectingToBeConfirmedState.
                    case MSG_SERVER_ACCEPT_CONNECT:
                        deferMessage(message);
                        mTerminal = (TerminalImpl) message.obj;
                        transitionTo(mConnectingToBeConfirmedState);
                        break;
                    default:
                        break;
                }
                return NOT_HANDLED;
            }
        }

        public class ConnectingState extends State {

            /**
             * MSG_SERVER_CONNECT_TIMEOUT fires this long after a server start is issued.
             */
            public static final long CONNECTING_TIMEOUT_MILLIS = 10 * 1000;

            /**
             * Reset on each entry and set once a server start is issued during the visit; any
             * later start in the same visit is deferred again and a MSG_SERVER_REJECT_CONNECT for
             * mTerminal is posted, so at most one start runs per visit.
             */
            public boolean mDeferHandled;

            private ConnectingState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectingState");
                mDeferHandled = false;
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectingState process " + message.what);
                switch (message.what) {
                    // Soft-AP starts are ignored while an attempt runs.
                    case MSG_CLIENT_START_SOFTAP_ADV_CONNECT:
                        return HANDLED;
                    // Lock failure during a server attempt posts a reject for the current peer.
                    case MSG_P2P_LOCK_FAILED:
                        sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                        return HANDLED;
                    // V1 success from IDMConnectionCallbackWrapper: the timer is cancelled, the
                    // upper layer is asked to confirm with the PC group info, and the link counts
                    // as connected.
                    case MSG_SERVER_CONNECT_SUCCESS_V1:
                        removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                        mTerminal = (TerminalImpl) message.obj;
                        mIDMManager.mCallback.onIdmTerminalTobeConfirmed(mIDMManager.mIDMPCGroupInfo, mTerminal);
                        transitionTo(mConnectedState);
                        return HANDLED;
                    // Acted on when an enabled PC group exists: a positive V2 message port is
                    // copied to the peer before confirmation is requested. Without a PC group but
                    // with a deferred MSG_CONNECT_CANCEL, the machine still moves on so the cancel
                    // replays in ConnectingToBeConfirmedState, which rejects the peer. Otherwise
                    // the notice is dropped and the attempt waits for its timeout.
                    case MSG_SERVER_CONNECT_TO_BE_CONFIRMED:
                        if (mIDMManager.hasPCGroupInfo()) {
                            removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                            mTerminal = (TerminalImpl) message.obj;
                            IDMPCGroupInfo pcGroupInfo = mIDMManager.mIDMPCGroupInfo;
                            if (pcGroupInfo instanceof IDMPCV2GroupInfo) {
                                if (((IDMPCV2GroupInfo) pcGroupInfo).getMsgPort() > 0) {
                                    mTerminal.setMessagePort(((IDMPCV2GroupInfo) pcGroupInfo).getMsgPort());
                                }
                            }
                            mIDMManager.mCallback.onIdmTerminalTobeConfirmed(pcGroupInfo, mTerminal);
                            transitionTo(mConnectingToBeConfirmedState);
                        } else if (hasDeferredMessages(MSG_CONNECT_CANCEL)) {
                            removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                            mTerminal = (TerminalImpl) message.obj;
                            transitionTo(mConnectingToBeConfirmedState);
                        } else if (hasDeferredMessages(MSG_CONNECT_CANCEL)) {
                            removeMessages(MSG_SERVER_CONNECT_TIMEOUT);
                            mTerminal = (TerminalImpl) message.obj;
                            transitionTo(mConnectingToBeConfirmedState);
                        }
                        return HANDLED;
                    // No result within 10 s: the PC group is reported failed with no terminal and
                    // the machine returns to EnabledState.
                    case MSG_SERVER_CONNECT_TIMEOUT:
                        Logs.w(TAG, "MSG_SERVER_CONNECT_TIMEOUT");
                        mIDMManager.mCallback.onIdmTerminalConnectFail(mIDMManager.mIDMPCGroupInfo, null);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // Client side, the peer asks for confirmation: the timeout is cancelled and a
                    // MSG_CLIENT_ACCEPT_CONNECT with the same payload is deferred so it runs once
                    // ConnectingToBeConfirmedState is entered.
                    case MSG_CLIENT_CONNECT_TO_BE_CONFIRMED: {
                        removeMessages(MSG_CLIENT_CONNECT_TIMEOUT);
                        Message acceptMessage = Message.obtain(getHandler(), MSG_CLIENT_ACCEPT_CONNECT);
                        acceptMessage.obj = message.obj;
                        deferMessage(acceptMessage);
                        transitionTo(mConnectingToBeConfirmedState);
                        return HANDLED;
                    }
                    // Client attempt failed or timed out: failure is reported when the carried
                    // terminal has an account group, then EnabledState and soft AP down. mIsSoftAp
                    // still holds the attempt's value here because the transition only runs after
                    // processMessage returns.
                    case MSG_CLIENT_CONNECT_TIMEOUT:
                    case MSG_CLIENT_CONNECT_FAIL: {
                        if (message.what == MSG_CLIENT_CONNECT_TIMEOUT) {
                            Logs.w(TAG, "MSG_CLIENT_CONNECT_TIMEOUT");
                        }
                        if (message.what == MSG_CLIENT_CONNECT_FAIL) {
                            Logs.w(TAG, "MSG_CLIENT_CONNECT_FAIL");
                        }
                        IDMGroupInfo groupInfo = mIDMManager.getAccountGroupInfo((TerminalImpl) message.obj);
                        if (groupInfo != null) {
                            mIDMManager.mCallback.onIdmTerminalConnectFail(groupInfo, (TerminalImpl) message.obj);
                        }
                        transitionTo(mEnabledState);
                        if (mEnabledState.mIsSoftAp) {
                            SynergySdkHelper.getInstance().onConnectSoftApStatus(false);
                        }
                        return HANDLED;
                    }
                    // Teardown and cancel requests are held until the attempt leaves this state.
                    case MSG_CONNECT_DISCONNECT:
                    case MSG_CONNECT_CANCEL:
                        deferMessage(message);
                        return HANDLED;
                    // V1 scan start needs the P2P lock: when not held the lock is requested and
                    // this returns; onLock re-posts the start, with no payload, only while still
                    // in ConnectingState, else releases the lock. With the lock held the pair info
                    // is passed as a string and the 10 s timer is armed.
                    case MSG_SERVER_START_SCAN_CONNECT_V1:
                        if (mDeferHandled) {
                            deferMessage(message);
                            sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                            return HANDLED;
                        }
                        if (!P2pLock.getInstance().isLocked()) {
                            Logs.d(TAG, "ConnectingState v1 lock p2p");
                            P2pLock.getInstance().lock(new P2pLock.LockListenerWithToken() {
                                @Override
                                public void onLock() {
                                    Logs.d(TAG, "ConnectingState v1 on p2p lock");
                                    if (PrivoTorStateMachine.this.getCurrentState() == mConnectingState) {
                                        PrivoTorStateMachine.this.sendMessage(MSG_SERVER_START_SCAN_CONNECT_V1);
                                    } else {
                                        Logs.d(TAG, "ConnectingState state missed");
                                        P2pLock.getInstance().unlock();
                                    }
                                }

                                @Override
                                public void onLockFailed() {
                                    Logs.d(TAG, "ConnectingState v1 on p2p lock failed");
                                    PrivoTorStateMachine.this.sendMessage(MSG_P2P_LOCK_FAILED);
                                }

                                @Override
                                public void onUnlock() {
                                    Logs.d(TAG, "ConnectingState v1 on p2p unlock");
                                    PrivoTorStateMachine.this.sendMessage(MSG_CONNECT_DISCONNECT, mTerminal);
                                }
                            });
                            return HANDLED;
                        }
                        mDeferHandled = true;
                        mIDMManager.apiServerStartScanConnect((String) mIDMManager.mIDMPCGroupInfo.getPairInfo());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, CONNECTING_TIMEOUT_MILLIS);
                        return HANDLED;
                    // Same as V1, but the pair info is read through IDMPCV2GroupInfo and the V2
                    // scan call is used.
                    case MSG_SERVER_START_SCAN_CONNECT_V2:
                        if (mDeferHandled) {
                            deferMessage(message);
                            sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                            return HANDLED;
                        }
                        if (!P2pLock.getInstance().isLocked()) {
                            Logs.d(TAG, "ConnectingState v2 lock p2p");
                            P2pLock.getInstance().lock(new P2pLock.LockListenerWithToken() {
                                @Override
                                public void onLock() {
                                    Logs.d(TAG, "ConnectingState v2 on p2p lock");
                                    if (PrivoTorStateMachine.this.getCurrentState() == mConnectingState) {
                                        PrivoTorStateMachine.this.sendMessage(MSG_SERVER_START_SCAN_CONNECT_V2);
                                    } else {
                                        Logs.d(TAG, "ConnectingState v2 state missed");
                                        P2pLock.getInstance().unlock();
                                    }
                                }

                                @Override
                                public void onLockFailed() {
                                    Logs.d(TAG, "ConnectingState v2 on p2p lock failed");
                                    PrivoTorStateMachine.this.sendMessage(MSG_P2P_LOCK_FAILED);
                                }

                                @Override
                                public void onUnlock() {
                                    Logs.d(TAG, "ConnectingState v2 on p2p unlock");
                                    PrivoTorStateMachine.this.sendMessage(MSG_CONNECT_DISCONNECT, mTerminal);
                                }
                            });
                            return HANDLED;
                        }
                        mDeferHandled = true;
                        mIDMManager.apiServerStartScanConnectV2((String) ((IDMPCV2GroupInfo) mIDMManager.mIDMPCGroupInfo).getPairInfo());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, CONNECTING_TIMEOUT_MILLIS);
                        return HANDLED;
                    // Secondary V1 takes no P2P lock; the pair info is cast to e_2 connection
                    // parameters.
                    case MSG_SERVER_START_SECONDARY_CONNECT_V1:
                        if (mDeferHandled) {
                            deferMessage(message);
                            sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                            return HANDLED;
                        }
                        mDeferHandled = true;
                        mIDMManager.apiServerStartSecondaryConnect((e_2) mIDMManager.mIDMPCGroupInfo.getPairInfo());
                        sendMessageDelayed(MSG_SERVER_CONNECT_TIMEOUT, CONNECTING_TIMEOUT_MILLIS);
                        return HANDLED;
                    case MSG_SERVER_START_SECONDARY_CONNECT_V2:
                        if (mDeferHandled) {
                            deferMessage(message);
                            sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                            return HANDLED;
                        }
                        mDeferHandled = true;
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class ConnectingToBeConfirmedState extends State {

            /**
             * Limit for MSG_SERVER_CONNECT_SUCCESS_V2 after a server accept.
             */
            public static final long ACCEPT_CONNECTING_TIMEOUT_MILLIS = 15 * 1000;

            /**
             * Limit for MSG_CLIENT_CONNECT_SUCCESS after a client accept.
             */
            public static final long CLIENT_ACCEPT_CONNECTING_TIMEOUT_MILLIS = 10 * 1000;

            private ConnectingToBeConfirmedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectingToBeConfirmedState");
                // A pending socket-interrupt disconnect, posted 5 s ahead by
                // disconnectAdvConnectionWhenSocketInterrupt, is discarded on entry.
                if (hasMessages(MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT)) {
                    removeMessages(MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT);
                }
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectingToBeConfirmedState process " + message.what);
                switch (message.what) {
                    // Server accept uses the same lock pattern: without the lock it is requested,
                    // and onLock re-posts the accept with mTerminal (delayed when
                    // needDelayStartP2p()) only while still in this state. With the lock the
                    // accept is sent with account type 2 and a 15 s timeout armed for that
                    // terminal; a null terminal does neither.
                    case MSG_SERVER_ACCEPT_CONNECT: {
                        boolean needDelay = needDelayStartP2p();
                        if (!P2pLock.getInstance().isLocked()) {
                            Logs.d(TAG, "ConnectingToBeConfirmedState lock p2p");
                            P2pLock.getInstance().lock(new P2pLock.LockListenerWithToken() {
                                @Override
                                public void onLock() {
                                    Logs.d(TAG, "ConnectingToBeConfirmedState on p2p lock");
                                    if (PrivoTorStateMachine.this.getCurrentState() == mConnectingToBeConfirmedState) {
                                        if (needDelay) {
                                            Logs.d(TAG, "MSG_SERVER_ACCEPT_CONNECT on p2p lock delay " + CONNECT_DELAY_MILLIS + " ms");
                                            PrivoTorStateMachine.this.sendMessageDelayed(MSG_SERVER_ACCEPT_CONNECT, mTerminal, CONNECT_DELAY_MILLIS);
                                        } else {
                                            PrivoTorStateMachine.this.sendMessage(MSG_SERVER_ACCEPT_CONNECT, mTerminal);
                                        }
                                    } else {
                                        Logs.d(TAG, "ConnectingToBeConfirmedState state missed");
                                        P2pLock.getInstance().unlock();
                                    }
                                }

                                @Override
                                public void onLockFailed() {
                                    Logs.d(TAG, "ConnectingToBeConfirmedState on p2p lock failed");
                                    PrivoTorStateMachine.this.sendMessage(MSG_P2P_LOCK_FAILED);
                                }

                                @Override
                                public void onUnlock() {
                                    Logs.d(TAG, "ConnectingToBeConfirmedState on p2p unlock");
                                    PrivoTorStateMachine.this.sendMessage(MSG_CONNECT_DISCONNECT, mTerminal);
                                }
                            });
                            return HANDLED;
                        }
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal != null) {
                            mIDMManager.apiServerAcceptConnection(terminal, 2);
                            sendMessageDelayed(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT, terminal, ACCEPT_CONNECTING_TIMEOUT_MILLIS);
                        }
                        return HANDLED;
                    }
                    // Rejects with account type 2 when a terminal is given and returns to
                    // EnabledState either way.
                    case MSG_SERVER_REJECT_CONNECT: {
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal != null) {
                            mIDMManager.apiServerRejectConnection(terminal, 2);
                        }
                        transitionTo(mEnabledState);
                        return HANDLED;
                    }
                    case MSG_CLIENT_START_SOFTAP_ADV_CONNECT:
                        return HANDLED;
                    // Client accept needs the current client service, otherwise the attempt is
                    // abandoned. The 10 s timeout carries the terminal resolved from the service
                    // endpoint so the timeout path can tear down and report it.
                    case MSG_CLIENT_ACCEPT_CONNECT:
                        if (mIDMManager.mIDMClientService == null) {
                            transitionTo(mEnabledState);
                            return HANDLED;
                        }
                        mIDMManager.apiClientAcceptAdvConnection(mIDMManager.mIDMClientService);
                        sendMessageDelayed(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT,
                                TerminalImpl.getInstance(mIDMManager.mIDMClientService.getEndpoint().c()),
                                CLIENT_ACCEPT_CONNECTING_TIMEOUT_MILLIS);
                        return HANDLED;
                    // Lock failure cancels queued starts and accepts and posts a reject for the
                    // stored peer, which this state handles next.
                    case MSG_P2P_LOCK_FAILED:
                        removeMessages(MSG_CLIENT_START_ADV_CONNECT);
                        removeMessages(MSG_SERVER_ACCEPT_CONNECT);
                        sendMessage(MSG_SERVER_REJECT_CONNECT, mTerminal);
                        return HANDLED;
                    // No success within 15 s of accepting: the advanced link is torn down (group
                    // info picks V1 or V2), failure is reported only for PCs, and the machine
                    // waits in DisconnectingState.
                    case MSG_SERVER_ACCEPT_CONNECT_TIMEOUT: {
                        Logs.d(TAG, "MSG_SERVER_ACCEPT_CONNECT_TIMEOUT");
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal != null) {
                            IDMGroupInfo groupInfo = mIDMManager.getIDMGroupInfo(terminal);
                            if (groupInfo != null) {
                                mIDMManager.apiServerDisconnectAdv(terminal, groupInfo);
                                if (terminal.isPC()) {
                                    mIDMManager.mCallback.onIdmTerminalConnectFail(groupInfo, terminal);
                                }
                            }
                        }
                        transitionTo(mDisconnectingState);
                        return HANDLED;
                    }
                    // Client success: the accept timeout is cancelled and, when the peer has an
                    // account group, the link is reported at level 2, or 6 when mIsSoftAp is set.
                    case MSG_CLIENT_CONNECT_SUCCESS: {
                        removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                        if (mIDMManager.mIDMClientService == null) {
                            transitionTo(mEnabledState);
                            return HANDLED;
                        }
                        TerminalImpl terminal = TerminalImpl.getInstance(mIDMManager.mIDMClientService.getEndpoint().c());
                        IDMGroupInfo groupInfo = mIDMManager.getAccountGroupInfo(terminal);
                        if (groupInfo != null) {
                            int type = 2;
                            if (mEnabledState.mIsSoftAp) {
                                type = 6;
                            }
                            mIDMManager.mCallback.onIdmTerminalConnected(groupInfo, terminal, type);
                        }
                        mTerminal = terminal;
                        transitionTo(mConnectedState);
                        return HANDLED;
                    }
                    // Cancel while waiting for confirmation rejects the stored peer with account
                    // type 2.
                    case MSG_CONNECT_CANCEL:
                        mIDMManager.apiServerRejectConnection(mTerminal, 2);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // Second confirmation request while one is pending: the newcomer is rejected
                    // if it has no group. If the current peer is grouped, a reject for it is
                    // posted and handled by this state next; otherwise the machine returns to
                    // EnabledState at once.
                    case MSG_SERVER_CONNECT_TO_BE_CONFIRMED: {
                        Logs.w(TAG, "ignore tobeconfrim when ConnectinToBeConfirmedState");
                        if (ConnectionManagerImpl.get().getGroupByTerminal((TerminalImpl) message.obj) == null) {
                            mIDMManager.apiServerRejectConnection((TerminalImpl) message.obj, 2);
                        }
                        boolean shouldQuit = false;
                        if (mTerminal != null && ConnectionManagerImpl.get().getGroupByTerminal(mTerminal) != null) {
                            mIDMManager.rejectAdvConnection(mTerminal);
                        } else {
                            shouldQuit = true;
                        }
                        if (shouldQuit) {
                            transitionTo(mEnabledState);
                        }
                        return HANDLED;
                    }
                    // V2 server success. Level is 2, or 6 for soft AP (arg1 1), with bit 0 added
                    // when the peer's basic link is recorded: soft AP with basic gives 6 | 1 = 7,
                    // plain Wi-Fi without basic stays 2. mIsSoftAp is updated before the callback
                    // so later queries see it.
                    case MSG_SERVER_CONNECT_SUCCESS_V2: {
                        removeMessages(MSG_SERVER_ACCEPT_CONNECT_TIMEOUT);
                        boolean isSoftAp = message.arg1 == 1;
                        int level = 2;
                        if (isSoftAp) {
                            level = 6;
                        }
                        mEnabledState.mIsSoftAp = isSoftAp;
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal != null) {
                            if (mIDMManager.mConnectedBasicTerminalIds.contains(terminal.getId())) {
                                level = level | 1;
                            }
                            IDMGroupInfo groupInfo = mIDMManager.getIDMGroupInfo(terminal);
                            if (groupInfo != null) {
                                mIDMManager.mCallback.onIdmTerminalConnected(groupInfo, terminal, level);
                            }
                        }
                        transitionTo(mConnectedState);
                        return HANDLED;
                    }
                    // Client failure or accept timeout: on timeout the advanced link is dropped
                    // first; both cases report failure (when an account group exists) and a
                    // level-2 disconnect, return to EnabledState and report soft AP down.
                    case MSG_CLIENT_CONNECT_FAIL:
                    case MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT: {
                        if (message.what == MSG_CLIENT_CONNECT_FAIL) {
                            removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                            Logs.w(TAG, "MSG_CLIENT_CONNECT_FAIL");
                        }
                        TerminalImpl t = (TerminalImpl) message.obj;
                        if (message.what == MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT) {
                            Logs.d(TAG, "MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT");
                            mIDMManager.apiClientDisconnectAdv(t);
                        }
                        IDMGroupInfo groupInfo = mIDMManager.getAccountGroupInfo(t);
                        if (groupInfo != null) {
                            mIDMManager.mCallback.onIdmTerminalConnectFail(groupInfo, t);
                        }
                        mIDMManager.mCallback.onIdmTerminalDisconnected(t, 2);
                        transitionTo(mEnabledState);
                        if (mEnabledState.mIsSoftAp) {
                            SynergySdkHelper.getInstance().onConnectSoftApStatus(false);
                        }
                        return HANDLED;
                    }
                    // Disconnect requests wait until the confirmation round ends.
                    case MSG_CONNECT_DISCONNECT:
                        deferMessage(message);
                        return HANDLED;
                    // The link ended while waiting: soft AP is reported down, a PC peer is
                    // reported failed with its PC or account group info, the client timeout is
                    // cancelled and the machine returns to EnabledState.
                    case MSG_CONNECT_DISCONNECT_SUCCESS: {
                        if (mEnabledState.mIsSoftAp) {
                            SynergySdkHelper.getInstance().onConnectSoftApStatus(false);
                        }
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal != null && terminal.isPC()) {
                            IDMGroupInfo groupInfo = mIDMManager.getPCGroupInfo(terminal);
                            if (groupInfo != null) {
                                mIDMManager.mCallback.onIdmTerminalConnectFail(groupInfo, terminal);
                            }
                        }
                        removeMessages(MSG_CLIENT_ACCEPT_CONNECT_TIMEOUT);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    }
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class ConnectedState extends State {

            private ConnectedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectedState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectedState process " + message.what);
                switch (message.what) {
                    // Explicit or socket-interrupt disconnect. Unless a disconnect success is
                    // already deferred, phones are torn down through the client and other peers
                    // through the server, which picks V1 or V2 from the adv_version extra. A null
                    // terminal skips the call but the machine still enters DisconnectingState.
                    case MSG_CONNECT_DISCONNECT:
                    case MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT:
                        if (message.what == MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT) {
                            Logs.d(TAG, "MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT");
                        }

                        if (!hasDeferredMessages(MSG_CONNECT_DISCONNECT_SUCCESS)) {
                            TerminalImpl t1 = (TerminalImpl) message.obj;
                            if (t1 != null) {
                                if (t1.isPhone()) {
                                    mIDMManager.apiClientDisconnectAdv(t1);
                                } else {
                                    mIDMManager.apiServerDisconnectAdv(t1);
                                }
                            }
                        }
                        transitionTo(mDisconnectingState);
                        return HANDLED;
                    // Link ended: the carried terminal is reported disconnected at level 2; with
                    // no terminal carried, mTerminal is reported instead, but only when it is a
                    // PC.
                    case MSG_CONNECT_DISCONNECT_SUCCESS: {
                        TerminalImpl t = (TerminalImpl) message.obj;
                        if (t != null) {
                            mIDMManager.mCallback.onIdmTerminalDisconnected(t, 2);
                        }
                        if (t == null && mTerminal != null && mTerminal.isPC()) {
                            mIDMManager.mCallback.onIdmTerminalDisconnected(mTerminal, 2);
                        }
                        transitionTo(mEnabledState);
                        return HANDLED;
                    }
                    // New server start or confirmation while linked: the current link is dropped
                    // (client call on a pad linked to a phone, server call otherwise) and the
                    // request deferred. It is replayed only after the next transition, normally
                    // once the disconnect success brings the machine back to EnabledState.
                    case MSG_SERVER_START_SCAN_CONNECT_V1:
                    case MSG_SERVER_START_SCAN_CONNECT_V2:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V1:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V2:
                    case MSG_SERVER_CONNECT_TO_BE_CONFIRMED:
                        if (DeviceUtils.isPadDevice() && mTerminal != null && mTerminal.isPhone()) {
                            mIDMManager.apiClientDisconnectAdv(mTerminal);
                        } else {
                            IDMGroupInfo groupInfo = mIDMManager.getIDMGroupInfo(mTerminal);
                            if (groupInfo != null) {
                                mIDMManager.apiServerDisconnectAdv(mTerminal, groupInfo);
                            }
                        }
                        deferMessage(message);
                        return HANDLED;
                    // A soft-AP start replaces a non-soft-AP link: tear down, report the
                    // disconnect, enter DisconnectingState and defer the start, which
                    // DisconnectingState defers again until EnabledState. With soft AP already up
                    // or no peer set, the start is ignored.
                    case MSG_CLIENT_START_SOFTAP_ADV_CONNECT:
                        if (!mEnabledState.mIsSoftAp && mTerminal != null) {
                            if (DeviceUtils.isPadDevice() && mTerminal != null && mTerminal.isPhone()) {
                                mIDMManager.apiClientDisconnectAdv(mTerminal);
                            } else {
                                IDMGroupInfo groupInfo = mIDMManager.getIDMGroupInfo(mTerminal);
                                if (groupInfo != null) {
                                    mIDMManager.apiServerDisconnectAdv(mTerminal, groupInfo);
                                }
                            }
                            mIDMManager.mCallback.onIdmTerminalDisconnected(mTerminal, 2);
                            transitionTo(mDisconnectingState);
                            deferMessage(message);
                        }
                        return HANDLED;
                    // Reject for a linked peer tears its advanced link down through the server and
                    // waits in DisconnectingState; a null terminal is ignored.
                    case MSG_SERVER_REJECT_CONNECT: {
                        TerminalImpl t0 = (TerminalImpl) message.obj;
                        if (t0 != null) {
                            IDMGroupInfo gi = mIDMManager.getIDMGroupInfo(t0);
                            if (gi != null) {
                                mIDMManager.apiServerDisconnectAdv(t0, gi);
                            }
                            transitionTo(mDisconnectingState);
                        }
                        return HANDLED;
                    }
                    // Accept while already linked reports the link again at level 2 with the PC or
                    // account group info, without any SDK call.
                    case MSG_SERVER_ACCEPT_CONNECT: {
                        TerminalImpl t2 = (TerminalImpl) message.obj;
                        if (t2 != null) {
                            IDMGroupInfo groupInfo = mIDMManager.getPCGroupInfo(t2);
                            if (groupInfo != null) {
                                mIDMManager.mCallback.onIdmTerminalConnected(groupInfo, t2, 2);
                            }
                        }
                        return HANDLED;
                    }
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class DisconnectingState extends State {

            public static final long DISCONNECTING_TIMEOUT_MILLIS = 3000;

            private DisconnectingState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "DisconnectingState");
                // Arms a 3 s limit on entry; a disconnect success removes it and returns to
                // EnabledState, and if it fires first the machine returns to EnabledState anyway.
                sendMessageDelayed(MSG_CONNECT_DISCONNECT_TIMEOUT, DISCONNECTING_TIMEOUT_MILLIS);
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "DisconnectingState process " + message.what);
                switch (message.what) {
                    case MSG_CONNECT_DISCONNECT_SUCCESS:
                        removeMessages(MSG_CONNECT_DISCONNECT_TIMEOUT);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    case MSG_CONNECT_DISCONNECT_TIMEOUT:
                        Logs.d(TAG, "disconnecting timeout");
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // New start or confirmation requests wait here and are replayed once the
                    // machine is back in EnabledState.
                    case MSG_SERVER_START_SCAN_CONNECT_V1:
                    case MSG_SERVER_START_SCAN_CONNECT_V2:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V1:
                    case MSG_SERVER_START_SECONDARY_CONNECT_V2:
                    case MSG_SERVER_CONNECT_TO_BE_CONFIRMED:
                    case MSG_CLIENT_START_ADV_CONNECT:
                    case MSG_CLIENT_START_SOFTAP_ADV_CONNECT:
                        deferMessage(message);
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        /**
         * Lets initIDMServer avoid restarting the server while a MSG_PROCESS_CONNECTED is still
         * queued.
         */
        public boolean hasProcessConnectedMsg() {
            return hasMessages(MSG_PROCESS_CONNECTED);
        }
    }

    /**
     * True when this device's terminal extras hold a nonzero p2pStatus: 0 gives no delay, any
     * other value delays the re-posted start by CONNECT_DELAY_MILLIS (1000 ms). Reads 0 when
     * ConnectionManagerImpl.get() is null.
     */
    public static boolean needDelayStartP2p() {
        int p2pStatus = 0;
        if (ConnectionManagerImpl.get() != null) {
            p2pStatus = ConnectionManagerImpl.get()
                    .myTerminal().getExtras()
                    .getInt("p2pStatus", 0);
        }
        return p2pStatus != 0;
    }

    /**
     * Base for the two server basic-link machines: one shared set of message codes lets
     * sendMessageToSrvStateMachine route by terminal type, plus the owning IDMManager and the 10 s
     * accept timeout.
     */
    public static class SrvBasicConnStateMachine extends StateMachine {

        public static final int MSG_PROCESS_CONNECTED = 1;

        public static final int MSG_PROCESS_DISCONNECTED = 2;

        public static final int MSG_AUTO_CONNECTING = 3;

        public static final int MSG_CONNECT_SUCCESS = 4;

        public static final int MSG_TO_BE_CONFIRMED = 5;

        public static final int MSG_SERVER_ACCEPT_CONNECT = 6;

        public static final int MSG_SERVER_REJECT_CONNECT = 7;

        public static final int MSG_SERVER_ACCEPT_TIMEOUT = 8;

        public static final int MSG_START_DISCOVERY = 11;

        public static final int MSG_DISCONNECT = 20;

        public static final int MSG_DISCONNECT_SUCCESS = 21;

        public final IDMManager mIDMManager;

        public static final long ACCEPT_TIMEOUT = 10 * 1000;

        public SrvBasicConnStateMachine(String name, Looper looper, IDMManager manager) {
            super(name, looper);
            this.mIDMManager = manager;
        }
    }

    /**
     * Server basic links with PC peers. Every working state sits under EnabledState, so
     * transitionTo(mEnabledState) from any of them exits the child, and MSG_PROCESS_DISCONNECTED
     * unhandled by a child resets the machine to DisabledState.
     */
    public static class SrvPCBasicConnStateMachine extends SrvBasicConnStateMachine {

        public static final String TAG = "SrvPCBasicConnStateMachine";

        public static final boolean DEBUG_VERBOSE = true;

        public final DisabledState mDisabledState = new DisabledState();

        public final EnabledState mEnabledState = new EnabledState();

        public final ConnectedState mConnectedState = new ConnectedState();

        public final ConnectingState mConnectingState = new ConnectingState();

        public final ConnectingToBeConfirmedState mConnectingToBeConfirmedState = new ConnectingToBeConfirmedState();

        public SrvPCBasicConnStateMachine(IDMManager manager) {
            super(TAG, Looper.getMainLooper(), manager);

            addState(mDisabledState);
            addState(mEnabledState);
            addState(mConnectedState, mEnabledState);
            addState(mConnectingState, mEnabledState);
            addState(mConnectingToBeConfirmedState, mEnabledState);

            setInitialState(mDisabledState);
        }

        public class DisabledState extends State {

            private DisabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "DisabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "DisabledState handle " + message.what);
                switch (message.what) {
                    case MSG_PROCESS_CONNECTED:
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // A discovery request before the SDK process is up re-runs checkAndInitIDM
                    // instead.
                    case MSG_START_DISCOVERY:
                        mIDMManager.checkAndInitIDM();
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class EnabledState extends State {

            private EnabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "EnabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "EnabledState handle " + message.what);
                switch (message.what) {
                    case MSG_PROCESS_DISCONNECTED:
                        transitionTo(mDisabledState);
                        return HANDLED;
                    // Same-account or already-linked PC (see onBasicConnStateToBeConfirmed):
                    // accepted with account type 1 without asking, then wait in ConnectingState.
                    case MSG_AUTO_CONNECTING: {
                        TerminalImpl t0 = (TerminalImpl) message.obj;
                        mIDMManager.apiServerAcceptConnection(t0, 1);
                        transitionTo(mConnectingState);
                        return HANDLED;
                    }
                    // Deferred so ConnectingToBeConfirmedState handles the replayed copy.
                    case MSG_TO_BE_CONFIRMED: // 连接等待确认
                        deferMessage(message);
                        transitionTo(mConnectingToBeConfirmedState);
                        return HANDLED;
                    // Drops the basic link through the server and returns to EnabledState from
                    // whichever child was active.
                    case MSG_DISCONNECT: {
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        mIDMManager.apiServerDisconnectBasic(terminal);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    }
                    case MSG_DISCONNECT_SUCCESS:
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // Discovery is only a trigger while disabled; once enabled it is swallowed.
                    case MSG_START_DISCOVERY:
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class ConnectingToBeConfirmedState extends State {

            private ConnectingToBeConfirmedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectingToBeConfirmedState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectingToBeConfirmedState handle " + message.what);
                TerminalImpl terminal;
                // Only a TerminalImpl payload is used; otherwise terminal is null and the accept
                // or reject call finds no client id and sends nothing.
                if (message.obj instanceof TerminalImpl) {
                    terminal = (TerminalImpl) message.obj;
                } else {
                    terminal = null;
                }
                switch (message.what) {
                    // User decision from acceptBasicConnection: accept with account type 1 and
                    // wait in ConnectingState; rejectBasicConnection leads to the reject below.
                    case MSG_SERVER_ACCEPT_CONNECT: // 允许本次连接
                        mIDMManager.apiServerAcceptConnection(terminal, 1);
                        transitionTo(mConnectingState);
                        return HANDLED;
                    case MSG_SERVER_REJECT_CONNECT: // 拒绝本次连接
                        mIDMManager.apiServerRejectConnection(terminal, 1);
                        transitionTo(mEnabledState);
                        return HANDLED;
                    // If the peer is already in a current group (not as this device) nothing
                    // happens and the state keeps waiting. Otherwise a group built from the basic
                    // connection is joined; with an enabled PC group a soft-AP request (arg1 1) is
                    // accepted into that group directly, and other requests go to the upper layer
                    // for confirmation.
                    case MSG_TO_BE_CONFIRMED: {
                        boolean isCurrentTerminalConnected = false;
                        for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
                            for (Terminal t : group.getTerminals()) {
                                if (TextUtils.equals(t.getId(), terminal.getId())
                                        && !Objects.equals(t, ConnectionManagerImpl.get().myTerminal())) {
                                    isCurrentTerminalConnected = true;
                                    break;
                                }
                            }
                        }
                        boolean isSoftAp = false;
                        if (message.arg1 == 1) {
                            isSoftAp = true;
                        }

                        Logs.d(TAG, "isCurrentTerminalConnected:" + isCurrentTerminalConnected + "," + isSoftAp);
                        if (!isCurrentTerminalConnected) {
                            IDMPCV2GroupInfo groupInfo = IDMPCV2GroupInfo.makeGroupInfoByBasicConn(terminal);
                            Mirror.getService().joinGroup(groupInfo);
                            if (mIDMManager.hasPCGroupInfo()) {
                                ConnectionManagerImpl manager = ConnectionManagerImpl.get();
                                if (isSoftAp) {
                                    GroupImpl groupByTerminal = manager.getGroupByTerminal(terminal);
                                    if (groupByTerminal != null) {
                                        manager.acceptJoin(groupByTerminal, terminal);
                                    }
                                } else {
                                    mIDMManager.mCallback.onIdmTerminalTobeConfirmed(mIDMManager.mIDMPCGroupInfo, terminal);
                                }
                            } else {
                                Logs.w(TAG, "has no pc group");
                            }
                        }
                        return HANDLED;
                    }
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class ConnectingState extends State {

            private ConnectingState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectingState");
                // The 10 s accept limit is armed on entry and removed on exit, so it never fires
                // after the visit ends.
                sendMessageDelayed(MSG_SERVER_ACCEPT_TIMEOUT, ACCEPT_TIMEOUT);
            }

            @Override
            public void exit() {
                removeMessages(MSG_SERVER_ACCEPT_TIMEOUT);
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectingState handle " + message.what);
                switch (message.what) {
                    // Link up: the peer id is recorded so ConnectedState reacts only to that
                    // terminal's disconnect.
                    case MSG_CONNECT_SUCCESS: {
                        Terminal connectedTerminal = (TerminalImpl) message.obj;
                        mConnectedState.setTerminalId(connectedTerminal.getId());
                        transitionTo(mConnectedState);
                        return HANDLED;
                    }
                    // Repeated requests during an attempt are swallowed.
                    case MSG_TO_BE_CONFIRMED:
                    case MSG_AUTO_CONNECTING:
                        return HANDLED;
                    case MSG_SERVER_ACCEPT_TIMEOUT:
                        transitionTo(mEnabledState);
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }
        }

        public class ConnectedState extends State {

            public String mConnectedId = "";

            private ConnectedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectedState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectedState handle " + message.what);
                switch (message.what) {
                    case MSG_AUTO_CONNECTING:
                    case MSG_TO_BE_CONFIRMED:
                        return HANDLED;
                    case MSG_PROCESS_DISCONNECTED:
                        transitionTo(mDisabledState);
                        return HANDLED;
                    // Only the recorded peer's disconnect returns to EnabledState; other terminals
                    // are ignored.
                    case MSG_DISCONNECT_SUCCESS:
                        if (((TerminalImpl) message.obj).getId().equals(mConnectedId)) {
                            transitionTo(mEnabledState);
                        }
                        return HANDLED;
                    default:
                        return NOT_HANDLED;
                }
            }

            public void setTerminalId(String id) {
                mConnectedId = id;
            }
        }
    }

    /**
     * Server basic links with pad peers. There is no confirmation step: MSG_CONNECT_SUCCESS, from
     * connect() or onV2PCBasicConnStateConnected, goes straight from EnabledState to
     * ConnectedState.
     */
    public static class SrvPadBasicConnStateMachine extends SrvBasicConnStateMachine {

        public static final String TAG = "SrvPadBasicConnStateMachine";

        public static final boolean DEBUG_VERBOSE = true;

        public final DisabledState mDisabledState = new DisabledState();

        public final EnabledState mEnabledState = new EnabledState();

        public final ConnectedState mConnectedState = new ConnectedState();

        public SrvPadBasicConnStateMachine(IDMManager manager) {
            super(TAG, Looper.getMainLooper(), manager);

            addState(mDisabledState);
            addState(mEnabledState);
            addState(mConnectedState, mEnabledState);

            setInitialState(mDisabledState);
        }

        public class DisabledState extends State {

            private DisabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "DisabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "DisabledState handle " + message.what);
                switch (message.what) {
                    case MSG_PROCESS_CONNECTED:
                        transitionTo(mEnabledState);
                        return HANDLED;
                    case MSG_START_DISCOVERY:
                        mIDMManager.checkAndInitIDM();
                        return HANDLED;
                }
                return NOT_HANDLED;
            }
        }

        public class EnabledState extends State {

            private EnabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "EnabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "EnabledState handle " + message.what);
                switch (message.what) {
                    case MSG_PROCESS_DISCONNECTED:
                        transitionTo(mDisabledState);
                        return HANDLED;
                    // The id is recorded before the transition so ConnectedState can match later
                    // disconnects.
                    case MSG_CONNECT_SUCCESS: {
                        Terminal connectedTerminal = (TerminalImpl) message.obj;
                        mConnectedState.setTerminalId(connectedTerminal.getId());
                        transitionTo(mConnectedState);
                        return HANDLED;
                    }
                    case MSG_START_DISCOVERY:
                        return HANDLED;
                }
                return NOT_HANDLED;
            }
        }

        public class ConnectedState extends State {

            public String mConnectedId = "";

            private ConnectedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ConnectedState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ConnectedState handle " + message.what);
                switch (message.what) {
                    // Only the linked peer can be disconnected: the server drops its basic link,
                    // the id is cleared and the machine returns to EnabledState; other terminals
                    // are ignored.
                    case MSG_DISCONNECT: {
                        TerminalImpl terminal = (TerminalImpl) message.obj;
                        if (terminal.getId().equals(mConnectedId)) {
                            mIDMManager.apiServerDisconnectBasic(terminal);
                            mConnectedId = "";
                            transitionTo(mEnabledState);
                        }
                        return HANDLED;
                    }
                    case MSG_DISCONNECT_SUCCESS:
                        // A disconnect success for the linked peer returns to EnabledState.
                        if (((TerminalImpl) message.obj).getId().equals(mConnectedId)) {
                            transitionTo(mEnabledState);
                        }
                        return NOT_HANDLED;
                }
                return NOT_HANDLED;
            }

            public void setTerminalId(String id) {
                mConnectedId = id;
            }
        }
    }

    /**
     * Client basic-link machine. ClientState sits under EnabledState and is the parent of
     * ClientConnectingState and ClientConnectedState, so while connecting or connected a
     * MSG_START_DISCOVERY stops at ClientState; discovery starts only when EnabledState itself is
     * current, while stop requests fall through to it from any child.
     */
    public static class CliBasicConnStateMachine extends StateMachine {

        public static final String TAG = "CliBasicConnStateMachine";

        public static final boolean DEBUG_VERBOSE = true;

        public static final int MSG_PROCESS_CONNECTED = 1;

        public static final int MSG_PROCESS_DISCONNECTED = 2;

        public static final int MSG_START_DISCOVERY = 11;

        public static final int MSG_STOP_DISCOVERY = 12;

        public static final int MSG_CLIENT_FOUND_SAME_ACCOUNT_SERVICE = 101;

        public static final int MSG_CLIENT_INVITE = 102;

        public static final int MSG_DISCONNECT = 301;

        public static final int MSG_DISCONNECT_SUCCESS = 303;

        public static final int MSG_CLIENT_CONNECT_SERVICE_SUCCESS = 201;

        public static final int MSG_CLIENT_CONNECT_SERVICE_FAIL = 202;

        public static final int MSG_CLIENT_CONNECT_SERVICE_TIMEOUT = 203;

        public final DisabledState mDisabledState = new DisabledState();

        public final EnabledState mEnabledState = new EnabledState();

        public final ClientState mClientState = new ClientState();

        public final ClientConnectingState mClientConnectingState = new ClientConnectingState();

        public final ClientConnectedState mClientConnectedState = new ClientConnectedState();

        public final IDMManager mIDMManager;

        public CliBasicConnStateMachine(IDMManager manager) {
            super(TAG, Looper.getMainLooper());

            this.mIDMManager = manager;
            addState(mDisabledState);
            addState(mEnabledState);
            addState(mClientState, mEnabledState);
            addState(mClientConnectingState, mClientState);
            addState(mClientConnectedState, mClientState);
            setInitialState(mDisabledState);
        }

        public class DisabledState extends State {

            private DisabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "DisabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                switch (message.what) {
                    case MSG_PROCESS_CONNECTED:
                        transitionTo(mEnabledState);
                        // The discovery request is queued before the transition takes effect, so
                        // it is processed in EnabledState.
                        sendStartDiscoveryMsgIfNeed("", 0);
                        return HANDLED;
                    case MSG_START_DISCOVERY:
                        mIDMManager.checkAndInitIDM();
                        return HANDLED;
                }
                return NOT_HANDLED;
            }
        }

        public class EnabledState extends State {

            private EnabledState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "EnabledState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "EnabledState process " + message.what);
                switch (message.what) {
                    case MSG_PROCESS_DISCONNECTED:
                        transitionTo(mDisabledState);
                        return HANDLED;
                    // apiClientStartDiscovery has its own guards (Bluetooth, handoff, screen,
                    // already discovering) and may do nothing.
                    case MSG_START_DISCOVERY:
                        mIDMManager.apiClientStartDiscovery();
                        return HANDLED;
                    case MSG_STOP_DISCOVERY:
                        mIDMManager.apiClientStopDiscovery();
                        return HANDLED;
                    // A found same-account service or an NFC invite both start a basic connect;
                    // for an invite the NFC manager is told first. The service becomes
                    // mIDMClientService before the connect call so status callbacks can match its
                    // serviceId.
                    case MSG_CLIENT_FOUND_SAME_ACCOUNT_SERVICE:
                    case MSG_CLIENT_INVITE: {
                        IDMClientService.Stub service = (IDMClientService.Stub) message.obj;
                        if (message.what == MSG_CLIENT_INVITE) {
                            String serviceId = service.getServiceId();
                            NfcConnectManager.getInstance().onClientInvitationAccepted(serviceId);
                            Logs.d("NfcConnectManager", "Invitation start CONNECT");
                        }
                        transitionTo(mClientConnectingState);
                        mIDMManager.mIDMClientService = service;
                        mIDMManager.apiClientConnectBasicService(service);
                        return HANDLED;
                    }
                    // A success arriving in EnabledState is deferred and the machine moves to
                    // ClientConnectingState, where the replayed copy joins the group.
                    case MSG_CLIENT_CONNECT_SERVICE_SUCCESS:
                        deferMessage(message);
                        transitionTo(mClientConnectingState);
                        return HANDLED;
                }
                return NOT_HANDLED;
            }
        }

        public class ClientState extends State {

            private ClientState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ClientState");
            }

            @Override
            public boolean processMessage(Message message) {
                // Returning true (HANDLED) only for MSG_START_DISCOVERY blocks discovery while a
                // child is active; everything else falls through to EnabledState.
                return message.what == MSG_START_DISCOVERY;
            }
        }

        public class ClientConnectingState extends State {

            public static final long CONNECT_TIMEOUT_MILLIS = 10 * 1000;

            public static final long RETRY_START_DISCOVERY_INTERVAL = 10 * 1000;

            /**
             * TRY_TIMES 2 allows two discovery restarts per service, spaced by multiples of
             * RETRY_START_DISCOVERY_INTERVAL.
             */
            public static final int TRY_TIMES = 2;

            /**
             * Retry counters keyed by serviceId; cleared on success, on giving up and when an NFC
             * invitation is involved.
             */
            public final Map<String, Integer> mRetryMap = new ConcurrentHashMap<>();

            private ClientConnectingState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ClientConnectingState");
                // Connect limit armed on entry and removed on exit.
                sendMessageDelayed(MSG_CLIENT_CONNECT_SERVICE_TIMEOUT, CONNECT_TIMEOUT_MILLIS);
            }

            @Override
            public void exit() {
                removeMessages(MSG_CLIENT_CONNECT_SERVICE_TIMEOUT);
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ClientConnectingState process " + message.what);
                switch (message.what) {
                    case MSG_CLIENT_CONNECT_SERVICE_FAIL:
                    // Connect failure or 10 s timeout: the NFC invitation for this service is
                    // ended as failed and the machine returns to EnabledState. A retry, as a
                    // delayed discovery, follows only if no invitation had failed and none is in
                    // progress.
                    case MSG_CLIENT_CONNECT_SERVICE_TIMEOUT: {
                        String serviceId = mIDMManager.mIDMClientService.getServiceId();
                        if (!mRetryMap.containsKey(serviceId)) {
                            mRetryMap.put(serviceId, 1);
                        }
                        boolean invitationFailed = NfcConnectManager.getInstance().isClientInvitationFailed(serviceId);
                        NfcConnectManager.getInstance().onClientInvitationEnd(serviceId, false);
                        transitionTo(mEnabledState);
                        if (!invitationFailed && NfcConnectManager.getInstance().clientNotInvitationState()) {
                            // Example for one service: first failure stores 1, waits 1 × 10 s and
                            // stores 2; second waits 2 × 10 s and stores 3; third sees 3 >
                            // TRY_TIMES, clears the map and stops.
                            Integer retryTime = mRetryMap.get(serviceId);
                            if (retryTime == null || retryTime > TRY_TIMES) {
                                Logs.d(TAG, "try times achieve: " + retryTime);
                                if (retryTime != null) {
                                    mRetryMap.clear();
                                }
                                return HANDLED;
                            }
                            sendStartDiscoveryMsgIfNeed("ClientConnectingState " + message.what + " ", retryTime * RETRY_START_DISCOVERY_INTERVAL);
                            mRetryMap.put(serviceId, retryTime + 1);
                        } else {
                            mRetryMap.clear();
                            Logs.d(TAG, "client Invitation State");
                        }
                        return HANDLED;
                    }
                    // Success: retries reset, the invitation ends as successful, and an account
                    // group built from the terminal is joined before ClientConnectedState is
                    // entered.
                    case MSG_CLIENT_CONNECT_SERVICE_SUCCESS: {
                        mRetryMap.clear();
                        NfcConnectManager.getInstance().onClientInvitationEnd(mIDMManager.mIDMClientService.getServiceId(), true);

                        IDMAccountGroupInfo groupInfo = IDMAccountGroupInfo.makeGroupInfo((TerminalImpl) message.obj);
                        Mirror.getService().joinGroup(groupInfo);
                        transitionTo(mClientConnectedState);
                        return HANDLED;
                    }
                    // New invite while connecting: the same serviceId keeps the current attempt; a
                    // different one marks the new invitation accepted, disconnects the current
                    // service through SilenceControl, returns to EnabledState and re-posts the
                    // invite after 1 s so EnabledState handles it.
                    case MSG_CLIENT_INVITE: {
                        Logs.e("NfcConnectManager", "Invitation in connecting");
                        IDMClientService.Stub inviteService = (IDMClientService.Stub) message.obj;
                        IDMClientService.Stub currentService = mIDMManager.mIDMClientService;
                        if (inviteService == null || currentService == null) {
                            Logs.e("NfcConnectManager", "inviteService null:" + (inviteService == null) + ",currentService null:" + (currentService == null));
                        } else {
                            if (inviteService.getServiceId().equals(currentService.getServiceId())) {
                                Logs.e("NfcConnectManager", "do nothing, use old one");
                            } else {
                                // 选新的，断开旧的
                                Logs.e("NfcConnectManager", "disconnect old one");
                                NfcConnectManager.getInstance().onClientInvitationAccepted(inviteService.getServiceId());
                                SilenceControl.clientSilenceDisconnect(mIDMManager, currentService);
                                transitionTo(mEnabledState);
                                sendMessageDelayed(MSG_CLIENT_INVITE, inviteService, 1000);
                            }
                        }
                        return HANDLED;
                    }
                }
                return NOT_HANDLED;
            }
        }

        public class ClientConnectedState extends State {

            /**
             * Delay before discovery is requested again after the basic link drops.
             */
            public static final long RETRY_START_DISCOVERY_INTERVAL = 5 * 1000;

            private ClientConnectedState() {
            }

            @Override
            public void enter() {
                Logs.d(TAG, "ClientConnectedState");
            }

            @Override
            public boolean processMessage(Message message) {
                Logs.d(TAG, "ClientConnectedState process " + message.what);
                switch (message.what) {
                    // Local disconnect request: leave the connected state; the client link is
                    // dropped only when the terminal is a phone, using the current client service.
                    case MSG_DISCONNECT: {
                        transitionTo(mEnabledState);
                        TerminalImpl en = (TerminalImpl) message.obj;
                        if (en != null && en.isPhone()) {
                            mIDMManager.apiClientDisconnectBasic(mIDMManager.mIDMClientService);
                        }
                        return HANDLED;
                    }
                    // Link dropped: a level-1 disconnect is reported, an advanced link to the same
                    // terminal is forced down (force skips the soft-AP guard in
                    // disconnectAdvConnection), any NFC invitation ends as failed, and discovery
                    // is requested 5 s later unless an invitation failed or is still running.
                    case MSG_DISCONNECT_SUCCESS: {
                        transitionTo(mEnabledState);
                        Object object = message.obj;
                        if (object instanceof TerminalImpl) {
                            TerminalImpl terminal = (TerminalImpl) object;
                            mIDMManager.mCallback.onIdmTerminalDisconnected(terminal, 1);
                            if (terminal.isAdvConnected()) {
                                mIDMManager.disconnectAdvConnection(terminal, true);
                            }
                        }

                        String serviceId = mIDMManager.mIDMClientService.getServiceId();
                        boolean invitationFailed = NfcConnectManager.getInstance().isClientInvitationFailed(serviceId);
                        NfcConnectManager.getInstance().onClientInvitationEnd(serviceId, false);
                        if (!invitationFailed && NfcConnectManager.getInstance().clientNotInvitationState()) {
                            sendStartDiscoveryMsgIfNeed("ClientConnectedState ", RETRY_START_DISCOVERY_INTERVAL);
                        }
                        return HANDLED;
                    }
                    case MSG_CLIENT_INVITE: {
                        IDMClientService.Stub service = (IDMClientService.Stub) message.obj;
                        String serviceIdInvite = service.getServiceId();
                        NfcConnectManager.getInstance().onClientInvitationAccepted(serviceIdInvite);
                        // When the check is true the invite is re-posted after 1 s and examined
                        // again in this state; when false it only logs.
                        if (NfcConnectManager.getInstance().checkClientGroups()) {
                            // 旧的group需要先退出，这里延迟处理
                            Logs.e("NfcConnectManager", "Invitation delay 1s for exit old");
                            sendMessageDelayed(MSG_CLIENT_INVITE, service, 1000);
                        } else {
                            Logs.e("NfcConnectManager", "Invitation in connected but no group");
                        }
                        return HANDLED;
                    }
                }
                return NOT_HANDLED;
            }
        }

        /**
         * Central path for starting discovery: skipped while an NFC client invitation is in
         * progress, and at most one MSG_START_DISCOVERY is queued, so a second call before the
         * first runs is only logged, even with a different delay. className only prefixes the log
         * line.
         */
        public void sendStartDiscoveryMsgIfNeed(String className, long delay) {
            if (!NfcConnectManager.getInstance().clientNotInvitationState()) {
                Logs.e(TAG, "client in invitation, ignore start discovery");
                return;
            }

            if (!hasMessages(MSG_START_DISCOVERY)) {
                if (delay > 0) {
                    Logs.d(TAG, className + "send MSG_START_DISCOVERY delay");
                    sendMessageDelayed(MSG_START_DISCOVERY, delay);
                } else {
                    Logs.d(TAG, className + "send MSG_START_DISCOVERY");
                    sendMessage(MSG_START_DISCOVERY);
                }
            } else {
                Logs.w(TAG, className + "already has MSG_START_DISCOVERY");
            }
        }

        /**
         * Called from apiClientStopDiscovery so a queued or delayed start does not undo a stop.
         */
        public void removeDiscoveryMsg() {
            if (hasMessages(MSG_START_DISCOVERY)) {
                Logs.w(TAG, " remove MSG_START_DISCOVERY");
                removeMessages(MSG_START_DISCOVERY);
            } else {
                Logs.w(TAG, " no need remove MSG_START_DISCOVERY");
            }
        }
    }

    /**
     * Registered by initIDMClient. It reacts only to ACTION_ENDPOINT_FOUND whose verify status
     * equals VERIFIED_SUCCEED (a missing extra reads 0): client devices request discovery and
     * server devices send MSG_START_DISCOVERY to the PC server machine.
     */
    public class Receiver extends BroadcastReceiver {

        public static final String ACTION_ENDPOINT_FOUND = "com.xiaomi.mi_connect_service.mi_mirror_endpoint_found";

        public static final String EXTRA_VERIFY_STATUS = "verifystatus";

        private Receiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logs.d(TAG, "onReceive " + intent);
            String action = intent == null ? null : intent.getAction();
            if (ACTION_ENDPOINT_FOUND.equals(action)
                    && intent.getIntExtra(EXTRA_VERIFY_STATUS, 0) == a_2.k.VERIFIED_SUCCEED.e()) {
                TerminalImpl myTerminal = ConnectionManagerImpl.get().myTerminal();
                if (myTerminal.isClient()) {
                    mCliBasicConnStateMachine.sendStartDiscoveryMsgIfNeed("ACTION_ENDPOINT_FOUND ", 0);
                }
                if (myTerminal.isServer()) {
                    mSrvPCBasicConnStateMachine.sendMessage(SrvBasicConnStateMachine.MSG_START_DISCOVERY);
                }
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_ENDPOINT_FOUND);
            Mirror.getInstance().registerReceiver(this, intentFilter);
        }

        public void unregister() {
            Mirror.getInstance().unregisterReceiver(this);
        }
    }

    /**
     * Account type of a basic connection request: isOldVersion is true for 0 or negative values
     * and isSameAccount only for exactly SAME_ACCOUNT (2), so a combined value such as 3 is
     * neither.
     */
    public static class BasicAccountType {

        // 旧版本
        public static final int UNDEFINED = 0;

        // 同一小米账号
        public static final int SAME_ACCOUNT = 1 << 1;

        public final int mAccountType;

        public BasicAccountType(int type) {
            this.mAccountType = type;
        }

        public boolean isOldVersion() {
            return this.mAccountType <= UNDEFINED;
        }

        public boolean isSameAccount() {
            return this.mAccountType == SAME_ACCOUNT;
        }
    }

    /**
     * Takes this device's id bytes from the server if it exists, else from the client, decodes
     * them as UTF-8 and stores them as my terminal's id; with neither object or a null result
     * nothing changes.
     */
    public void refreshIdHash() {
        byte[] id = null;
        if (mIDMServer != null) {
            id = mIDMServer.d();
        } else if (mIDMClient != null) {
            id = mIDMClient.d();
        }
        if (id != null) {
            ConnectionManagerImpl.get().myTerminal().setMySelfId(new String(id, StandardCharsets.UTF_8));
        }
    }

    /**
     * Pushes fresh server data to a running server. It needs the server role and passes the tablet
     * version check; if the server objects are missing or PrivoTorStateMachine is still in
     * DisabledState, it falls back to checkAndInitIDM.
     */
    public void updateIDMServer() {
        Logs.d(TAG, "updateIDMServer");
        if (!TerminalImpl.getMySelf().isServer()) {
            return;
        }

        if (disablePCForLowIDMVersion()) {
            Logs.d(TAG, "reRegisterIDMServer not hope idm version code");
            return;
        }

        if (mIDMServer != null && mIDMServerService != null &&
                !(mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.DisabledState)) {
            byte[] data = buildServerData();
            Logs.d(TAG, "updateIDMServer data=" + Arrays.toString(data));
            j0.g param = new j0.g(mIDMServerService);
            param.b(1);
            param.c(0);
            // The data bytes become a String using the platform default charset.
            param.a(new String(data));
            mIDMServer.a(param);
        } else {
            checkAndInitIDM();
        }
    }

    /**
     * Gate for all SDK setup: fails on unsupported models or with Bluetooth off. Otherwise both
     * sides are tried, each returning early when this device lacks that role, so true only means
     * the gates passed. Repeated calls create each SDK object only once.
     */
    private boolean checkAndInitIDM() {

        if (!SystemUtils.isModelSupport(Mirror.getInstance())) {
            Logs.w(TAG, "checkAndInitIDM fail, dont support current device");
            return false;
        }

        if (!SensorController.isBTEnable()) {
            Logs.d(TAG, "checkAndInitIDM fail, bt enable is false");
            return false;
        }

        Logs.d(TAG, "checkAndInitIDM");
        initIDMServer();
        initIDMClient();

        return true;
    }

    /**
     * 关闭热点和副WiFi
     * @param softAp 是否关闭热点
     * @param slaveWifi 是否关闭副WiFi
     */
    private void closeSoftApAndSlaveWifi(boolean softAp, boolean slaveWifi) {
        // Each part acts only when requested and currently on.
        if (softAp && NetworkUtils.isWifiApEnable(Mirror.getInstance())) {
            NetworkUtils.stopWifiAp(Mirror.getInstance());
        }

        if (slaveWifi && mSlaveWifiUtils.isSlaveWifiEnabled()) {
            mSlaveWifiUtils.setWifiSlaveEnabled(false);
            // Marks slave Wi-Fi for resumption; PrivoTorStateMachine EnabledState.enter() calls
            // resumeSlaveWifi.
            Mirror.getService().setNeedSlaveWifiResume(true);
        }
    }

    /**
     * True on tablets whose installed service package version is below 70; server setup and
     * updates are skipped then.
     */
    public static boolean disablePCForLowIDMVersion() {
        return Build.IS_TABLET && DeviceUtils.getPackageVersion(Mirror.getInstance(),
                "com.xiaomi.mi_connect_service") < 70;
    }

    /**
     * Requires the server role, no low-version block, and either the CTA consent flag or a
     * logged-in account. The SDK object and its process callbacks are created once and reused
     * afterwards.
     */
    private void initIDMServer() {
        if (!TerminalImpl.getMySelf().isServer()) {
            return;
        }

        if (disablePCForLowIDMVersion()) {
            Logs.d(TAG, "initIDMServer not hope idm version code");
            return;
        }

        boolean isCTAAgree = SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance());
        boolean isMiAccountLogin = DeviceUtils.isMiAccountLogin(Mirror.getInstance());
        if (!isCTAAgree && !isMiAccountLogin) {
            Logs.d(TAG, "initIDMServer ignore. isCTAAgree=" + isCTAAgree + ",isMiAccountLogin=" + isMiAccountLogin);
            return;
        }

        if (this.mIDMServer == null) {
            this.mIDMServerService = new IDMServerService.Skeleton(this);
            this.mIDMServer = new j0(Mirror.getInstance(),
                    CLIENT_ID, new h0() {
                @Override
                public void onProcessConnected() {
                    // Registration is posted once (hasCallbacks check), the error count resets and
                    // the three machines that serve the server role leave DisabledState.
                    Logs.d(IDMManager.TAG, "initIDMServer, onProcessConnected.");
                    if (!Mirror.getInstance().getMainHandler().hasCallbacks(mRegisterIDMServer)) {
                        Mirror.getInstance().getMainHandler().post(mRegisterIDMServer);
                    }
                    mProcessErrorCount = 0;
                    mSrvPCBasicConnStateMachine.sendMessage(SrvBasicConnStateMachine.MSG_PROCESS_CONNECTED);
                    mSrvPadBasicConnStateMachine.sendMessage(SrvBasicConnStateMachine.MSG_PROCESS_CONNECTED);
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_CONNECTED);
                }

                @Override
                public void onProcessConnectionError(a_2.f_2 errorCode) {
                    // The advanced machine is disabled, every current group is exited via the main
                    // handler, the connected notification is cancelled and a limited re-init is
                    // scheduled.
                    Logs.e(IDMManager.TAG, "IDMServer onProcessConnectionError errorCode = " + errorCode);
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_DISCONNECTED);
                    if (ConnectionManagerImpl.get() != null) {
                        for (Group currentGroup : ConnectionManagerImpl.get().getCurrentGroups()) {
                            Mirror.getInstance().getMainHandler().post(() -> {
                                ConnectionManagerImpl.get().exit(currentGroup);
                            });
                        }
                    }
                    try {
                        NotificationUtils.cancelConnectedNotification();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    postCheckAndInitIDMForProcessErr();
                }

                @Override
                public void onProcessDisconnected() {
                    // Handled the same way as a connection error.
                    Logs.w(IDMManager.TAG, "IDMServer onProcessDisconnected");
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_DISCONNECTED);
                    if (ConnectionManagerImpl.get() != null) {
                        for (Group currentGroup : ConnectionManagerImpl.get().getCurrentGroups()) {
                            Mirror.getInstance().getMainHandler().post(() -> {
                                ConnectionManagerImpl.get().exit(currentGroup);
                            });
                        }
                    }
                    try {
                        NotificationUtils.cancelConnectedNotification();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    postCheckAndInitIDMForProcessErr();
                }
            });
        }

        // With the advanced machine disabled and no MSG_PROCESS_CONNECTED queued, the registration
        // flag is reset and mIDMServer.g() is called, logged as starting init; with the process
        // already up but not registered, registration is posted once.
        if (mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.DisabledState &&
                !mPrivoTorStateMachine.hasProcessConnectedMsg()) {
            Logs.d(TAG, "start init idm server and err count = " + mProcessErrorCount);
            mIsIDMServerRegister.set(false);
            this.mIDMServer.g();
        } else if (!mIsIDMServerRegister.get()) {
            Logs.d(TAG, "register idm server");
            if (!Mirror.getInstance().getMainHandler().hasCallbacks(mRegisterIDMServer)) {
                Mirror.getInstance().getMainHandler().post(mRegisterIDMServer);
            }
        }
    }

    private void registerIDMServer() {
        if (!SensorController.isBTEnable()) {
            Logs.d(TAG, "registerIDMServer fail, bt enable is false");
            return;
        }
        // The data is built on the calling thread; the registration runs through Mirror.execute,
        // and the flag becomes true only after server.a(param) returns without throwing.
        final byte[] data = buildServerData();
        Logs.d(TAG, "registerIDMServer data=" + Arrays.toString(data));
        Mirror.execute("registerIDMServer", () -> {
            mIDMServer.k();
            j0 server = mIDMServer;
            j0.f_2 param = new j0.f_2(mIDMServerService);
            param.a(data);
            param.b(data);
            param.b(1);
            e0 connConfig = new e0();
            connConfig.a(1);
            param.a(connConfig);
            param.a(15);
            server.a(param);
            mIsIDMServerRegister.set(true);
        });
    }

    // 第4位为handoff开关，低3位为版本号
    public byte[] buildServerData() {
        // Bit 3 carries the handoff flag and the low bits the value 4: enabled gives (1 << 3) + 4
        // = 12, disabled gives 4. checkAppData reads this layout as version 4 plus the handoff
        // bit.
        int handoffEnable = ConnectionManagerImpl.get().myTerminal().isPadHandOffEnabled() ? 1 : 0;
        return new byte[]{(byte) ((handoffEnable << 3) + 4)};
    }

    /**
     * Requires the client role, pad support and a logged-in account. The client, its service
     * factory and the mReceiver registration happen once; the factory wraps only SERVICE_TYPE
     * services as IDMClientService.Stub, which CliBasicConnStateMachine later casts message
     * payloads to.
     */
    private void initIDMClient() {

        if (!TerminalImpl.getMySelf().isClient()) {
            return;
        }

        if (!DeviceUtils.isSupportPad()) {
            return;
        }

        boolean isMiAccountLogin = DeviceUtils.isMiAccountLogin(Mirror.getInstance());
        if (!isMiAccountLogin) {
            Logs.d(TAG, "initIDMClient ignore.");
            return;
        }

        if (this.mIDMClient == null) {
            this.mIDMClient = new g0(Mirror.getInstance(),
                    CLIENT_ID, new m0() {
                @Override
                public k0 createIdmService(g0 client, IDMServiceProto$IDMService iDMService) {
                    if (iDMService != null &&
                            SERVICE_TYPE.equals(iDMService.getType())) {
                        return new IDMClientService.Stub(client, iDMService);
                    }
                    return null;
                }
            }, new h0() {
                @Override
                public void onProcessConnected() {
                    // A new process link resets mDiscovering and the error count and hands
                    // mClientCallback to the client before the machines leave DisabledState.
                    mDiscovering = false;
                    mProcessErrorCount = 0;
                    mIDMClient.a(mClientCallback, null);
                    mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_PROCESS_CONNECTED);
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_CONNECTED);
                }

                @Override
                public void onProcessConnectionError(a_2.f_2 errorCode) {
                    // Errors and disconnects disable both client-side machines, exit every current
                    // group on the main handler and schedule a limited re-init.
                    Logs.e(IDMManager.TAG, "IDMClient onProcessConnectionError errorCode = " + errorCode);
                    mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_PROCESS_DISCONNECTED);
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_DISCONNECTED);
                    if (ConnectionManagerImpl.get() != null) {
                        for (Group currentGroup : ConnectionManagerImpl.get().getCurrentGroups()) {
                            Mirror.getInstance().getMainHandler().post(() -> {
                                ConnectionManagerImpl.get().exit(currentGroup);
                            });
                        }
                    }
                    postCheckAndInitIDMForProcessErr();
                }

                @Override
                public void onProcessDisconnected() {
                    Logs.w(IDMManager.TAG, "IDMClient onProcessDisconnected");
                    mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_PROCESS_DISCONNECTED);
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_PROCESS_DISCONNECTED);
                    if (ConnectionManagerImpl.get() != null) {
                        for (Group currentGroup : ConnectionManagerImpl.get().getCurrentGroups()) {
                            Mirror.getInstance().getMainHandler().post(() -> {
                                ConnectionManagerImpl.get().exit(currentGroup);
                            });
                        }
                    }
                    postCheckAndInitIDMForProcessErr();
                }
            });
            mReceiver.register();
        }

        // The client is started only while the client machine is disabled; otherwise the existing
        // link stands.
        if (mCliBasicConnStateMachine.getCurrentState() instanceof CliBasicConnStateMachine.DisabledState) {
            Logs.d(TAG, "start init IDMClient and err count = " + mProcessErrorCount);
            this.mIDMClient.g();
        }
    }

    /**
     * Schedules checkAndInitIDM 3 s later, only if none is pending and fewer than 5 retries were
     * scheduled since the last onProcessConnected; five failures in a row schedule five retries, a
     * sixth schedules none.
     */
    private void postCheckAndInitIDMForProcessErr() {
        if (!Mirror.getInstance().getMainHandler().hasCallbacks(mCheckAndInitIDM) && mProcessErrorCount < 5) {
            mProcessErrorCount++;
            Mirror.getInstance().getMainHandler().postDelayed(mCheckAndInitIDM, 3000);
        }
    }

    private void initReceiver() {
        this.mWifiP2pReceiver = new WifiP2pReceiver(new WifiP2pReceiver.WifiP2pActionListener() {
            @Override
            public void onWifiP2pDeviceInfoAvailable(WifiP2pDevice device) {
            }

            @Override
            public void onWifiP2pPeersAvailable(WifiP2pDeviceList peers) {
            }

            @Override
            public void onWifiP2pConnectionChanged(WifiP2pInfo info, WifiP2pGroup group) {
                // Only the group is kept; getWifiP2pGroup returns it.
                mWifiP2pGroup = group;
            }

            @Override
            public void onWifiP2pStatusChanged(boolean enabled) {
                if (!enabled) {
                    mWifiP2pGroup = null;
                }
            }

            @Override
            public void onWifiP2pDisconnected() {
            }
        });
        this.mWifiP2pReceiver.register(Mirror.getInstance());

        IntentFilter deviceIntentFilter = new IntentFilter();
        deviceIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        deviceIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        Mirror.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off stops discovery and screen on requests it again, only when a client
                // exists; the message manager is told the lock state either way.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (mIDMClient != null) {
                        mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_STOP_DISCOVERY);
                    }
                    MessageManagerImpl.get().notifyLock(true);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if (mIDMClient != null) {
                        mCliBasicConnStateMachine.sendStartDiscoveryMsgIfNeed("SCREEN_ON ", 0);
                    }
                    MessageManagerImpl.get().notifyLock(false);
                }
            }
        }, deviceIntentFilter);
        BluetoothStatusReceiver bluetoothStatusReceiver = new BluetoothStatusReceiver();
        bluetoothStatusReceiver.register(Mirror.getInstance());
        bluetoothStatusReceiver.addListener(new BluetoothStatusReceiver.StatusChangedListener() {
            @Override
            public void statusOff() {
                // Bluetooth off stops discovery for client devices.
                if (mIDMClient == null) {
                    return;
                }
                mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_STOP_DISCOVERY);
            }

            @Override
            public void statusOn() {
                // Bluetooth on records the time, retries SDK setup (which requires Bluetooth), and
                // requests discovery 1 s later.
                mBluetoothOnStamp = System.currentTimeMillis();
                checkAndInitIDM();
                if (mIDMClient == null) {
                    return;
                }
                mCliBasicConnStateMachine.sendStartDiscoveryMsgIfNeed("statusOn", CONNECT_DELAY_MILLIS);
            }
        });
        ExtraAccountManager.getInstance(Mirror.getInstance()).addOnAccountsUpdatedListener(new MiuiOnAccountsUpdateListener() {
            public void onPreAccountUpdated(Account account, int i, Bundle bundle) {
            }

            public void onPostAccountUpdated(Account account, int i, Bundle bundle) {
                // An update to an account whose type contains the checked string clears connection
                // history and announces the new account name; every update re-runs
                // checkAndInitIDM, since both setup paths check login state.
                Logs.d(IDMManager.TAG, "onPostAccountUpdated");

                // 小米账号变化时清空历史连接列表
                if (account.type.contains("com.xiaomi")) {
                    Logs.d(IDMManager.TAG, "xiaomi account changed");
                    HistoryTerminalManager.get().clearDeviceHistory();
                    DeviceStatusManager.sendAccountIdHashStatusMessage(account.name);
                }
                checkAndInitIDM();
            }

            public void onAccountsUpdated(Account[] accounts) {
                Logs.d(IDMManager.TAG, "onAccountsUpdated");
            }

        }, Mirror.getInstance().getMainHandler(), false);
    }

    /**
     * Stores 2 or 1 under adv_version via isAdvV2; apiServerDisconnectAdv(TerminalImpl) reads it
     * back, defaulting to 2.
     */
    public void updateAdvVersion(TerminalImpl device) {
        IDMGroupInfo groupInfo = getIDMGroupInfo(device);
        int connVersion = isAdvV2(device, groupInfo) ? 2 : 1;
        device.getExtras().putInt("adv_version", connVersion);
    }

    /**
     * PCs use getPCGroupInfo (enabled PC group first, else account group); other terminals use the
     * account group map.
     */
    public IDMGroupInfo getIDMGroupInfo(TerminalImpl terminal) {
        if (terminal.isPC()) {
            return getPCGroupInfo(terminal);
        } else {
            return getAccountGroupInfo(terminal);
        }
    }

    /**
     * Java precedence makes this A || B || (C && D): true for any IDMPCV2GroupInfo, for any pad,
     * or for a PC with account group info. Example: a phone with account info gives false, so V1
     * teardown is chosen.
     */
    private boolean isAdvV2(TerminalImpl endTerminal, IDMGroupInfo groupInfo) {
        return (groupInfo instanceof IDMPCV2GroupInfo
                || endTerminal.isPad()
                || endTerminal.isPC()
                && (groupInfo instanceof IDMAccountGroupInfo));
    }

    /**
     * Starts a connection from group info; nothing happens unless checkAndInitIDM passes. PC group
     * info is remembered and enabled, and its pair type selects the path: 1 scan, 2 secondary, and
     * for V2 also 3 token auto-connect and 4 an already known terminal. Account group info is
     * stored by its pending terminal id and reported connected at level 1 at once.
     */
    public void connect(IDMGroupInfo groupInfo) {
        Logs.d(TAG, "connect " + groupInfo);
        if (!checkAndInitIDM()) {
            return;
        }
        if (groupInfo instanceof IDMPCV2GroupInfo) {
            mIDMPCGroupInfo = (IDMPCGroupInfo) groupInfo;
            mIDMPCGroupInfo.setEnabled(true);
            // Scan and secondary V2 close soft AP and slave Wi-Fi first; if the SDK process is not
            // up yet, the start waits in DisabledState for up to 5000 ms.
            if (mIDMPCGroupInfo.getPairType() == 1) {
                closeSoftApAndSlaveWifi(true, true);
                mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_START_SCAN_CONNECT_V2, mIDMPCGroupInfo);
            } else if (mIDMPCGroupInfo.getPairType() == 2) {
                closeSoftApAndSlaveWifi(true, true);
                mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_START_SECONDARY_CONNECT_V2, mIDMPCGroupInfo);
            } else if (mIDMPCGroupInfo.getPairType() == 3) { // 自动连接
                String id = ((IDMPCV2GroupInfo.AutoConnectData) mIDMPCGroupInfo.getPairInfo()).getIdhash();
                String token = ((IDMPCV2GroupInfo.AutoConnectData) mIDMPCGroupInfo.getPairInfo()).getToken();
                // A non-null JSON result from token verification names the terminal from its name
                // field, tells the PC of success and reports level 1; null tells the PC
                // REASON_AUTO_CONNECT_VERIFY_TOKEN_FAIL and reports failure.
                JSONObject result = TrustedTerminalManager.get().verifyToken(id, token);
                if (result != null) {
                    TerminalImpl terminal = TerminalImpl.getInstance(id);
                    terminal.setPlatform("Windows");
                    terminal.setDisplayName(result.optString("name"));
                    rmiAutoConnectSuccess();
                    mCallback.onIdmTerminalConnected(mIDMPCGroupInfo, terminal, 1);
                } else {
                    rmiAutoConnectFail(REASON_AUTO_CONNECT_VERIFY_TOKEN_FAIL);
                    mCallback.onIdmTerminalConnectFail(mIDMPCGroupInfo, TerminalImpl.getInstance(id));
                }
            } else if (mIDMPCGroupInfo.getPairType() == 4) {
                // Pair type 4 carries the terminal itself as pair info; a null one is ignored.
                TerminalImpl connectedTerminal = (TerminalImpl) mIDMPCGroupInfo.getPairInfo();
                if (connectedTerminal != null) {
                    mCallback.onIdmTerminalConnected(mIDMPCGroupInfo, connectedTerminal, 1);
                }
            }
        } else if (groupInfo instanceof IDMPCGroupInfo) {
            mIDMPCGroupInfo = (IDMPCGroupInfo) groupInfo;
            mIDMPCGroupInfo.setEnabled(true);
            // V1 scan and secondary starts; other pair types are ignored here.
            if (mIDMPCGroupInfo.getPairType() == 1) {
                mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_START_SCAN_CONNECT_V1, groupInfo);
            } else if (mIDMPCGroupInfo.getPairType() == 2) {
                mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_START_SECONDARY_CONNECT_V1, groupInfo);
            }
        } else if (groupInfo instanceof IDMAccountGroupInfo) {
            IDMAccountGroupInfo accountGroupInfo = (IDMAccountGroupInfo) groupInfo;
            TerminalImpl connectedTerminal = accountGroupInfo.getPendingTerminal();
            // Every later level-2 result looks the terminal up by this id through
            // getAccountGroupInfo.
            mIDMAccountGroupInfoMap.put(connectedTerminal.getId(), accountGroupInfo);
            mCallback.onIdmTerminalConnected(groupInfo, connectedTerminal, 1);
            // Only PC and pad terminals reach a server machine; others are logged and dropped.
            sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_CONNECT_SUCCESS, connectedTerminal);
        }
    }

    /**
     * Routes by terminal type; a terminal that is neither PC nor pad is dropped with a warning.
     */
    private void sendMessageToSrvStateMachine(int what, TerminalImpl terminal) {
        if (terminal.isPC()) {
            mSrvPCBasicConnStateMachine.sendMessage(what, terminal);
        } else if (terminal.isPad()) {
            mSrvPadBasicConnStateMachine.sendMessage(what, terminal);
        } else {
            Logs.w(TAG, "send message to StateMachine, unknown terminal type.");
        }
    }

    private void sendMessageToSrvStateMachine(int what, int arg1, int arg2, TerminalImpl terminal) {
        if (terminal.isPC()) {
            mSrvPCBasicConnStateMachine.sendMessage(what, arg1, arg2, terminal);
        } else if (terminal.isPad()) {
            mSrvPadBasicConnStateMachine.sendMessage(what, arg1, arg2, terminal);
        } else {
            Logs.w(TAG, "send message to StateMachine with args, unknown terminal type.");
        }
    }

    /**
     * Starts only when a client exists, nothing is flagged as discovering and the client machine's
     * current state is exactly EnabledState, then also needs Bluetooth, local handoff and screen
     * on. mDiscovering is set before the request goes to Mirror.execute, so a second call made
     * before it runs is refused.
     */
    private void apiClientStartDiscovery() {
        if (mIDMClient != null && !mDiscovering
                && mCliBasicConnStateMachine.getCurrentState() instanceof CliBasicConnStateMachine.EnabledState) {
            if (!SensorController.isBTEnable()) {
                Logs.d(TAG, "apiClientStartDiscovery fail, bt enable is false");
                return;
            }

            TerminalImpl myTerminal = ConnectionManagerImpl.get().myTerminal();
            if (!myTerminal.isPadHandOffEnabled()) {
                Logs.d(TAG, "apiClientStartDiscovery fail, handoff enable is false");
                return;
            }

            if (!DeviceUtils.isScreenOn(Mirror.getInstance())) {
                Logs.d(TAG, "apiClientStartDiscovery fail, screen is off");
                return;
            }

            mDiscovering = true;
            Logs.d(TAG, "apiClientStartDiscovery");
            // The filter is limited to SERVICE_TYPE; the other parameters are fixed values.
            g0.f_2 filter = new g0.f_2();
            filter.a(SERVICE_TYPE);
            final g0.e_2 param = new g0.e_2(filter);
            param.a(64);
            param.b(1);
            final g0 client = mIDMClient;
            Mirror.execute("startDiscovery", () -> client.a(param));
            return;
        }
        Logs.e(TAG, "apiClientStartDiscovery not called, Discovering:" + mDiscovering);
    }

    /**
     * No-op without a client or when not discovering; otherwise it clears the flag, drops a queued
     * start and runs the stop through Mirror.execute.
     */
    private void apiClientStopDiscovery() {
        if (mIDMClient == null) {
            return;
        }

        if (!mDiscovering) {
            return;
        }
        mDiscovering = false;
        Logs.d(TAG, "apiClientStopDiscovery");
        mCliBasicConnStateMachine.removeDiscoveryMsg();
        Mirror.execute("stopDiscovery", mIDMClient::l);
    }

    /**
     * Basic connect request with every builder field set to 1. The advanced variants below differ
     * in the value given to b() (4 normal, 8 soft AP), set c() to 2, add private data and set the
     * link role.
     */
    private void apiClientConnectBasicService(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientConnectBasicService " + service.getServiceId());
        final g0.b builder = new g0.b(service.getIDMServiceProto());
        builder.b(1);
        builder.c(1);
        builder.e(1);
        builder.a(1);
        mIDMClient.a(builder);
    }

    private void apiClientConnectAdvService(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientConnectAdvService " + service.getServiceId());
        // Private data carries this device's message TCP port, serialized and base64-encoded into
        // the builder.
        b data = IdmPrivateData.ProtoIDMPrivateData.newBuilder()
                .setMsgTcpPort(ConnectionManagerImpl.get().myTerminal().getMessagePort())
                .build();
        final g0.b builder = new g0.b(service.getIDMServiceProto());
        builder.b(4);
        builder.c(2);
        builder.a(EncryptUtils.base64Encode(data.toByteArray()));
        builder.a(2);
        // Normal advanced links take the RESPONDER role and the soft-AP variant the INITIATOR
        // role, which is the role onServiceConnectStatus checks before keeping soft AP on.
        builder.d(e_2.a_2.MC_LINK_ROLE_RESPONDER.ordinal());
        mIDMClient.a(builder);
    }

    private void apiClientConnectSoftApAdvService(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientConnectSoftApAdvService " + service.getServiceId());
        b data = IdmPrivateData.ProtoIDMPrivateData.newBuilder()
                .setMsgTcpPort(ConnectionManagerImpl.get().myTerminal().getMessagePort())
                .build();
        final g0.b builder = new g0.b(service.getIDMServiceProto());
        builder.b(8);
        builder.c(2);
        builder.a(EncryptUtils.base64Encode(data.toByteArray()));
        builder.a(2);
        builder.d(e_2.a_2.MC_LINK_ROLE_INITIATOR.ordinal());
        mIDMClient.a(builder);
    }

    /**
     * Drops the client link with value 1; apiClientDisconnectAdv passes 2 for the same service.
     */
    public void apiClientDisconnectBasic(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientDisconnectBasic " + service.getServiceId());
        mIDMClient.c(service.getServiceId(), 1);
    }

    /**
     * Only phones have a client-side advanced link; the current client service is used whichever
     * phone is passed.
     */
    private void apiClientDisconnectAdv(TerminalImpl terminal) {
        if (terminal != null && terminal.isPhone()) {
            apiClientDisconnectAdv(mIDMClientService);
        }
    }

    private void apiClientDisconnectAdv(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientDisconnectAdv " + service.getServiceId());
        mIDMClient.c(service.getServiceId(), 2);
    }

    /**
     * Accepts the pending link on the client service with value 2.
     */
    private void apiClientAcceptAdvConnection(k0 service) {
        if (mIDMClient == null || service == null) {
            return;
        }
        Logs.d(TAG, "apiClientAcceptAdvConnection " + service.getServiceId());
        mIDMClient.a(service.getServiceId(), 2);
    }

    /**
     * Socket loss does not drop a live soft-AP link. Otherwise a teardown is posted 5 s later;
     * ConnectedState acts on it, and entering ConnectingToBeConfirmedState discards it.
     */
    public void disconnectAdvConnectionWhenSocketInterrupt(TerminalImpl terminal) {
        if (mPrivoTorStateMachine.mEnabledState.mIsSoftAp && mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectedState) {
            Logs.d(TAG, "ignore disconnectAdvConnectionWhenSocketInterrupt because of softap");
            return;
        }
        Logs.d(TAG, "disconnectAdvConnectionWhenSocketInterrupt");
        mPrivoTorStateMachine.sendMessageDelayed(PrivoTorStateMachine.MSG_CONNECT_DISCONNECT_WHEN_SOCKET_INTERRUPT, terminal, 5 * 1000);
    }

    public void disconnectAdvConnection(TerminalImpl terminal) {
        disconnectAdvConnection(terminal, false);
    }

    /**
     * Without force a live soft-AP link is kept. The upper layer hears of the level-2 disconnect
     * before the machine is asked to tear down.
     */
    public void disconnectAdvConnection(TerminalImpl terminal, boolean force) {
        if (!force) {
            if (mPrivoTorStateMachine.mEnabledState.mIsSoftAp && mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectedState) {
                Logs.d(TAG, "ignore disconnectAdvConnection because of softap");
                return;
            }
        }
        Logs.d(TAG, "disconnectAdvConnection " + force);
        mCallback.onIdmTerminalDisconnected(terminal, 2);
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CONNECT_DISCONNECT, terminal);
    }

    /**
     * ConnectingState defers the cancel until ConnectingToBeConfirmedState, which rejects
     * mTerminal and returns to EnabledState.
     */
    public void cancelAdvConnection() {
        Logs.d(TAG, "cancelAdvConnection");
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CONNECT_CANCEL);
    }

    /**
     * Picks V1 or V2 teardown from the adv_version extra, defaulting to 2; V2 needs the terminal's
     * client id.
     */
    private void apiServerDisconnectAdv(TerminalImpl terminal) {
        if (terminal == null) {
            return;
        }
        int advVersion = terminal.getExtras().getInt("adv_version", 2);
        if (advVersion == 2) {
            apiServerDisconnectAdvV2(getTerminalClientId(terminal));
        } else {
            apiServerDisconnectAdvV1();
        }
    }

    /**
     * Same choice, derived from isAdvV2 and the group info instead of the stored extra.
     */
    private void apiServerDisconnectAdv(TerminalImpl terminal, IDMGroupInfo groupInfo) {
        if (terminal == null) {
            return;
        }
        if (isAdvV2(terminal, groupInfo)) {
            apiServerDisconnectAdvV2(getTerminalClientId(terminal));
        } else {
            apiServerDisconnectAdvV1();
        }
    }

    /**
     * V2 teardown of one client with value 2; an empty client id sends nothing.
     */
    private void apiServerDisconnectAdvV2(String devId) {
        if (mIDMServer == null) {
            return;
        }
        Logs.d(TAG, "apiServerDisconnectAdvV2 disconnectClient " + devId);
        if (!TextUtils.isEmpty(devId)) {
            mIDMServer.d(mIDMServerService.getServiceId(), devId, 2);
        }
    }

    /**
     * V1 teardown names no client; it passes connection parameters with b(1).
     */
    private void apiServerDisconnectAdvV1() {
        if (mIDMServer == null) {
            return;
        }
        Logs.d(TAG, "apiServerDisconnectAdvV1 destroyConnection");
        e_2 connParam = new e_2();
        connParam.b(1);
        mIDMServer.a(connParam);
    }

    /**
     * Value-1 counterpart of apiServerDisconnectAdvV2; skipped without a client id.
     */
    private void apiServerDisconnectBasic(TerminalImpl terminal) {
        if (mIDMServer == null) {
            return;
        }
        String devId = getTerminalClientId(terminal);
        Logs.d(TAG, "apiServerDisconnectBasic " + devId);
        if (!TextUtils.isEmpty(devId)) {
            mIDMServer.d(mIDMServerService.getServiceId(),
                    devId, 1);
        }
    }

    /**
     * accountType is passed straight through: the basic machines use 1 and the advanced machine 2.
     * Nothing is sent for a null terminal or one without a stored client id.
     */
    private void apiServerAcceptConnection(TerminalImpl terminal, int accountType) {
        if (mIDMServer == null) {
            return;
        }
        String devId = getTerminalClientId(terminal);
        Logs.d(TAG, "apiServerAcceptConnection clientId=" + devId);
        if (!TextUtils.isEmpty(devId)) {
            mIDMServer.c(mIDMServerService.getServiceId(),
                    devId, accountType);
        }
    }

    public void apiServerRejectConnection(TerminalImpl terminal, int accountType) {
        if (mIDMServer == null) {
            return;
        }
        String devId = getTerminalClientId(terminal);
        Logs.d(TAG, "apiServerRejectConnection clientId=" + devId);
        if (!TextUtils.isEmpty(devId)) {
            mIDMServer.e(mIDMServerService.getServiceId(),
                    devId, accountType);
        }
    }

    /**
     * Result handler for V1 scan and secondary starts. Success needs connParam.d() equal to 1 with
     * an h_2 result: the remote IPv4 becomes the terminal's address, and an empty device id falls
     * back to the fixed v1-pc-window id. Any other type, or an IOException while resolving the
     * address, ends in MSG_SERVER_CONNECT_FAIL_V1.
     */
    public class IDMConnectionCallbackWrapper implements j0.d_2 {

        private IDMConnectionCallbackWrapper() {
        }

        @Override
        public void onSuccess(e_2 connParam, Object result) {
            if (connParam.d() == 1) {
                h_2 connLevelWlan = (h_2) result;
                Logs.d(TAG, "onSucceed local-ip " + connLevelWlan.b() + " remote-ip " + connLevelWlan.c() + " connParam=" + connParam);
                try {
                    String devId = connParam.g();
                    if (TextUtils.isEmpty(devId)) {
                        devId = "v1-pc-window";
                    }
                    TerminalImpl imDevice = TerminalImpl.getInstance(devId);
                    imDevice.setPlatform("Windows");
                    imDevice.setAddress(NetworkUtils.getNetworkByName(connLevelWlan.c()));
                    mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_CONNECT_SUCCESS_V1, imDevice);
                    return;
                } catch (IOException e) {
                    Logs.e(TAG, "", e);
                }
            } else {
                Logs.e(TAG, "other conn type " + connParam.d());
            }
            mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_CONNECT_FAIL_V1);
        }

        @Override
        public void onFailure(e_2 connParam, int errCode, String errMsg) {
            Logs.d(TAG, "connection failed " +
                    "connType " + connParam.d() +
                    " errCode " + errCode + " errMsg " + errMsg);
            mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_CONNECT_FAIL_V1);
        }

        @Override
        public void onDisconnected() {
            Logs.d(TAG, "onDisconnected");
            // Sent without a terminal; PrivoTorStateMachine ConnectedState then falls back to
            // mTerminal.
            mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CONNECT_DISCONNECT_SUCCESS);
        }
    }

    private void apiServerStartScanConnect(String info) {
        if (mIDMServer == null) {
            return;
        }
        Logs.d(TAG, "apiServerStartScanConnect info=" + info);
        mIDMServer.a(info, new IDMConnectionCallbackWrapper());
    }

    private void apiServerStartScanConnectV2(String info) {
        if (mIDMServer == null) {
            return;
        }
        Logs.d(TAG, "apiServerStartScanConnectV2 info=" + info);
        mIDMServer.c(mIDMServerService.getServiceId(), info);
    }

    private void apiServerStartSecondaryConnect(e_2 connParam) {
        if (mIDMServer == null) {
            return;
        }
        Logs.d(TAG, "apiServerStartSecondaryConnect connParam=" + connParam);
        mIDMServer.a(connParam, new IDMConnectionCallbackWrapper());
    }

    /**
     * Client id stored in the terminal's extras by setTerminalClientId; null for a null terminal
     * or when never set.
     */
    public static String getTerminalClientId(TerminalImpl terminal) {
        if (terminal == null) {
            Logs.w(TAG, "getTerminalClientId null");
            return null;
        }
        return terminal.getExtras().getString("clientId");
    }

    public static void setTerminalClientId(TerminalImpl terminal, String clientId) {
        terminal.getExtras().putString("clientId", clientId);
    }

    /**
     * Reports the level-1 disconnect first; phones then go to the client machine, while other
     * terminals have their event subscription reset and go to the server machine for their type.
     */
    public void disconnectBasicConnection(TerminalImpl terminal) {
        Logs.d(TAG, "disconnectBasicConnection " + terminal.getId());
        mCallback.onIdmTerminalDisconnected(terminal, 1);
        if (terminal.isPhone()) {
            mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_DISCONNECT, terminal);
        } else {
            mIDMServerService.resetSubscribeEventStatus(terminal);
            sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_DISCONNECT, terminal);
        }
    }

    /**
     * Drops only the SDK link, without telling the upper layer or any machine; the client path
     * always uses the current client service.
     */
    public void disconnectBasicConnectionOnly(TerminalImpl terminal, boolean isServer) {
        Logs.d(TAG, "disconnectBasicConnectionOnly " + terminal.getId());
        if (isServer) {
            apiServerDisconnectBasic(terminal);
        } else {
            apiClientDisconnectBasic(mIDMClientService);
        }
    }

    /**
     * PCs and pads count as enabled once subscribed to server events; a phone only needs a current
     * client service; other types are false.
     */
    public boolean isRmiEnabled(TerminalImpl terminal) {
        if (terminal.isPad() || terminal.isPC()) {
            if (mIDMServerService == null) {
                return false;
            }
            return mIDMServerService.isSubscribeEvent(terminal.getId());
        } else if (terminal.isPhone()) {
            return mIDMClientService != null;
        }
        return false;
    }

    private void recordChannelState() {
        if (mWifiP2pGroup == null) {
            return;
        }
        WifiInfo currentWifiInfo = NetworkUtils.getWifiInfo();
        if (currentWifiInfo == null) {
            return;
        }
        // 当前wifi频段-p2p频段
        String key = null;
        if (currentWifiInfo.getFrequency() < 0) {
            if (NetworkUtils.is24GFreq(mWifiP2pGroup.getFrequency())) {
                key = "nowifi-2.4G";
            } else {
                key = "nowifi-5G";
            }
        }

        if (NetworkUtils.is24GFreq(currentWifiInfo.getFrequency())) {
            if (NetworkUtils.is24GFreq(mWifiP2pGroup.getFrequency())) {
                key = "2.4G-2.4G";
            } else {
                key = "2.4G-5G";
            }
        }

        if (NetworkUtils.is5GFreq(currentWifiInfo.getFrequency())) {
            if (NetworkUtils.is24GFreq(mWifiP2pGroup.getFrequency())) {
                key = "5G-2.4G";
            } else {
                boolean isSameFreq = currentWifiInfo.getFrequency() == mWifiP2pGroup.getFrequency();
                if (isSameFreq) {
                    key = "5G-5G-scc";
                } else {
                    key = "5G-5G-mcc";
                }
            }
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }
    }

    /**
     * The reception port is prepared before posting; the later connect request reads
     * myTerminal().getMessagePort() into its private data.
     */
    public void startSoftApAdvConnection(TerminalImpl terminal) {
        Logs.d(TAG, "startSoftApAdvConnection " + terminal.getId());
        ConnectionManagerImpl.get().initReceptionPortForMyTerminal();
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CLIENT_START_SOFTAP_ADV_CONNECT, terminal);
    }

    /**
     * True only while a soft-AP link is in ConnectedState.
     */
    public boolean isSoftApConnected() {
        return mPrivoTorStateMachine.mEnabledState.mIsSoftAp
                && mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectedState;
    }

    /**
     * getCurrentState() is the leaf, so only EnabledState itself counts as idle. Examples:
     * EnabledState gives IDLE; ConnectingToBeConfirmedState with mIsSoftAp gives CONNECTING;
     * ConnectedState without soft AP gives BUSY, as do DisabledState and DisconnectingState.
     */
    public int getSoftApConnectionState() {
        if (mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.EnabledState) {
            return SOFTAP_CONNECTION_STATE_IDLE;
        }
        if (mPrivoTorStateMachine.mEnabledState.mIsSoftAp) {
            if (mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectingState
                    || mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectingToBeConfirmedState) {
                return SOFTAP_CONNECTION_STATE_CONNECTING;
            }
            if (mPrivoTorStateMachine.getCurrentState() instanceof PrivoTorStateMachine.ConnectedState) {
                return SOFTAP_CONNECTION_STATE_CONNECTED;
            }
        }
        return SOFTAP_CONNECTION_STATE_BUSY;
    }

    public void startAdvConnection(TerminalImpl terminal) {
        Logs.d(TAG, "startAdvConnection " + terminal.getId());
        ConnectionManagerImpl.get().initReceptionPortForMyTerminal();
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CLIENT_START_ADV_CONNECT, terminal);
    }

    /**
     * The four accept and reject methods only post messages: the basic ones to the server machine
     * for the terminal's type, the advanced ones to PrivoTorStateMachine.
     */
    public void acceptBasicConnection(TerminalImpl terminal) {
        Logs.d(TAG, "acceptBasicConnection " + terminal.getId());
        sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_SERVER_ACCEPT_CONNECT, terminal);
    }

    public void rejectBasicConnection(TerminalImpl terminal) {
        Logs.d(TAG, "rejectBasicConnection " + terminal.getId());
        sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_SERVER_REJECT_CONNECT, terminal);
    }

    public void acceptAdvConnection(TerminalImpl terminal) {
        Logs.d(TAG, "acceptAdvConnection " + terminal.getId());
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_ACCEPT_CONNECT, terminal);
    }

    public void rejectAdvConnection(TerminalImpl terminal) {
        Logs.d(TAG, "rejectAdvConnection " + terminal.getId());
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_REJECT_CONNECT, terminal);
    }

    /**
     * Confirmation is skipped for a PC that already has an advanced link or for a same-account
     * request; otherwise it is asked with arg1 carrying the soft-AP flag. Example: a pad from
     * another account with isSoftAp true sends MSG_TO_BE_CONFIRMED with arg1 1.
     */
    public void onBasicConnStateToBeConfirmed(TerminalImpl terminal, BasicAccountType type, boolean isSoftAp) {
        boolean hasPCGroup = terminal.isPC() && terminal.isAdvConnected();
        Logs.d(TAG, "onBasicConnStateToBeConfirmed, has pc group:" + hasPCGroup);
        if (!hasPCGroup && !type.isSameAccount()) {
            sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_TO_BE_CONFIRMED, isSoftAp ? 1 : 0, 0, terminal);
        } else {
            sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_AUTO_CONNECTING, terminal);
        }
    }

    /**
     * arg1 1 marks soft AP for the handler in EnabledState.
     */
    public void onConnStateToBeConfirmed(TerminalImpl terminal, boolean isSoftAp) {
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_CONNECT_TO_BE_CONFIRMED, isSoftAp ? 1 : 0, 0, terminal);
    }

    /**
     * arg1 1 makes ConnectingToBeConfirmedState report level 6 instead of 2.
     */
    public void onV2AdvancedConnStateConnected(TerminalImpl terminal, boolean isSoftAp) {
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_CONNECT_SUCCESS_V2, isSoftAp ? 1 : 0, 0, terminal);
        recordChannelState();
    }

    /**
     * Reports first; what the machine then does depends on its state, from returning to
     * EnabledState to discarding a deferred confirmation.
     */
    public void onV2ConStatAdvancedDisconnect(String terminalId) {
        mCallback.onIdmTerminalDisconnected(TerminalImpl.getInstance(terminalId), 2);
        mPrivoTorStateMachine.sendMessage(PrivoTorStateMachine.MSG_CONNECT_DISCONNECT_SUCCESS, TerminalImpl.getInstance(terminalId));
    }

    /**
     * Removing the id stops MSG_SERVER_CONNECT_SUCCESS_V2 from adding the basic bit for this peer.
     */
    public void onV2ConStatBasicDisconnect(String terminalId) {
        mConnectedBasicTerminalIds.remove(terminalId);
        TerminalImpl terminal = TerminalImpl.getInstance(terminalId);
        mCallback.onIdmTerminalDisconnected(terminal, 1);
        sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_DISCONNECT_SUCCESS, terminal);
    }

    /**
     * Records the basic link, which adds the basic bit to later advanced results; a peer already
     * in a group is reported connected at level 1 immediately.
     */
    public void onV2PCBasicConnStateConnected(String terminalId) {
        mConnectedBasicTerminalIds.add(terminalId);
        TerminalImpl terminal = TerminalImpl.getInstance(terminalId);
        if (ConnectionManagerImpl.get().getGroupByTerminal(terminal) != null) {
            IDMGroupInfo groupInfo = getPCGroupInfo(terminal);
            if (groupInfo != null) {
                mCallback.onIdmTerminalConnected(groupInfo, terminal, 1);
            }
        }
        sendMessageToSrvStateMachine(SrvBasicConnStateMachine.MSG_CONNECT_SUCCESS, terminal);
    }

    /**
     * PCs are addressed by their stored client id (nothing is sent without one), pads by their id
     * joined to CLIENT_ID with a colon, and any other terminal through the client service to its
     * server.
     */
    public void rmiSendMsgData(int type, byte[] data, TerminalImpl terminal) {
        if (terminal.isPC()) {
            if (mIDMServerService == null) {
                return;
            }
            String id = getTerminalClientId(terminal);
            if (TextUtils.isEmpty(id)) {
                Logs.w(TAG, "null clientid");
                return;
            }
            mIDMServerService.notifySendDataToPC(type, data, id);
        } else if (terminal.isPad()) {
            if (mIDMServerService == null) {
                return;
            }
            mIDMServerService.notifySendDataToPC(type, data, terminal.getId() + ":" + CLIENT_ID);
        } else {
            if (mIDMClientService != null) {
                mIDMClientService.sendDataToServer(type, data);
            }
        }
    }

    /**
     * Success sends 1 with reason 0 to the server service; rmiAutoConnectFail sends -1 with the
     * given reason. Both skip silently without a server service.
     */
    public void rmiAutoConnectSuccess() {
        if (mIDMServerService == null) {
            return;
        }
        Logs.d(TAG, "autoConnectSuccess");
        mIDMServerService.notifyAutoConnectRet(1, 0);
    }

    public void rmiAutoConnectFail(int reason) {
        if (mIDMServerService == null) {
            return;
        }
        Logs.d(TAG, "autoConnectFail " + reason);
        mIDMServerService.notifyAutoConnectRet(-1, reason);
    }

    /**
     * Enabled PC group info wins; otherwise the terminal's account group info, which may be null.
     */
    public IDMGroupInfo getPCGroupInfo(TerminalImpl terminal) {
        IDMGroupInfo groupInfo;
        if (hasPCGroupInfo()) {
            groupInfo = mIDMPCGroupInfo;
        } else {
            groupInfo = getAccountGroupInfo(terminal);
        }
        return groupInfo;
    }

    public IDMGroupInfo getAccountGroupInfo(TerminalImpl terminal) {
        if (terminal == null) {
            return null;
        }
        return mIDMAccountGroupInfoMap.get(terminal.getId());
    }

    /**
     * A PC group counts only while enabled; connect() enables it.
     */
    public boolean hasPCGroupInfo() {
        IDMPCGroupInfo groupInfo = this.mIDMPCGroupInfo;
        if (groupInfo == null) {
            return false;
        }
        return groupInfo.isEnabled();
    }

    public TerminalImpl getAdvConnectingTerminal() {
        return mPrivoTorStateMachine.mTerminal;
    }

    public long getBluetoothOnStamp() {
        return mBluetoothOnStamp;
    }

    public WifiP2pGroup getWifiP2pGroup() {
        return mWifiP2pGroup;
    }

    /**
     * Public wrappers that act only once a client exists, going through the machine's dedupe and
     * invitation checks.
     */
    public void startDiscovery() {
        if (mIDMClient != null && mCliBasicConnStateMachine != null) {
            mCliBasicConnStateMachine.sendStartDiscoveryMsgIfNeed("startDiscovery ", 0);
        }
    }

    public void stopDiscovery() {
        if (mIDMClient != null && mCliBasicConnStateMachine != null) {
            mCliBasicConnStateMachine.sendMessage(CliBasicConnStateMachine.MSG_STOP_DISCOVERY);
        }
    }

    /**
     * Screen off sends mode 1 if this device has never connected to a pad, else 2. Screen on sends
     * 2 unless already 2 and records a pad connection. Example: from 0, screen on sends 2 and
     * stores the flag, so the next screen off also sends 2.
     */
    public void updateAdvModeScreenOff(boolean screenOff) {
        Logs.d(TAG, "updateAdvModeScreenOff[" + screenOff + "],mModeScreenOff=" + mModeScreenOff);
        if (screenOff) {
            mModeScreenOff = !SharedPreferencesUtils.hasConnectedToPad(Mirror.getInstance()) ? 1 : 2;
            Logs.d(TAG, "updateAdvModeScreenOff set mModeScreenOff=" + mModeScreenOff);
            if (mIDMServer != null && mIDMServerService != null) {
                j0.g param = new j0.g(mIDMServerService);
                param.b(1);
                param.c(0);
                param.a(mModeScreenOff);
                mIDMServer.a(param);
            }
        } else if (mModeScreenOff != 2) {
            mModeScreenOff = 2;
            if (mIDMServer != null && mIDMServerService != null) {
                j0.g param = new j0.g(mIDMServerService);
                param.b(1);
                param.c(0);
                param.a(mModeScreenOff);
                mIDMServer.a(param);
            }
            SharedPreferencesUtils.setHasConnectedToPad(Mirror.getInstance(), true);
        }
    }

    /**
     * Starts NFC invitation tracking, then accepts on the server service; without a server it
     * retries setup and lets NfcConnectManager wait for binding with the invitation id.
     */
    public void acceptInvitation(String appId, final String invitationId) {
        NfcConnectManager.getInstance().startNfcInvitation(appId);

        if (mIDMServer != null) {
            mIDMServer.c(mIDMServerService.getServiceId(), invitationId);
        } else {
            Logs.w(TAG, "acceptInvitation but IDMServer is null");
            checkAndInitIDM();
            NfcConnectManager.getInstance().waitBindIDM(invitationId);
        }
    }

    /**
     * Retry variant: no new tracking, and a missing server fails the invitation with code 1001
     * instead of waiting.
     */
    public void reAcceptInvitation(String appId, final String invitationId) {
        if (mIDMServer != null) {
            mIDMServer.c(mIDMServerService.getServiceId(), invitationId);
        } else {
            String message = "reAcceptInvitation but IDMServer is null";
            Logs.w(TAG, message);
            NfcConnectManager.getInstance().nfcInvitationFail(appId, 1001);
        }
    }

    public class AppDeviceType {

        /**
         * 未知设备.
         */
        public static final int MC_MI_DEV_UNKNOWN = 0x00;

        /**
         * 手机.
         */
        public static final int MC_MI_DEV_PHONE = 0x01;

        /**
         * 电视.
         */
        public static final int MC_MI_DEV_TV = 0x02;

        /**
         * 笔记本.
         */
        public static final int MC_MI_DEV_NOTEBOOK = 0x03;

        /**
         * 智能音箱.
         */
        public static final int MC_MI_DEV_SMARTSPEAKER = 0x04;

        /**
         * 路由器.
         */
        public static final int MC_MI_DEV_ROUTER = 0x05;

        /**
         * IoT设备.
         */
        public static final int MC_MI_DEV_IOT = 0x06;

        /**
         * 手表.
         */
        public static final int MC_MI_DEV_WATCH = 0x07;

        /**
         * 智能平板.
         */
        public static final int MC_MI_DEV_TABLET = 0x08;

        /**
         * NFC标签.
         */
        public static final int MC_MI_DEV_NFCTAG = 0x0F;

        /**
         * type max.
         */
        public static final int MC_MI_DEV_MAX = 0xFF;
    }

    /**
     * Upper-layer listener for every result. connLevel values passed in this class: 1 basic, 2
     * advanced, 6 soft-AP advanced, and 3 or 7 when a V2 server advanced link also has a basic
     * link.
     */
    public interface Callback {

        void onIdmTerminalConnectFail(IDMGroupInfo groupInfo, @Nullable TerminalImpl terminal);

        void onIdmTerminalConnected(IDMGroupInfo groupInfo, TerminalImpl terminal, int connLevel);

        void onIdmTerminalDisconnected(TerminalImpl terminal, int connLevel);

        void onIdmTerminalTobeConfirmed(IDMGroupInfo groupInfo, TerminalImpl terminal);
    }
}
