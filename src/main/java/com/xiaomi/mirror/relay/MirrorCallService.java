/*
 * Relays a phone call's audio between a phone and a paired pad over a peer-to-peer link, through
 * one shared instance. When a phone–pad pairing connects, it subscribes to mirror-display, group
 * and headset events. Group member updates pick a free local port and address and send them with
 * the local ECDH public key; onKeyGot stores the peer's address and derives the shared key. While
 * the mirror display is open, an off-hook call with recent pad input mutes the microphone, signals
 * the peer and starts the encrypted audio source and sink. Call idle, display close, a headset
 * plug or the peer's close notice tear this down.
 */
package com.xiaomi.mirror.relay;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.xiaomi.mirror.GroupInfoImpl;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.audio.CallAudioHardEncoder;
import com.xiaomi.mirror.audio.CallRelayAudioManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupImpl;
import com.xiaomi.mirror.control.Controller;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.display.IMirrorDisplayChangedListener;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.provider.KVKeeper;
import com.xiaomi.mirror.utils.NetworkUtils;

import d.c.b.e_2;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.os.Build;

public class MirrorCallService {
    public static final String TAG = "MirrorTelephonyService";
    /**
     * Single worker thread, so key parsing and Bluetooth SCO polling run in submission order. A
     * polling task can hold it for up to about two seconds, which delays a key message queued
     * behind it.
     */
    public final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * From API 31 (S) onward, call-state callbacks arrive on this thread, so handleCallStateChange
     * may run here rather than on the main thread.
     */
    private final ExecutorService mCallStateExecutor = Executors.newSingleThreadExecutor();
    public TerminalImpl mOpposite = null;
    public TelephonyManager mTelephonyManager;
    public PhoneStateListener mPhoneStateListener;
    public CallStateListener mCallStateListener;
    /**
     * Guard for startAudioSource and stopAudioSource, which makes repeated calls no-ops. It also
     * decides whether display close, headset plug and the peer's close notice have anything to
     * tear down.
     */
    public boolean mIsAudioSourceOpen = false;
    public boolean mIsMirrorOpen = false;
    /**
     * Default only; initAudioSourceInfo replaces it with the encoder's minimum buffer size before
     * any key is sent.
     */
    public int mAudioBuffer = 320;
    /**
     * Empty until a group update supplies this device's address; the remote address is filled in
     * by onKeyGot.
     */
    public String mLocalP2pIp = "";
    public String mRemoteP2pIp = "";
    /**
     * Starting candidate for generateUnusedPort. Each search starts from the last chosen value, so
     * the port only moves upward across group updates.
     */
    public int mLocalPort = 7102;
    public int mRemotePort = 7102;
    public static final int MIRROR_CALL_STATE_CLOSE = 5;
    public static final int PORT_GAP = 3;
    public static final int PORT_MAX_COUNT = 100;
    /**
     * Milliseconds. An injected motion event younger than this counts as the pad being in use.
     */
    public static final int INJECT_MOTION_EVENT_DELAY = 3000;
    /**
     * Bluetooth SCO polling checks up to START_BLUETOOTH_SCO_MAX_TIME times,
     * START_BLUETOOTH_SCO_DELAY ms apart, for at most about 10 × 200 = 2000 ms.
     */
    public static final int START_BLUETOOTH_SCO_DELAY = 200;
    public static final int START_BLUETOOTH_SCO_MAX_TIME = 10;
    public int mPortCount = 0;
    public ECDH mECDH;
    /**
     * Shared secret from ECDH. It stays null until onKeyGot runs and is cleared on disconnect, and
     * onCallStart will not start audio while it is null.
     */
    public byte[] mKey = null;

    /**
     * Passed to both the audio source and the sink; it only logs and changes no state.
     */
    public final CallRelayService.AudioCallback mAudioCallback = new CallRelayService.AudioCallback() {
        @Override
        public void onDisconnect() {
            Log.i(TAG, "onDisconnect");
        }

        @Override
        public void onError(int i, int i1) {
            Log.i(TAG, "onError, i=" + i + ", i1=" + i1);
        }
    };

    /**
     * On open, it stores relay-active "0" and starts listening for call states. On close, it ends
     * a running relay (and, on non-tablet builds, tells the peer), stores "1" and stops listening.
     */
    public final IMirrorDisplayChangedListener mMirrorListener = open -> {
        Log.i(TAG, "onDisplayChanged, open=" + open);
        mIsMirrorOpen = open;
        if (open) {
            setCallRelayActive(false);
            registerPhoneStateCallback(Mirror.getService());
        } else {
            if (mIsAudioSourceOpen) {
                onCallEnd();
                if (!Build.IS_TABLET) {
                    sendMirrorClosed();
                }
            }
            setCallRelayActive(true);
            unregisterPhoneStateCallback();
        }
    };

