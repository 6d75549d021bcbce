/*
 * Relays a phone call's audio to and from a connected peer device during screen mirroring.
 * onOppositeTerminalConnected adopts a peer and registers display, group and headset listeners.
 * Group updates or setPeerIpAndSendKey choose ports and the peer IP and send this side's public
 * key, and onKeyGot derives the shared key from the peer's reply. While the mirrored display is
 * open, telephony call-state callbacks reach handleCallStateChange, which starts or stops the
 * keyed audio source and sink in audioEngine and signals the peer. Key parsing, audio routing and
 * SCO polling share one single-thread executor and run in submission order.
 */
package com.xiaomi.mirror.relay;

import com.google.gson.Gson;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.message.SimpleEventMessage;

import app.audio.CallAudioRecorder;
import app.audio.CallRelayAudioManager;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.message3.DeviceStatus2;
import app.message3.RemoteDeviceStatusManager;

import control.input.InputController;

import mirror.display.DisplayManagerImpl;
import mirror.display.FlagCallback;
import mirror.display.MirrorDisplay;

import com.xiaomi.mirror.provider.KVKeeper;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.os.Build;

public class CallRelayService {
  /**
   * Single worker thread for onKeyGot, updateAudioRoute and startBluetoothSco, so a task waiting
   * for a Bluetooth device (up to ten 200 ms sleeps) delays every task queued behind it.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Added in registerGroupListener and removed in unregisterGroupListener, so it only hears group
   * changes while a peer is adopted.
   */
  public final GroupListener groupListener;
  public final CallRelayAudioManager audioEngine;
  /**
   * Used only below Android S, and null until the main-thread post in the constructor has run.
   */
  public PhoneStateListener phoneStateListener;
  public TelephonyCallStateListener telephonyCallStateListener;
  public TelephonyManager telephonyManager;

  /**
   * Peer adopted in onOppositeTerminalConnected; each send method does nothing while it is null.
   */
  public Terminal oppositeTerminal = null;
  /**
   * audioSourceOpen and audioSinkOpen record whether audioEngine's source and sink were started,
   * which keeps start and stop calls from repeating; mirrorOpen holds the last state passed to
   * displayListener.
   */
  public boolean audioSourceOpen = false;
  public boolean audioSinkOpen = false;
  public boolean mirrorOpen = false;

  /**
   * Replaced by the recorder's default buffer size in refreshSessionPorts and passed to both
   * source and sink.
   */
  public int audioFrameSize = 320;

  public EcdhKeyExchanger keyExchanger;

  public HeadsetPlugReceiver wiredHeadsetReceiver;
  public HeadsetPlugReceiver bluetoothHeadsetReceiver;

  /**
   * peerIp and localPort are sent to the peer in sendKeyBytes and given to startSource; remoteIp
   * and remotePort come from the peer's key message in onKeyGot and are given to startSink.
   */
  public String peerIp = "";
  public String remoteIp = "";
  public int localPort = 7102;
  public int remotePort = 7102;
  /**
   * Counts busy ports seen by getUnUsedPort; it is not reset in this class, so the 100-probe
   * budget is shared across all calls.
   */
  public int portRetryCount = 0;
  /**
   * Shared secret from the key exchange; null until onKeyGot runs and reset on disconnect, and
   * onCallStart, startAudioSource and startAudioSink return early while it is null.
   */
  public byte[] key = null;

  public CallRelayService() {
    groupListener = new GroupListener() {
      @Override
      public void onTerminalJoined(TerminalGroup group, Terminal member) {
      }

      @Override
      public void onGroupJoined(TerminalGroup group) {
      }

      @Override
      public void onLocalChanged(MirrorCallbackExt callback, Terminal member) {
      }

      @Override
      public void onGroupMemberUpdated(int updateType, TerminalGroup group,
          Terminal member) {
        MirrorLogger.debug3("MirrorCallService", "GroupStateListener.onGroupMemberUpdated");
        // Types 1 and 3 refresh frame size, local port and peer IP before resending the public
        // key, so the peer receives the current port; type 2 and any other value do nothing.
        switch (updateType) {
          case 1:
          case 3:
            initAudioSourceInfo(group);
            sendKeyBytes();
            break;
          case 2:
          default:
            return;
        }
      }

      @Override
      public void onGroupExited(TerminalGroup group) {
      }
    };
    audioEngine = new CallRelayAudioManager();
    // Built on the main thread because a PhoneStateListener made with the no-argument constructor
    // delivers callbacks on the Looper of the thread that created it.
    Mirror.getApp().getMainHandler()
        .post(() -> {
          phoneStateListener = new PhoneCallStateListener(this);
        });
    // One key pair is generated per instance and reused for every peer; sendKeyBytes publishes its
    // public half.
    initKeyExchange();
  }