    public final ConnectionManagerImpl.GroupStateListener mGroupListener = new ConnectionManagerImpl.GroupStateListener() {

        @Override
        public void onGroupExited(GroupImpl group) {
        }

        @Override
        public void onGroupJoinFailed(GroupInfoImpl group, TerminalImpl remote) {
        }

        @Override
        public void onGroupJoinTobeConfirmed(GroupImpl group, TerminalImpl terminal) {
        }

        @Override
        public void onGroupJoined(GroupImpl group) {
        }

        @Override
        public void onGroupMemberUpdated(int event, GroupImpl group, @NonNull TerminalImpl terminal) {
            Logs.d(TAG, "ConnectionManagerImpl.GroupStateListener.onGroupMemberUpdated");
            // Only member events 1 and 3 act. Each one picks the port and address again and
            // resends the key, so the peer always receives the latest values.
            if (event == 1 || event == 3) {
                initAudioSourceInfo(group);
                // Must run after initAudioSourceInfo so that the message carries the newly chosen
                // port and IP.
                sendKeyBytes();
            }
        }
    };

    public final CallRelayAudioManager mCallRelayAudioManager = new CallRelayAudioManager();

    /**
     * Steps up by PORT_GAP while the port is busy. For example, if 7102 is busy and 7105 is busy,
     * it returns 7108 with mPortCount now 2. mPortCount is never reset, so after PORT_MAX_COUNT
     * busy hits in total it returns the current port without checking further.
     */
    private int generateUnusedPort(int port) {
        Log.i(TAG, "getUnUsedPort");
        if (NetworkUtils.isPortInUse(port)) {
            mPortCount++;
            if (mPortCount < PORT_MAX_COUNT) {
                return generateUnusedPort(port + PORT_GAP);
            }
        }
        Log.i(TAG, "port=" + port);
        return port;
    }

    public static MirrorCallService getInstance() {
        return Holder.INSTANCE;
    }

    public boolean getMirrorOpen() {
        return mIsMirrorOpen;
    }

    /**
     * Runs on mExecutor. It decodes the message into KeyData, stores the peer's address and port,
     * and derives mKey from the peer's public key. A later message overwrites all three values.
     */
    public void onKeyGot(String s) {
        mExecutor.execute(() -> {
            Log.d(TAG, "onKeyGot");
            e_2 eData = new e_2();
            KeyData data = eData.a(s, KeyData.class);
            mRemoteP2pIp = data.p2pIp;
            mRemotePort = data.port;
            mKey = mECDH.getSecret(data.keyBytes);
        });
    }