  /**
   * Holder idiom: the singleton is built when this nested class is first initialized, which the
   * JVM does lazily and thread-safely on first access.
   */
  public abstract static class InstanceHolder {
    public static final CallRelayService instance = new CallRelayService();

    public static CallRelayService getInstance() {
      return instance;
    }
  }

  public static CallRelayService getInstance() {
    return CallRelayService.InstanceHolder.getInstance();
  }

  // Probes every third port until a free one is found or the retry budget is used up.
  public final int getUnUsedPort(int portIdx) {
    MirrorLogger.info3("MirrorCallService", "getUnUsedPort");
    // Example: 7102 busy and 7105 free returns 7105; once portRetryCount reaches 100 the current
    // port is returned even if it is busy.
    if (NetworkUtils.isPortInUse(portIdx)) {
      portRetryCount++;
      if (portRetryCount < 100) {
        return CallRelayService.this.getUnUsedPort(portIdx + 3);
      }
    }
    MirrorLogger.info3("MirrorCallService", "port=" + portIdx);
    return portIdx;
  }

  public final String getDisplayDeviceId() {
    DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
    if (displayManager == null) {
      MirrorLogger.info3("MirrorCallService", "isPadAndSupportHDR displayManager == null");
      return null;
    }

    // Uses the display stored under key 0; null is returned if the manager, that display or its
    // device key is missing.
    MirrorDisplay display = (MirrorDisplay) displayManager.getDisplayMap().get(0);
    if (display == null) {
      MirrorLogger.info3("MirrorCallService", "isPadAndSupportHDR display == null");
      return null;
    }

    String deviceId = display.getDeviceKey();
    if (TextUtils.isEmpty(deviceId)) {
      MirrorLogger.info3("MirrorCallService", "isPadAndSupportHDR deviceId == null");
      return null;
    } else {
      return deviceId;
    }
  }

  public final void handleCallStateChange(int state) {
    MirrorLogger.info3("MirrorCallService", "handleCallStateChange, state:" + state);
    switch (state) {
      // Ringing on a pad display sets exactly one of the two flags: the relay flag when the peer
      // reports version 10 or later, otherwise the mirror-call flag.
      case TelephonyManager.CALL_STATE_RINGING:
        MirrorLogger.debug3("MirrorCallService", "call state ringing");
        setTelephonyCallActive(true);
        if (isPadDisplay()) {
          setCallRelayActive(isSupportHDR());
          setMirrorCallActive(!isSupportHDR());
        }
        break;
      case TelephonyManager.CALL_STATE_IDLE:
        MirrorLogger.debug3("MirrorCallService", "call state idle");
        setTelephonyCallActive(false);
        CallRelayService.this.onCallEnd();
        break;
      // Answering starts the relay only when the mirrored screen was touched within the last 3
      // seconds, which is treated as answering from the peer; otherwise audio stays on the phone.
      case TelephonyManager.CALL_STATE_OFFHOOK:
        MirrorLogger.debug3("MirrorCallService", "call state off hook");
        setTelephonyCallActive(true);
        if (isUsingPad()) {
          MirrorLogger.debug3("MirrorCallService", "using pad");
          CallRelayService.this.onCallStart();
        } else {
          MirrorLogger.debug3("MirrorCallService", "using phone");
        }
        break;
      default:
        break;
    }
  }

  public final void onCallStart() {
    MirrorLogger.info3("MirrorCallService", "onCallStart");
    // Returns without relaying when any headset is connected or no shared key has been derived
    // yet.
    if (PhoneSupportUtils.isAnyHeadsetConnected() || key == null) {
      return;
    }
    // On a pad display whose peer reports version 10 or later the mirror-call flag is cleared and
    // the microphone stays unmuted; in every other case the flag is set and the local microphone
    // muted.
    if (isPadDisplay()) {
      setMirrorCallActive(!isSupportHDR());
      setMicrophoneMute(!isSupportHDR());
    } else {
      setMirrorCallActive(true);
      setMicrophoneMute(true);
    }
    // The peer is told to start before the local source opens.
    sendMirrorStart();
    startAudioSource();

    // Phones also publish the relay state in the global setting; tablets skip it.
    if (!Build.IS_TABLET) {
      Settings.Global.putInt(Mirror.getApp().getContentResolver(),
          "mirror_call_relay_active", 1);
    }
  }

  public final void onCallEnd() {
    MirrorLogger.info3("MirrorCallService", "onCallEnd");
    // Undoes onCallStart: flags, mute, peer notice, then audio, where stopAudioSource also stops
    // the sink.
    setMirrorCallActive(false);
    setMicrophoneMute(false);
    sendMirrorStop();
    stopAudioSource();
    if (!Build.IS_TABLET) {
      Settings.Global.putInt(Mirror.getApp().getContentResolver(),
          "mirror_call_relay_active", 0);
    }
  }