    /**
     * IDLE ends any relay. RINGING only logs. OFFHOOK starts the relay only when isUsingPad holds.
     */
    final void handleCallStateChange(int state) {
        Log.i(TAG, "handleCallStateChange, state:" + state);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "call state idle");
                onCallEnd();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d(TAG, "call state ringing");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "call state off hook");
                if (isUsingPad()) {
                    Log.d(TAG, "using pad");
                    onCallStart();
                } else {
                    Log.d(TAG, "using phone");
                }
                break;
        }
    }

    /**
     * Acts only while audio is running. Unlike onCallEnd, it leaves the call-active KV flag and
     * the global relay setting unchanged.
     */
    public void onNotifyMirrorCallState(int state) {
        Log.i(TAG, "notifyMirrorCallState， state=" + state);
        if (state == MIRROR_CALL_STATE_CLOSE && mIsAudioSourceOpen) {
            setMicrophoneMute(false);
            sendMirrorStop();
            stopAudioSource();
        }
    }

    /**
     * A terminal with the same id as the stored one is ignored. A phone pairs with a pad only if
     * its call UI supports mirror calls; a pad pairs with any phone. Other pairings leave
     * mOpposite and all registrations untouched.
     */
    public void onOppositeTerminalConnected(TerminalImpl terminal) {
        Logs.d(TAG, "onOppositeTerminalConnected");
        TerminalImpl self = ConnectionManagerImpl.get().myTerminal();
        if (mOpposite != null && (TextUtils.equals(mOpposite.getId(), terminal.getId()))) {
            Logs.d(TAG, "already registered, ignore");
            return;
        }
        if (self.isPhone() && terminal.isPad()) {
            if (!PhoneSupportUtils.isCallUiSupportMirrorCall()) {
                return;
            } else {
                mOpposite = terminal;
                registerMirrorListener();
                registerGroupListener();
                registerHeadsetPlugReceiver();
            }
        } else if (self.isPad() && terminal.isPhone()) {
            mOpposite = terminal;
            registerMirrorListener();
            registerGroupListener();
            registerHeadsetPlugReceiver();
        }
    }

    /**
     * Dropping mKey means no new relay can start until a fresh key arrives through onKeyGot.
     */
    public void onOppositeTerminalDisconnected() {
        Log.i(TAG, "onOppositeTerminalDisconnected");
        mOpposite = null;
        mKey = null;
        unregisterMirrorListener();
        unregisterGroupListener();
        unregisterHeadsetPlugReceiver();
        if (!Build.IS_TABLET) {
            Settings.Global.putInt(Mirror.getInstance().getContentResolver(), "mirror_call_relay_active", 0);
        }
    }

    /**
     * The toast appears only on tablet builds; on other builds the method returns at once.
     */
    public void showMirrorClosedToast() {
        Log.i(TAG, "showMirrorClosedToast");
        if (!Build.IS_TABLET) {
            return;
        }
        Toast.makeText(Mirror.getInstance(), Mirror.getInstance().getString(R.string.mirror_call_closed), Toast.LENGTH_LONG).show();
    }

    /**
     * If the group has no local address, the previous mLocalP2pIp is kept.
     */
    private void initAudioSourceInfo(GroupImpl group) {
        Log.i(TAG, "initAudioSourceInfo");
        mAudioBuffer = CallAudioHardEncoder.getMinBufferSize();
        mLocalPort = generateUnusedPort(mLocalPort);
        InetAddress clientInet = group.getGroupInfo().getMyInetAddress();
        if (clientInet != null) {
            mLocalP2pIp = clientInet.getHostAddress();
        }
    }

    /**
     * Only the constructor calls this, so one key pair serves the whole process and every
     * sendKeyBytes sends the same public key.
     */
    private void initECDH() {
        Log.i(TAG, "initECDH");
        mECDH = new ECDH();
        mECDH.reset();
    }
    /**
     * If the last injection was at 10,000 ms and the time is now 12,500, the 2,500 ms gap is under
     * 3,000 and the result is true. At 13,000 the gap equals the limit and the result is false.
     */
    private boolean isUsingPad() {
        long currentTime = System.currentTimeMillis();
        long getLastInjectionMotionEventTime = Controller.getInstance().getLastInjectMotionEventTime();
        boolean isUsingPad = currentTime - getLastInjectionMotionEventTime < INJECT_MOTION_EVENT_DELAY;
        Log.d(TAG, "check isUsingPad, current time=" + currentTime + "lastInjectMotionEventTime"  + getLastInjectionMotionEventTime
                + ", result=" + isUsingPad);
        return isUsingPad;
    }

    /**
     * Runs even when no relay is active. In that case stopAudioSource does nothing, but the stop
     * event is still sent and the flags are still written as inactive.
     */
    private void onCallEnd() {
        Log.i(TAG, "onCallEnd");
        setMirrorCallActive(false);
        setMicrophoneMute(false);
        sendMirrorStop();
        stopAudioSource();
        if (!Build.IS_TABLET) {
             Settings.Global.putInt(Mirror.getInstance().getContentResolver(), "mirror_call_relay_active", 0);
        }
    }

    private void onCallStart() {
        Log.i(TAG, "onCallStart");
        // With a headset connected, or before any key exchange, the call stays on the phone's own
        // audio and nothing changes.
        if (PhoneSupportUtils.isHeadsetConnected() ||mKey == null) {
            return;
        }
        setMirrorCallActive(true);
        setMicrophoneMute(true);
        sendMirrorStart();
        startAudioSource();
        if (!Build.IS_TABLET) {
            Settings.Global.putInt(Mirror.getInstance().getContentResolver(), "mirror_call_relay_active", 1);
        }
    }

    private void registerGroupListener() {
        Log.i(TAG, "registerGroupListener");
        ConnectionManagerImpl.get().addGroupStateListener(mGroupListener);
    }

    public HeadsetPlugReceiver mHeadsetPlugReceiver;

    /**
     * The receiver is built once and reused until it is unregistered. On phone builds a plug ends
     * the relay; on tablet builds a Bluetooth plug during a relay starts delayed SCO.
     */
    private void registerHeadsetPlugReceiver(){
        Log.i(TAG, "registerHeadsetPlugReceiver");
        if (mHeadsetPlugReceiver == null) {
            mHeadsetPlugReceiver = new HeadsetPlugReceiver((plug, isBluetooth) -> {
                Log.i(TAG, "onHeadsetPlug, isPlug=" + plug + ", isBluetoothHeadset=" + isBluetooth);
                if (plug && mIsAudioSourceOpen && !Build.IS_TABLET) {
                    // if insert headset, on call end
                    onCallEnd();
                }
                if (plug && isBluetooth && mIsAudioSourceOpen && Build.IS_TABLET) {
                    startBluetoothScoDelay();
                }
            });
        }
        mHeadsetPlugReceiver.registerReceiver(Mirror.getInstance());
    }

    private void registerMirrorListener() {
        Log.i(TAG, "initMirrorListener");
        DisplayManagerImpl.get().addMirrorDisplayChangedLister(mMirrorListener);
    }

    /**
     * API 31+ uses a new TelephonyCallback on mCallStateExecutor; older versions use the
     * mPhoneStateListener created in the constructor.
     */
    private void registerPhoneStateCallback(Context context) {
        Log.i(TAG, "registerPhoneStateCallback");
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            mCallStateListener = new CallStateListener();
            mTelephonyManager.registerTelephonyCallback(mCallStateExecutor, mCallStateListener);
        } else {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Event 23 carries this device's public key, port and P2P address, encoded as a string and
     * sent to mOpposite.
     */
    private void sendKeyBytes() {
        Log.i(TAG, "sendKeyBytes");
        SimpleEventMessage sem = new SimpleEventMessage();
        sem.event = 23;
        KeyData key = new KeyData();
        key.keyBytes = mECDH.getPubEncoded();
        key.port = mLocalPort;
        key.p2pIp = mLocalP2pIp;
        e_2 eData = new e_2();
        sem.strValue = eData.a(key);
        MessageManagerImpl.get().send(sem, mOpposite, null);
    }

    /**
     * Event 26 with an empty payload, sent to mOpposite.
     */
    private void sendMirrorClosed() {
        Log.i(TAG, "sendMirrorClosed");
        SimpleEventMessage sem = new SimpleEventMessage();
        sem.event = 26;
        sem.strValue = "";
        MessageManagerImpl.get().send(sem, mOpposite, null);
    }

    /**
     * Event 24 with an empty payload; onCallStart sends it before starting local audio.
     */
    private void sendMirrorStart() {
        Log.i(TAG, "sendMirrorStart");
        SimpleEventMessage sem = new SimpleEventMessage();
        sem.event = 24;
        sem.strValue = "";
        MessageManagerImpl.get().send(sem, mOpposite, null);
    }

    /**
     * Event 25 with an empty payload; both onCallEnd and onNotifyMirrorCallState send it.
     */
    private void sendMirrorStop() {
        Log.i(TAG, "sendMirrorStop");
        SimpleEventMessage sem = new SimpleEventMessage();
        sem.event = 25;
        sem.strValue = "";
        MessageManagerImpl.get().send(sem, mOpposite, null);
    }

    /**
     * Stored through KVKeeper as the strings "1" and "0". Closing the mirror display sets "1" and
     * opening it sets "0".
     */
    private void setCallRelayActive(boolean open) {
        Log.i(TAG, "setCallRelayActive, active=" + open);
        if (open) {
             KVKeeper.getInstance().set("mirror_call_relay_active", "1");
        } else {
            KVKeeper.getInstance().set("mirror_call_relay_active", "0");
        }
    }

    private void setMicrophoneMute(boolean mute) {
        Log.i(TAG, "setMicrophoneMute");
        AudioUtils.setMicrophoneMute(mute);
    }

    /**
     * Same "1"/"0" scheme under the call-active key; onCallStart sets it and onCallEnd clears it.
     */
    private void setMirrorCallActive(boolean active) {
        Log.i(TAG, "setMirrorCallActive, active=" + active);
        if (active) {
            KVKeeper.getInstance().set("miui_plus_mirror_call_active", "1");
        } else {
            KVKeeper.getInstance().set("miui_plus_mirror_call_active", "0");
        }
    }

    /**
     * Waits for an A2DP output device to appear before switching to communication mode and
     * starting SCO. If none appears within the polling window, nothing changes. An interrupt
     * during the sleep surfaces as a RuntimeException on the executor thread.
     */
    private void startBluetoothScoDelay() {
        mExecutor.execute(() -> {
            AudioManager mediaManager = Mirror.getInstance().getAudioManager();
            boolean hasBlueToothAdapter = false;
            for (int i = 0; i < START_BLUETOOTH_SCO_MAX_TIME; i++) {
                try {
                    if (Arrays.stream(mediaManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                            .anyMatch(adapter -> adapter.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
                        // bluetooth device found
                        hasBlueToothAdapter = true;
                        break;
                    }
                    Thread.sleep(START_BLUETOOTH_SCO_DELAY);
                } catch (InterruptedException exception) {
                    throw new RuntimeException(exception);
                }
            }
            if (hasBlueToothAdapter) {
                Log.i(TAG, "startBluetoothSco");
                mediaManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mediaManager.startBluetoothSco();
            }
        });
    }

    private void unregisterGroupListener() {
        Log.i(TAG, "unregisterGroupListener");
        ConnectionManagerImpl.get().removeGroupStateListener(mGroupListener);
    }

    /**
     * Set to null so the next registerHeadsetPlugReceiver builds a new receiver.
     */
    private void unregisterHeadsetPlugReceiver() {
        Log.i(TAG, "unregisterHeadsetPlugReceiver");
        if (mHeadsetPlugReceiver != null) {
            mHeadsetPlugReceiver.unregisterReceiver(Mirror.getInstance());
            mHeadsetPlugReceiver = null;
        }
    }

    private void unregisterMirrorListener() {
        Log.i(TAG, "removeMirrorListener");
        DisplayManagerImpl.get().removeMirrorDisplayChangedLister(mMirrorListener);
    }

    /**
     * Uses the mTelephonyManager saved at registration. On API 31+ it does nothing if no callback
     * is registered.
     */
    private void unregisterPhoneStateCallback() {
        Log.i(TAG, "unregisterPhoneStateCallback");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (mCallStateListener != null) {
                mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
                mCallStateListener = null;
            }
        } else {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * The source gets the local address and port and the sink gets the peer's; both use the shared
     * key. On tablet builds the audio mode switches to communication, and SCO starts if a
     * Bluetooth headset is connected.
     */
    public void startAudioSource() {
        Log.i(TAG, "startAudioSource");
        if (mIsAudioSourceOpen) {
            return;
        }
        mCallRelayAudioManager.startSource(mLocalP2pIp, mLocalPort, mAudioBuffer, mKey, mAudioCallback);
        mCallRelayAudioManager.startSink(mRemoteP2pIp, mRemotePort, mAudioBuffer, mKey, mAudioCallback);
        mIsAudioSourceOpen = true;
        if (Build.IS_TABLET) {
            AudioManager audioManager = Mirror.getInstance().getAudioManager();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (PhoneSupportUtils.isBluetoothHeadsetConnected()) {
                audioManager.startBluetoothSco();
            }
        }
    }

    /**
     * Reverses startAudioSource in the same order: stops the source and sink, clears the flag, and
     * on tablet builds restores normal mode and stops SCO if a Bluetooth headset is connected.
     */
    public void stopAudioSource() {
        Log.i(TAG, "stopAudioSource");
        if (!mIsAudioSourceOpen) {
            return;
        }
        mCallRelayAudioManager.stopSource();
        mCallRelayAudioManager.stopSink();
        mIsAudioSourceOpen = false;
        if (Build.IS_TABLET) {
            AudioManager audioManager = Mirror.getInstance().getAudioManager();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (PhoneSupportUtils.isBluetoothHeadsetConnected()) {
                audioManager.stopBluetoothSco();
            }
        }
    }

    /**
     * The PhoneStateListener is built on the main handler's thread, so its callbacks use that
     * thread's looper. ECDH setup runs synchronously.
     */
    private MirrorCallService() {
        Mirror.getInstance().getMainHandler().post(() -> {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.i(TAG, "PhoneStateListener.onCallStateChanged");
                    super.onCallStateChanged(state, incomingNumber);
                    handleCallStateChange(state);
                }
            };
        });
        initECDH();
    }

    /**
     * Wraps handleCallStateChange for API 31+ TelephonyCallback delivery.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.S)
    public class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state) {
            Log.i(TAG, "CallStateListener.onCallStateChanged");
            handleCallStateChange(state);
        }
    }

    /**
     * The class is initialized on the first getInstance call, which creates exactly one
     * MirrorCallService.
     */
    public static final class Holder {
        public static final MirrorCallService INSTANCE = new MirrorCallService();
    }
}