  /**
   * True only when a display device id exists and FusionUtils.isSupportRemote accepts it; the id
   * is looked up twice.
   */
  public final boolean isPadDisplay() {
    String deviceId = getDisplayDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      MirrorLogger.info3("MirrorCallService", "isPadAndSupportHDR deviceId == null");
      return false;
    }
    boolean isPad = FusionUtils.isSupportRemote(getDisplayDeviceId());
    if (!isPad) {
      MirrorLogger.info3("MirrorCallService", "isPadAndSupportHDR isPad == false");
      return false;
    }
    return true;
  }

  public final boolean isSupportHDR() {
    String deviceId = getDisplayDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      MirrorLogger.info3("MirrorCallService", "isSupportHDR deviceId == null");
      return false;
    }
    DeviceStatus2 deviceStatus = RemoteDeviceStatusManager.getInstance()
        .getDeviceStatus(getDisplayDeviceId());
    if (deviceStatus == null) {
      MirrorLogger.info3("MirrorCallService", "isSupportHDR deviceStatus = null ");
      return false;
    }
    // The remote device's version-10 capability is what this class reports as HDR support; a
    // missing id or status gives false.
    boolean supportHDR = deviceStatus.isVersion10OrLater();
    MirrorLogger.info3("MirrorCallService", "isSupportHDR = " + supportHDR);
    return supportHDR;
  }

  public final boolean isUsingPad() {
    long currentTime = System.currentTimeMillis();
    long lastTouchTime = InputController.getInstance().getLastTouchTime();
    // Example: now 10,000 ms and last touch 8,500 ms gives 1,500 < 3000, so true; a touch 3,000 ms
    // or more ago gives false.
    boolean usingPad = currentTime - lastTouchTime < 3000;
    MirrorLogger.debug3("MirrorCallService", "check isUsingPad, current time=" + currentTime
        + "lastInjectMotionEventTime" + lastTouchTime
        + ", result=" + usingPad);
    return usingPad;
  }

  public final FlagCallback displayListener = (open) -> {
    MirrorLogger.info3("MirrorCallService", "onDisplayChanged, open=" + open);
    mirrorOpen = open;
    // While mirroring is open the relay flag is set only for pad displays whose peer reports
    // version 10 or later; when mirroring closes it is set to true.
    setCallRelayActive(!open || (isPadDisplay() && isSupportHDR()));

    // Call-state callbacks are wanted only while the display is open; on close an active relay is
    // ended first, phones tell the peer that mirroring closed, and then the callback is
    // unregistered.
    if (open) {
      registerPhoneStateCallback(Mirror.getMainService());
    } else {
      if (audioSourceOpen) {
        onCallEnd();
        if (!Build.IS_TABLET) {
          sendMirrorClosed();
        }
      }
      unregisterPhoneStateCallback();
    }
  };

  /**
   * On S and later the context's main executor delivers callbacks. Older releases use the
   * listener created on the main thread.
   */
  public final void registerPhoneStateCallback(Context context) {
    MirrorLogger.info3("MirrorCallService", "registerPhoneStateCallback");
    // unregisterPhoneStateCallback reuses this field, so a register call must come before it.
    this.telephonyManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      telephonyCallStateListener = new TelephonyCallStateListener();
      telephonyManager.registerTelephonyCallback(context.getMainExecutor(),
          telephonyCallStateListener);
    } else {
      // Below S, phoneStateListener must already exist, meaning the constructor's main-thread post
      // has run.
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  public final void unregisterPhoneStateCallback() {
    MirrorLogger.info3("MirrorCallService", "unregisterPhoneStateCallback");
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      if (telephonyCallStateListener != null) {
        telephonyManager.unregisterTelephonyCallback(telephonyCallStateListener);
        telephonyCallStateListener = null;
      }
    } else {
      // LISTEN_NONE stops all events for this listener.
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  public final void registerHeadsetPlugReceiver() {
    MirrorLogger.info3("MirrorCallService", "registerHeadsetPlugReceiver");
    // The receiver is created once and re-registered on later calls; unregisterHeadsetPlugReceiver
    // nulls it so the next call builds a new one.
    if (wiredHeadsetReceiver == null) {
      wiredHeadsetReceiver = new HeadsetPlugReceiver((isPlug, isBluetoothHeadset) -> {
        MirrorLogger.info3("MirrorCallService",
            "onHeadsetPlug, isPlug=" + isPlug
                + ", isBluetoothHeadset=" + isBluetoothHeadset
                + ", mIsAudioSourceOpen=" + audioSourceOpen);

        // On a phone, plugging any headset during a relay ends the relay; on a tablet, a Bluetooth
        // headset arriving during a relay moves call audio to SCO.
        if (isPlug && audioSourceOpen && !Build.IS_TABLET) {
          onCallEnd();
        }
        if (isPlug && isBluetoothHeadset && audioSourceOpen && Build.IS_TABLET) {
          startBluetoothSco();
        }
        // Runs for every plug event so the mirror audio state follows headset presence.
        updateAudioRoute();
      });
    }
    wiredHeadsetReceiver.register(Mirror.getApp());
  }

  public final void unregisterHeadsetPlugReceiver() {
    MirrorLogger.info3("MirrorCallService", "unregisterHeadsetPlugReceiver");
    if (wiredHeadsetReceiver != null) {
      // Unregister failures are printed and swallowed, and the field is cleared either way.
      try {
        wiredHeadsetReceiver.unregister(Mirror.getApp());
      } catch (NullPointerException | IllegalArgumentException e) {
        e.printStackTrace();
      }
      wiredHeadsetReceiver = null;
    }
  }

  public final void registerHeadsetReceiver() {
    // Registered only for PC peers; unlike the plug receiver it only refreshes the audio route.
    if (bluetoothHeadsetReceiver == null) {
      bluetoothHeadsetReceiver = new HeadsetPlugReceiver((isPlug, isBluetoothHeadset) -> {
        MirrorLogger
            .info3("MirrorCallService",
                "onHeadsetPlug, isPlug "
                    + isPlug + " , isBluetoothHeadset " + isBluetoothHeadset);

        updateAudioRoute();
      });
    }
    bluetoothHeadsetReceiver.register(Mirror.getApp());
  }

  public final void unregisterHeadsetReceiver() {
    MirrorLogger.info3("MirrorCallService", "unregisterHeadsetReceiver");
    if (bluetoothHeadsetReceiver != null) {
      try {
        bluetoothHeadsetReceiver.unregister(Mirror.getApp());
      } catch (NullPointerException | IllegalArgumentException e) {
        e.printStackTrace();
      }
      bluetoothHeadsetReceiver = null;
    }
  }

  public final void initMirrorListener() {
    MirrorLogger.info3("MirrorCallService", "initMirrorListener");
    DisplayManagerImpl.getInstance().addListener(displayListener);
  }

  public final void removeMirrorListener() {
    MirrorLogger.info3("MirrorCallService", "removeMirrorListener");
    DisplayManagerImpl.getInstance().removeListener(displayListener);
  }

  public final void initKeyExchange() {
    MirrorLogger.info3("MirrorCallService", "initECDH");
    keyExchanger = new EcdhKeyExchanger();
    keyExchanger.generateKeyPair();
  }

  public final void registerGroupListener() {
    MirrorLogger.info3("MirrorCallService", "registerGroupListener");
    ConnectionManagerImpl.getInstance().addListener(groupListener);
  }

  public final void unregisterGroupListener() {
    MirrorLogger.info3("MirrorCallService", "unregisterGroupListener");
    ConnectionManagerImpl.getInstance().removeListener(groupListener);
  }

  public void showMirrorClosedToast() {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }
    MirrorLogger.info3("MirrorCallService", "showMirrorClosedToast");
    boolean isTablet = Build.IS_TABLET;
    // The toast appears only on tablets that are not lite devices.
    if (!isTablet) {
      return;
    }
    ToastUtils.showLongToastResId(R.string.call_relay_service_toast);
  }

  public void notifyMirrorCallState(int state) {
    MirrorLogger.info3("MirrorCallService", "notifyMirrorCallState， state=" + state);
    // State 5 stops local audio and unmutes the microphone but, unlike onCallEnd, leaves both
    // KVKeeper flags and the global setting unchanged.
    if (state == 5 && audioSourceOpen) {
      setMicrophoneMute(false);
      sendMirrorStop();
      stopAudioSource();
    }
  }

  public void onOppositeTerminalConnected(Terminal opposite) {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }

    MirrorLogger.debug3("MirrorCallService", "onOppositeTerminalConnected");
    Terminal myself = ConnectionManagerImpl.getInstance().getLocalTerminal();
    // The same peer, matched by device id, is adopted only once; a different device replaces the
    // current one.
    if (oppositeTerminal != null && TextUtils
        .equals(oppositeTerminal.getDeviceId(), opposite.getDeviceId())) {
      MirrorLogger.debug3("MirrorCallService", "already registered, ignore");
      return;
    }
    // A phone adopts a pad, PC, TV or car peer only when its call UI supports mirroring; a pad
    // adopts a phone peer without that check; any other pairing leaves oppositeTerminal unchanged
    // and registers nothing.
    if (myself.isPhone()
        && (opposite.isPad() || opposite.isPc() || opposite.isTv() || opposite
        .isCar())) {
      if (PhoneSupportUtils.isCallUiSupportMirror()) {
        oppositeTerminal = opposite;
        initMirrorListener();
        registerGroupListener();
        registerHeadsetPlugReceiver();
        if (opposite.isPc()) {
          registerHeadsetReceiver();
        }
      }
    } else if (myself.isPad() &&
        (opposite.isPhone())) {
      oppositeTerminal = opposite;
      initMirrorListener();
      registerGroupListener();
      registerHeadsetPlugReceiver();
    }
  }

  public void onOppositeTerminalDisconnected() {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }

    MirrorLogger.info3("MirrorCallService", "onOppositeTerminalDisconnected");
    oppositeTerminal = null;
    // Clearing the key blocks any new relay until a fresh key exchange completes.
    key = null;
    // Runs the display listener's close path directly so an active relay ends and the telephony
    // callback is removed before the listeners go.
    if (mirrorOpen) {
      MirrorLogger.info3("MirrorCallService", "mirror still open, set close");
      displayListener.onCastingChanged(false);
    }
    removeMirrorListener();
    unregisterGroupListener();
    unregisterHeadsetPlugReceiver();
    unregisterHeadsetReceiver();
    if (!Build.IS_TABLET) {
      Settings.Global.putInt(Mirror.getApp().getContentResolver(),
          "mirror_call_relay_active", 0);
    }
  }

  public final void initAudioSourceInfo(TerminalGroup group) {
    MirrorLogger.info3("MirrorCallService", "initAudioSourceInfo");
    // Ports and frame size are refreshed before the peer IP is read; the caller then sends the key
    // so the peer learns the new port.
    this.refreshSessionPorts();
    if (group != null) {
      InetAddress address = group.getConnection().getAddress();
      if (address != null) {
        peerIp = address.getHostAddress();
      }
    }
  }

  public void onKeyGot(final String keyValue) {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }
    // Parsing and key derivation run on the executor, so remoteIp, remotePort and key are written
    // from that thread.
    executor.execute(() -> {
      MirrorLogger.debug3("MirrorCallService", "onKeyGot");
      KeyData keyData = new Gson().fromJson(keyValue, KeyData.class);
      // Returns without changing anything when Gson yields null.
      if (null == keyData) {
        return;
      }
      this.remoteIp = keyData.p2pIp;
      this.remotePort = keyData.port;
      // Combines this side's private key with the peer's public key bytes.
      key = this.keyExchanger.deriveSharedSecret(keyData.keyBytes);
    });
  }

  public final void sendKeyBytes() {
    MirrorLogger.debug3("MirrorCallService", "sendKeyBytes");
    if (null == oppositeTerminal) {
      MirrorLogger.info3("MirrorCallService", "sendKeyBytes1 mOpposite is null");
      return;
    }
    // The payload is KeyData as JSON: this side's public key, its local port and the peer IP
    // chosen for the session.
    SimpleEventMessage message = new SimpleEventMessage();
    message.event = SimpleEventMessage.TYPE_MIRROR_CALL_KEY;
    KeyData keyData = new KeyData();
    keyData.keyBytes = this.keyExchanger.getPublicKeyEncoded();
    keyData.port = localPort;
    keyData.p2pIp = peerIp;
    message.strValue = new Gson().toJson(keyData);
    if (oppositeTerminal != null) {
      FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
    } else {
      MirrorLogger.info3("MirrorCallService", "sendKeyBytes2 mOpposite is null");
    }
  }

  public boolean isCallRelaying() {
    return audioSourceOpen || audioSinkOpen;
  }

  /**
   * Tells the peer about the relayed call as event 20 (TYPE_RELAY_CALL); CallRelayAudioManager
   * sends 2 when the call's network is poor.
   */
  public void sendCallMsg(int msg) {
    if (oppositeTerminal == null) {
      return;
    }
    SimpleEventMessage message = new SimpleEventMessage();
    message.event = SimpleEventMessage.TYPE_RELAY_CALL;
    message.intValue = msg;
    FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
  }

  /** The call notification's action: the call goes back to the phone's own audio. */
  public void releaseCallToPhone() {
    onCallEnd();
  }

  public final void sendMirrorStart() {
    MirrorLogger.info3("MirrorCallService", "sendMirrorStart");
    if (oppositeTerminal == null) {
      MirrorLogger.info3("MirrorCallService", "sendMirrorStart opposite terminal is null.");
      return;
    }
    SimpleEventMessage message = new SimpleEventMessage();
    // Start, stop and closed messages carry an empty string; sendSinkStart carries the port in
    // intValue instead.
    message.event = SimpleEventMessage.TYPE_MIRROR_CALL_START;
    message.strValue = "";
    FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
  }

  public final void sendSinkStart(int port) {
    MirrorLogger.info3("MirrorCallService", "sendSinkStart");
    if (oppositeTerminal == null) {
      MirrorLogger.info3("MirrorCallService", "sendSinkStart opposite terminal is null.");
      return;
    }
    SimpleEventMessage message = new SimpleEventMessage();
    message.event = SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START;
    message.intValue = port;
    FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
  }

  public final void sendMirrorStop() {
    MirrorLogger.info3("MirrorCallService", "sendMirrorStop");
    if (oppositeTerminal == null) {
      MirrorLogger.info3("MirrorCallService", "sendMirrorStop opposite terminal is null.");
      return;
    }
    SimpleEventMessage message = new SimpleEventMessage();
    message.event = SimpleEventMessage.TYPE_MIRROR_CALL_STOP;
    message.strValue = "";
    FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
  }

  public final void sendMirrorClosed() {
    MirrorLogger.info3("MirrorCallService", "sendMirrorClosed");
    if (oppositeTerminal == null) {
      MirrorLogger.info3("MirrorCallService", "sendMirrorClosed opposite terminal is null.");
      return;
    }
    SimpleEventMessage message = new SimpleEventMessage();
    message.event = SimpleEventMessage.TYPE_MIRROR_CLOSED;
    message.strValue = "";
    FusionUtils.sendMessageByP2pWithChannel(message, oppositeTerminal.getDeviceId(), false);
  }

  public void setPeerIpAndSendKey(String peerIp) {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }
    if (oppositeTerminal == null) {
      MirrorLogger.debug3("MirrorCallService",
          "initAudioSourceInfoBasedLyra failed,cannot support mirror call");
      return;
    }
    MirrorLogger.info3("MirrorCallService", "initAudioSourceInfoBasedLyra");
    // Same steps as the group-update path, but the peer IP comes from the caller instead of the
    // group connection.
    this.refreshSessionPorts();
    this.peerIp = peerIp;
    sendKeyBytes();
  }

  public void startAudioSource() {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "startAudioSource, lite device ignore");
      return;
    }

    if (null == this.key) {
      MirrorLogger.warn3("MirrorCallService", "startAudioSource, mKey is null.");
      return;
    }
    MirrorLogger.info3("MirrorCallService", "startAudioSource");
    // Guarded by audioSourceOpen, so repeated calls do not start a second source.
    if (!audioSourceOpen) {
      audioEngine.startSource(peerIp, localPort, audioFrameSize, key,
          audioSourceCallback);
      // Without port negotiation the sink is started right away on the known remote port.
      if (!isSupportPortNegotiate(oppositeTerminal)) {
        audioEngine.startSink(remoteIp, remotePort, audioFrameSize, key,
            audioSinkCallback);
        audioSinkOpen = true;
      }
      audioSourceOpen = true;
      boolean isTablet = Build.IS_TABLET;
      // Tablets switch to communication mode and, with a Bluetooth profile connected, start SCO;
      // stopAudioSource reverses both.
      if (isTablet) {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (PhoneSupportUtils.isAnyBluetoothProfileConnected()) {
          audioManager.startBluetoothSco();
        }
      }
    }
  }

  public void startAudioSink(int portNegotiate) {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "startAudioSink, lite device ignore");
      return;
    }
    if (null == this.key) {
      MirrorLogger.warn3("MirrorCallService", "startAudioSink, mKey is null.");
      return;
    }
    MirrorLogger.info3("MirrorCallService", "startAudioSink");
    // The sink is reached at the port given here, unlike the immediate sink in startAudioSource,
    // which uses remotePort.
    if (!audioSinkOpen) {
      audioEngine.startSink(remoteIp, portNegotiate, audioFrameSize, key,
          audioSinkCallback);
      audioSinkOpen = true;
    }
  }

  public void stopAudioSource() {
    if (DeviceUtils2.isLiteDevice()) {
      MirrorLogger.debug3("MirrorCallService", "lite device ignore");
      return;
    }
    MirrorLogger.info3("MirrorCallService", "stopAudioSource");
    // The sink is stopped only inside this branch, so a sink opened without a source stays open.
    if (audioSourceOpen) {
      audioEngine.stopSource();
      audioSourceOpen = false;
      boolean isTablet = Build.IS_TABLET;
      if (isTablet) {
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (PhoneSupportUtils.isAnyBluetoothProfileConnected()) {
          audioManager.stopBluetoothSco();
        }
      }
      if (audioSinkOpen) {
        audioEngine.stopSink();
        audioSinkOpen = false;
      }
    }
  }

  /**
   * Same key name as the Global setting, but written to KVKeeper, which CallProvider "get" reads.
   */
  public void setCallRelayActive(boolean active) {
    MirrorLogger.info3("MirrorCallService", "setCallRelayActive, active=" + active);
    if (active) {
      KVKeeper.getInstance().set("mirror_call_relay_active", "1");
    } else {
      KVKeeper.getInstance().set("mirror_call_relay_active", "0");
    }
  }

  public final void setTelephonyCallActive(boolean active) {
    // handleCallStateChange sets this for ringing and off-hook and clears it on idle.
    Mirror.getMainService().getDeviceStatusManager().setCallingState(active);
  }

  public final void setMicrophoneMute(boolean mute) {
    MirrorLogger.info3("MirrorCallService", "setMicrophoneMute");
    AudioUtils.setMicrophoneMute(mute);
  }

  public final boolean isSupportPortNegotiate(Terminal opposite) {
    if (opposite == null) {
      MirrorLogger.debug3("MirrorCallService", "isSupportPortNegotiate oppositeTerminal is null.");
      return false;
    }
    // Status known: version 8 or later. Status unknown and not external: version code at least
    // 30794, so 30800 gives true. Status unknown and external: false.
    boolean supportNegotiate = false;
    DeviceStatus2 deviceStatus = RemoteDeviceStatusManager.getInstance()
        .getDeviceStatus(opposite.getDeviceId());
    if (deviceStatus != null) {
      supportNegotiate = deviceStatus.isVersion8OrLater();
    } else if (!opposite.isExternal()) {
      return opposite.getVersionCode() >= 30794;
    }
    MirrorLogger.debug3("MirrorCallService", "isSupportPortNegotiate " + supportNegotiate);
    return supportNegotiate;
  }

  public final void setMirrorCallActive(boolean active) {
    MirrorLogger.info3("MirrorCallService", "setMirrorCallActive, active=" + active);
    if (active) {
      KVKeeper.getInstance().set("miui_plus_mirror_call_active", "1");
    } else {
      KVKeeper.getInstance().set("miui_plus_mirror_call_active", "0");
    }
  }

  public final void updateAudioRoute() {
    executor.execute(() -> {
      // Only non-pad devices adjust mirror audio, and not when the main display belongs to a
      // direct device.
      if (!DeviceUtils2.isNotPad()) {
        MirrorLogger.debug3("MirrorCallService", "only support phone");
        return;
      }
      DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
      if (displayManager == null) {
        MirrorLogger.warn3("MirrorCallService", "params State error displayManager is null");
        return;
      }
      MirrorDisplay display = displayManager.getMainDisplay();
      if (display != null && FusionUtils.isDirectDevice(display.getDeviceKey())) {
        MirrorLogger.info3("MirrorCallService", "opposite is Car");
        return;
      }
      boolean isHeadsetConnected = PhoneSupportUtils.isAnyHeadsetConnected();
      MirrorLogger.warn3("MirrorCallService", "isHeadsetConnected:" + isHeadsetConnected);
      // Mirror audio is enabled only while no headset is connected.
      displayManager.updateMirrorAudioState(!isHeadsetConnected);
    });
  }

  // Polls for a Bluetooth output device before switching the call audio to SCO.
  public final void startBluetoothSco() {
    executor.execute(() -> {
      AudioManager audioManager = Mirror.getApp().getAudioManager();
      int maxRetries = 10;
      int i = 0;
      // At most 10 polls 200 ms apart, about 2 seconds; if no A2DP output appears SCO is not
      // started, and an interrupt aborts the task with a RuntimeException.
      while (i < maxRetries) {
        try {
          if (Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)).anyMatch(device ->
              device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
            MirrorLogger.info3("MirrorCallService", "startBluetoothSco");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            break;
          } else {
            Thread.sleep(200);
            i++;
          }
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  public final RelayStateListener audioSourceCallback = new RelayStateListener() {
    @Override
    public void onProgress(int err, int engineState) {
      MirrorLogger.info3("MirrorCallService",
          "mAudioSourceCallback onError, i=" + err + ", i1=" + engineState);
    }

    @Override
    public void onState(int portNegotiate) {
      MirrorLogger.info3("MirrorCallService",
          "mAudioSourceCallback onReady, port=" + portNegotiate);
      // When the source reports ready with its port and the peer supports port negotiation, that
      // port goes to the peer in a sink-start message.
      if (isSupportPortNegotiate(oppositeTerminal)) {
        sendSinkStart(portNegotiate);
      }
    }
  };

  /**
   * Sink progress and finish callbacks only log and change no state.
   */
  public final RelayProgressListener audioSinkCallback = new RelayProgressListener() {
    @Override
    public void onProgress(int err, int engineState) {
      MirrorLogger.info3("MirrorCallService",
          "mAudioSinkCallback onError, i=" + err + ", i1=" + engineState);
    }

    @Override
    public void onFinish() {
      MirrorLogger.info3("MirrorCallService", "mAudioSinkCallback onDisconnect");
    }
  };

  public final void refreshSessionPorts() {
    // Port probing starts from the current localPort, so the port can only stay or move up in
    // steps of 3 across sessions.
    this.audioFrameSize = CallAudioRecorder.defaultBufferSize();
    this.localPort = this.getUnUsedPort(this.localPort);
  }

  /**
   * S-and-later callback registered in registerPhoneStateCallback; forwards each call state to
   * handleCallStateChange on the main executor.
   */
  public class TelephonyCallStateListener extends TelephonyCallback implements
      TelephonyCallback.CallStateListener {

    @Override
    public void onCallStateChanged(int state) {
      MirrorLogger.info3("MirrorCallService", "CallStateListener.onCallStateChanged");
      handleCallStateChange(state);
    }
  }
}
