/*
 * Answers questions about a remote device by its id and sends messages to it, choosing between two
 * connection stacks. One is the terminals held by ConnectionManagerImpl. The other is the
 * trusted-device layer reached through LyraManager, DeviceRegistry channel bindings, the cast
 * server and ChannelManager. Many capability checks ask the trusted-device layer first when
 * LyraManager is initialized and has info for the id, then fall back to the terminal found by that
 * id, and answer false when neither knows it. Each per-device send method tries the terminal first
 * and only then a binding or other channel; every binding send calls initTransferCallback so the
 * shared progress callback exists. Numeric codes from getDeviceTypeCode feed getDeviceType and the
 * is...Device helpers.
 */
package app.mirror.util;

import networking.DeviceProperty;
import networking.TrustedDeviceManager;

import app.lyra.ChannelManager;
import app.lyra.MessageSender;

import lyra.message.OutgoingMessage;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.AppPackageListener;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SessionMessage;

import java.util.ArrayList;
import java.util.List;

import miuix.os.Build;

import app.common.ConfigUtils;
import app.synergy4.CapabilityManager;

import app.message3.BaseCastServer;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;

import cast.control.CastHandlerBase;
import cast.control.DeviceRegistry;

import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;

import business.BaseBusiness;

import app.idm.param.Endpoint;

import car.cast.DeviceInfoCache;

/**
 * Has only static members, so no instance is ever needed. Its two callback fields are process-wide
 * state shared by every binding send below.
 */
public abstract class FusionUtils {
    private static final String TAG = "FusionUtils";
    /**
     * Stays null until initTransferCallback builds it once; after that the same instance is handed
     * to every binding send whose message class is not on the skip list.
     */
    public static PacketTransferProgressCallback transferCallback;
    /**
     * Null until sendMessageByP2pWithChannel reaches its binding branch. It is read only through
     * getSendFailCallback, by the packet target built in that method; the other send paths return
     * null from getTarget and never use it.
     */
    public static MessageSendCallback sendFailCallback;
    // Message types that are sent without transfer callbacks
    public static final ArrayList skipCallbackClasses = new ArrayList<>();

    static {
        // For finger and mouse messages the progress callback is dropped on every binding send. In
        // sendMessageByP2pWithChannel the failure callback is dropped as well.
        skipCallbackClasses.add(FingerMessage.class);
        skipCallbackClasses.add(MouseMessage.class);
    }

    /**
     * The trusted-device answer wins whenever LyraManager is initialized and getDeviceInfo finds
     * the id. The terminal is asked only when that path yields nothing, and the result is false
     * when neither side knows the id.
     */
    public static boolean isPeerAuthorized(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isPeerAuthorized(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isPeerAuthorized();
        }
        return false;
    }

    /**
     * Trusted here means only that getDeviceInfo finds info through a channel binding or the cast
     * server. The terminal list is never consulted, and the answer is false while LyraManager is
     * absent or uninitialized.
     */
    public static boolean isTrustedDevice(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager == null || !lyraManager.isInitialized()) {
            return false;
        }
        return getDeviceInfo(deviceId) != null;
    }

    /**
     * Decides from LyraUtils.isSupportControl on the device info and has no terminal fallback, so
     * a device known only as a terminal yields false.
     */
    public static boolean isSupportAudio(String datagramId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(datagramId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportControl(deviceInfo);
            }
        }
        return false;
    }

    /**
     * Same two-step lookup as isPeerAuthorized: trusted-device info first, then the terminal's own
     * isSupportMirror flag.
     */
    public static boolean isSupportMirror(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportMirror(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportMirror();
        }
        return false;
    }

    /**
     * Trusted-device info is checked first, then the terminal's own flag; false when the id is
     * unknown to both.
     */
    public static boolean isSupportControl(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportControl(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportControl();
        }
        return false;
    }

    /**
     * Same lookup order as isSupportControl, answered by the switch flag on each side.
     */
    public static boolean isSupportSwitch(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportSwitch(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportSwitch();
        }
        return false;
    }

    /**
     * Same lookup order as isSupportControl, answered by the remote flag on each side.
     */
    public static boolean isSupportRemote(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportRemote(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportRemote();
        }
        return false;
    }

    /**
     * On the trusted path a device counts as display-capable when it supports remote or is a
     * direct device. On the terminal path the terminal's own isSupportDisplay decides.
     */
    public static boolean isSupportDisplay(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportRemote(deviceInfo) || LyraUtils.isDirectDevice(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportDisplay();
        }
        return false;
    }

    /**
     * Same lookup order as isSupportControl, answered by the input flag on each side.
     */
    public static boolean isSupportInput(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportInput(deviceInfo);
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportInput();
        }
        return false;
    }

    /**
     * Asks only the terminal list; LyraManager is never consulted, so a device known only through
     * the trusted layer yields false.
     */
    public static boolean isSupportShare(String deviceId) {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isSupportShare();
        }
        return false;
    }

    /**
     * Trusted path only. Both an unknown id and an uninitialized LyraManager give false.
     */
    public static boolean isSupportDrop(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportDrop(deviceInfo);
            }
            return false;
        }
        return false;
    }

    /**
     * A connected, initialized LyraManager short-circuits to false. Otherwise the result is true
     * only when the connection manager holds no groups at all.
     */
    public static boolean isNoConnectedDevice() {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized() && lyraManager.isConnected()) {
            return false;
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        return connectionManager.getGroups().size() < 1;
    }

    /**
     * Works in two stages. First comes a filtered broadcast to terminals. Then, unless
     * localTrustPeerOnly is set and provided LyraManager is initialized, the message goes as a
     * packet to the registry's terminal through its channel binding, and also to devices under the
     * platform name AndroidPadCar.
     */
    public static void broadcastDeviceStatus(final DeviceStatusMessage message, boolean localTrustPeerOnly) {
        // Each terminal only receives the status types matching its capabilities
        MessageManagerImpl.get().broadcastFilter(message, device -> {
            // Non-terminal devices never get the message. The branches are tried in order, so a
            // terminal that supports mirror gets every type even if it also supports remote or
            // input.
            if (device instanceof Terminal) {
                Terminal mirrorTerminal = (Terminal) device;
                if (mirrorTerminal.isSupportMirror()) {
                    return true;
                }
                // Example: a remote-capable terminal without mirror gets keyguard lock, screen off
                // and security-window updates, but not battery updates.
                if (mirrorTerminal.isSupportRemote()) {
                    int type = message.type;
                    return type == DeviceStatusMessage.TYPE_KEYGUARD_LOCK || type == DeviceStatusMessage.TYPE_SCREEN_OFF || type == DeviceStatusMessage.TYPE_SECURITY_WINDOWS;
                } else if (mirrorTerminal.isSupportInput()) {
                    return message.type == DeviceStatusMessage.TYPE_SCREEN_OFF;
                } else if (mirrorTerminal.isDirectDevice()) {
                    // When this device is a pad, a direct-device terminal gets only battery
                    // status. On other devices it gets battery plus keyguard lock, screen off and
                    // security-window status.
                    if (DeviceUtils2.isPad()) {
                        return message.type == DeviceStatusMessage.TYPE_BATTERY;
                    }
                    int type = message.type;
                    return type == DeviceStatusMessage.TYPE_BATTERY || type == DeviceStatusMessage.TYPE_KEYGUARD_LOCK || type == DeviceStatusMessage.TYPE_SCREEN_OFF || type == DeviceStatusMessage.TYPE_SECURITY_WINDOWS;
                } else {
                    // A terminal with none of the four flags receives every status type.
                    return true;
                }
            }
            return false;
        });
        if (!localTrustPeerOnly) {
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isInitialized()) {
                // A null registry skips the binding send entirely, but the platform-name send at
                // the end of this block still runs.
                DeviceRegistry registry = lyraManager.getDeviceRegistry();
                if (registry != null) {
                    RemoteDevice connectedTerminal = registry.getTerminal();
                    if (connectedTerminal != null) {
                        // The binding is looked up statically by the id of the terminal the
                        // registry reports.
                        ChannelBinding binding = DeviceRegistry.getChannelBinding(connectedTerminal.getId());
                        if (binding != null) {
                            // Must run before the packet is handed over, because
                            // getProgressCallback may be read during the send and would otherwise
                            // return null.
                            initTransferCallback();
                            binding.sendPacketWithOptions(new OutgoingPacket() {
                                @Override
                                public MessageSendCallback getTarget() {
                                    return null;
                                }

                                @Override
                                public String getTag() {
                                    return message.toString();
                                }

                                @Override
                                public Packet getPacket() {
                                    // Unlike the other send paths, which use
                                    // LyraUtils.buildPacket, this one builds its packet with
                                    // LyraUtils.packetFromBytes.
                                    return LyraUtils.packetFromBytes(message);
                                }

                                @Override
                                public PacketTransferProgressCallback getProgressCallback() {
                                    // Skip-listed message classes go out with no progress
                                    // callback.
                                    if (FusionUtils.getSkipCallbackClasses().contains(message.getClass())) {
                                        return null;
                                    }
                                    return FusionUtils.getTransferCallback();
                                }

                                @Override
                                public int getClassType() {
                                    return message.getClassType();
                                }
                            }, false, false);
                        } else {
                            // Reached when the registry's terminal has no channel binding; the
                            // message is only logged on this path.
                            MirrorLogger.debug3(FusionUtils.TAG, "sendMessage but device is null. msg:" + message);
                        }
                    } else {
                        // Reached when the registry exists but reports no terminal.
                        MirrorLogger.debug3(FusionUtils.TAG, "sendMessage but connectedTerminal is null. msg:" + message);
                    }
                }
                // Runs whenever LyraManager is initialized and localTrustPeerOnly is false,
                // whether or not the binding send above happened.
                MessageSender.sendToDevices(message, List.of("AndroidPadCar"));
            }
        }
    }

    /**
     * Tries the channels in a fixed order and stops at the first that applies: the terminal
     * through MessageManagerImpl, a channel binding, a connected cast-server device, a
     * WLAN-preferred device, and finally a ChannelManager channel. When LyraManager is not
     * initialized and no terminal matches, the message is dropped without any log.
     */
    public static void sendMessage(Message message, String deviceId) {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            MessageManagerImpl messageManager = MessageManagerImpl.get();
            // The terminal path passes null as the third argument of send.
            messageManager.send(message, terminal, null);
            return;
        }
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            // A binding takes precedence over every cast-server route below.
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding != null) {
                initTransferCallback();
                binding.sendPacketWithOptions(new OutgoingPacket() {
                    @Override
                    public MessageSendCallback getTarget() {
                        return null;
                    }

                    @Override
                    public String getTag() {
                        return message.toString();
                    }

                    @Override
                    public Packet getPacket() {
                        return LyraUtils.buildPacket(message);
                    }

                    @Override
                    public PacketTransferProgressCallback getProgressCallback() {
                        if (FusionUtils.getSkipCallbackClasses().contains(message.getClass())) {
                            return null;
                        }
                        return FusionUtils.getTransferCallback();
                    }

                    @Override
                    public int getClassType() {
                        return message.getClassType();
                    }
                }, true, false);
                return;
            }
            // Reached only when the id has no channel binding.
            BaseCastServer castServer = lyraManager.getCastServer();
            if (castServer.isDeviceConnected(deviceId)) {
                // A connected device gets the message queued rather than sent directly.
                castServer.enqueueMessage(message, deviceId);
                return;
            } else if (castServer.isWlanPreferred(deviceId)) {
                // WLAN-preferred devices are sent to directly with the flag set to false.
                castServer.sendMessageInternal(message, deviceId, false);
                return;
            } else {
                ChannelManager channelManager = ChannelManager.getInstance();
                // The last fallback applies only when ChannelManager already has a channel for the
                // id.
                if (channelManager.hasChannelForDevice(deviceId)) {
                    MessageSender.send(message, deviceId);
                    return;
                }
            }
            // The new Throwable records the caller's stack trace in the log so the dropped send
            // can be traced; nothing is thrown.
            MirrorLogger.debug2(TAG, "no channel", new Throwable());
        }
    }

    /**
     * Sends a message tied to a session. The terminal path passes sessionId separately to
     * MessageManagerImpl. The Lyra paths instead stamp the id on the message itself, which only
     * SessionMessage supports, so other message types go out without it. Unlike sendMessage, this
     * checks Lyra connectivity before looking for a binding.
     */
    public static void sendSessionMessage(Message message, long sessionId, String deviceId) {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        Terminal terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            MessageManagerImpl messageManager = MessageManagerImpl.get();
            messageManager.send(message, sessionId, terminal);
            return;
        }
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            if (LyraUtils.isDeviceConnected(deviceId)) {
                if (message instanceof SessionMessage) {
                    SessionMessage sessionMessage = (SessionMessage) message;
                    // Mutates the caller's message object, so reusing that object later carries
                    // this session id.
                    sessionMessage.setSessionId(sessionId);
                    MessageSender.send(sessionMessage, deviceId);
                    return;
                }
                MessageSender.send(message, deviceId);
                return;
            }
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding != null) {
                // The id is set before the binding send. A non-session message is still sent, just
                // without an id.
                if (message instanceof SessionMessage) {
                    SessionMessage sessionMessage2 = (SessionMessage) message;
                    sessionMessage2.setSessionId(sessionId);
                }
                initTransferCallback();
                binding.sendPacketWithOptions(new OutgoingPacket() {
                    @Override
                    public MessageSendCallback getTarget() {
                        return null;
                    }

                    @Override
                    public String getTag() {
                        return message.toString();
                    }

                    @Override
                    public Packet getPacket() {
                        return LyraUtils.buildPacket(message);
                    }

                    @Override
                    public PacketTransferProgressCallback getProgressCallback() {
                        if (FusionUtils.getSkipCallbackClasses().contains(message.getClass())) {
                            return null;
                        }
                        return FusionUtils.getTransferCallback();
                    }

                    @Override
                    public int getClassType() {
                        return message.getClassType();
                    }
                }, false, false);
                return;
            }
            // Reached when Lyra reports the device as not connected and it has no binding.
            MirrorLogger.debug3(TAG, "sendMessageByP2p but device is null. id: " + deviceId);
            return;
        }
        // Logged only when LyraManager is missing or uninitialized and no terminal matched.
        MirrorLogger.debug3(TAG, "no connected devices");
    }

    public static void sendMessageByP2p(Message message, String deviceId) {
        // Always asks for a channel to be created when one is needed.
        sendMessageByP2pWithChannel(message, deviceId, true);
    }

    /**
     * Does nothing when deviceId is null or empty, apart from the verbose log. The terminal path
     * wins. Otherwise, when LyraManager is initialized, a Lyra-connected device gets an
     * OutgoingMessage and any other device gets a binding send. needCreateChannel feeds both
     * routes.
     */
    public static void sendMessageByP2pWithChannel(Message message, String deviceId, boolean needCreateChannel) {
        MirrorLogger.verbose2(TAG, "sendMessageByP2p:" + message + ", deviceId:" + deviceId + ", needCreateChannel:" + needCreateChannel);
        if (!TextUtils.isEmpty(deviceId)) {
            ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
            Terminal terminal = connectionManager.findTerminalById(deviceId);
            if (terminal != null) {
                MessageManagerImpl messageManager = MessageManagerImpl.get();
                messageManager.send(message, terminal, null);
                return;
            }
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isInitialized()) {
                if (message instanceof ScreenActionMessage) {
                    ScreenActionMessage screenActionMessage = (ScreenActionMessage) message;
                    // A ScreenActionMessage gets a fresh random session id on every call that
                    // reaches the Lyra path, overwriting any earlier id. The terminal path leaves
                    // it untouched.
                    screenActionMessage.setSessionId(RandomUtils.nextRandomLong());
                }
                if (LyraUtils.isDeviceConnected(deviceId)) {
                    // needCreateChannel is passed as highPriority here, while on the binding path
                    // it is the last sendPacketWithOptions argument.
                    new OutgoingMessage.Builder().message(message).deviceId(deviceId).highPriority(needCreateChannel).build().submit();
                } else {
                    ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
                    // Both callbacks are prepared before the null check on the binding, so
                    // sendFailCallback is replaced even when no send follows.
                    initTransferCallback();
                    // This is set again for each binding send, so it logs the message of that send.
                    sendFailCallback = reason -> MirrorLogger.debug3(FusionUtils.TAG, "send msg failed reason:" + reason + ",msg:" + message);
                    if (binding != null) {
                        binding.sendPacketWithOptions(new OutgoingPacket() {
                            @Override
                            public MessageSendCallback getTarget() {
                                // Skip-listed classes lose the failure callback too, so a failed
                                // finger or mouse send leaves no log from this class.
                                if (FusionUtils.getSkipCallbackClasses().contains(message.getClass())) {
                                    return null;
                                }
                                return FusionUtils.getSendFailCallback();
                            }

                            @Override
                            public String getTag() {
                                return message.toString();
                            }

                            @Override
                            public Packet getPacket() {
                                return LyraUtils.buildPacket(message);
                            }

                            @Override
                            public PacketTransferProgressCallback getProgressCallback() {
                                if (FusionUtils.getSkipCallbackClasses().contains(message.getClass())) {
                                    return null;
                                }
                                return FusionUtils.getTransferCallback();
                            }

                            @Override
                            public int getClassType() {
                                return message.getClassType();
                            }
                        }, false, needCreateChannel);
                    } else {
                        // Logged at warn level, unlike the debug-level log for the same case in
                        // sendSessionMessage.
                        MirrorLogger.warn3(TAG, "sendMessageByP2p but device is null. id: " + deviceId);
                        return;
                    }
                }
                return;
            }
            // Reached when a non-empty id matches no terminal and LyraManager is missing or
            // uninitialized.
            MirrorLogger.debug3(TAG, "no connected devices");
        }
    }

    /**
     * Makes two independent checks on the terminal list. With no OTHER_TERMINAL match, the main
     * service is told, if it exists, and app package listening stops either way. With no terminal
     * matching share or PC, onShareTerminalsGone runs, but only when the main service exists.
     */
    public static void checkAndRestartServices() {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        if (connectionManager.findTerminal(ConnectionManagerImpl.OTHER_TERMINAL) == null) {
            if (Mirror.getMainService() != null) {
                Mirror.getMainService().onOtherTerminalsGone();
            }
            AppPackageListener.getInstance().stopListening();
        }
        // A single lookup finds any terminal matching either the share or the PC condition.
        if (ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.IS_SHARE_TERMINAL.or(ConnectionManagerImpl.IS_PC_TERMINAL)) == null && Mirror.getMainService() != null) {
            Mirror.getMainService().onShareTerminalsGone();
        }
    }

    /**
     * True only when the id has a binding whose connector callback is a CastHandlerBase whose
     * getEnabled returns true. Any other binding, or no binding, gives false.
     */
    public static boolean isRelayConnected(String deviceId) {
        boolean relayConnected = false;
        ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
        if (binding != null && (binding.getConnectorCallback() instanceof CastHandlerBase)) {
            CastHandlerBase castHandlerBase = (CastHandlerBase) binding.getConnectorCallback();
            relayConnected = castHandlerBase.getEnabled();
        }
        return relayConnected;
    }

    public static ArrayList getSkipCallbackClasses() {
        // Returns the field itself, so anything a caller adds to it changes which messages skip
        // callbacks on every later send.
        return skipCallbackClasses;
    }

    public static PacketTransferProgressCallback getTransferCallback() {
        return transferCallback;
    }

    public static MessageSendCallback getSendFailCallback() {
        return sendFailCallback;
    }

    /**
     * Disconnects both P2P and WLAN for the device the status reporter holds under this id. It
     * does nothing when close is false, when there is no status reporter, or when the reporter has
     * no entry for the id.
     */
    public static void closeChannel(String id, boolean close) {
        BaseBusiness baseBusiness = Mirror.getApp().getStatusReporter();
        if (baseBusiness != null) {
            ChannelBinding channel = baseBusiness.getDevice(id);
            if (channel != null && close) {
                channel.disconnectP2pAndWlan();
            }
        }
    }

    /**
     * Fallback code for devices whose type cannot be resolved. Traced through getDeviceType, a pad
     * gets 3, which maps to PHONE, and any other device gets 2, which maps to PAD.
     */
    public static int getDefaultChannelType() {
        if (DeviceUtils2.isPad()) {
            return 3;
        }
        return 2;
    }

    /**
     * The binding's trusted device comes first. The cast server is asked only when that is null
     * and LyraManager is initialized. The result is null when neither source has the id.
     */
    public static TrustedDeviceInfo getDeviceInfo(String deviceId) {
        ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
        TrustedDeviceInfo deviceInfo = binding != null ? binding.getTrustedDevice() : null;
        LyraManager lyraManager = LyraManager.getInstance();
        if (deviceInfo == null && lyraManager.isInitialized()) {
            deviceInfo = lyraManager.getCastServer().getDeviceInfo(deviceId);
        }
        return deviceInfo;
    }

    /**
     * Maps the trusted-device code from g() first and, only without such info, the terminal's
     * platform name; an unmatched value on either side gives the default. Found trusted info with
     * an unlisted code gives the default without trying the terminal. The tables agree except for
     * Mac: codes 13 to 17 give 7, while the terminal name Mac gives 1. Example: a terminal named
     * IPhone gives 8, which getDeviceType turns into IOS_PHONE.
     */
    public static int getDeviceTypeCode(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                switch (deviceInfo.g()) {
                    case 1:
                        return 3;
                    case 2:
                        return 2;
                    case 4:
                        return 1;
                    case 8:
                        return 4;
                    case 11:
                        return 8;
                    case 12:
                        return 9;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        return 7;
                    case 21:
                        return 10;
                    default:
                        return getDefaultChannelType();
                }
            }
        }
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        RemoteDevice device = connectionManager.findTerminalById(deviceId);
        if (device != null) {
            // Logs the platform name that the switch below matches on.
            MirrorLogger.debug3(TAG, "platform:" + device.getName());
            switch (device.getName()) {
                case "AndroidPad":
                    return 2;
                case "AndroidPhone":
                    return 3;
                case "Windows":
                case "Mac":
                    return 1;
                case "IPAD":
                    return 9;
                case "IPhone":
                    return 8;
                case "AndroidPadCar":
                    return 4;
                case "CommonPc":
                    return 10;
                default:
                    return getDefaultChannelType();
            }
        }
        return getDefaultChannelType();
    }

    public static String getLocalIp(String deviceId) {
        String tmpIp = "0.0.0.0";
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        RemoteDevice device = connectionManager.findTerminalById(deviceId);
        if (device != null && !device.isTrusted()) {
            try {
                Terminal terminal = ConnectionManagerImpl.getInstance().resolveTerminal(device.getAddress());
                // A null group or connection anywhere along this chain throws, and the catch below
                // turns that into the default address.
                tmpIp = ConnectionManagerImpl.getInstance().findGroupOf(terminal).getConnection().getAddress().getHostAddress();
            } catch (Exception e) {
                MirrorLogger.error2(TAG, "get localIp fail", e);
            }
            if (TextUtils.isEmpty(tmpIp)) {
                MirrorLogger.error3(TAG, "use default localIp");
                return "0.0.0.0";
            }
            return tmpIp;
        }
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            String ip = LyraUtils.getDeviceIp(deviceId);
            // The address is masked before it is logged.
            MirrorLogger.info3(TAG, "get ip from lyra = " + AddressUtils.maskAddress(ip));
            return TextUtils.isEmpty(ip) ? tmpIp : ip;
        }
        return tmpIp;
    }

    /**
     * Returns the terminal's alias. A device known only through the trusted layer, or an unknown
     * id, gets the fixed fallback brand string.
     */
    public static String getDeviceBrand(String deviceId) {
        if (ConnectionManagerImpl.getInstance() != null) {
            ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
            RemoteDevice device = connectionManager.findTerminalById(deviceId);
            if (device != null) {
                return device.getAlias();
            }
        }
        return "xiaomi";
    }

    /**
     * A what of 3 gives the old-speaker notice; 1, 4 and 5 give the connected text. Any other
     * value gives an empty string, which callers must handle.
     */
    public static String buildNoticeText(int what, String deviceName, Context context, String deviceId) {
        if (what == 3) {
            return Mirror.getApp().getString(R.string.connect_old_speaker, new Object[]{deviceName});
        } else if (what == 1 || what == 4 || what == 5) {
            return getConnectedText(deviceName, context, deviceId);
        } else {
            return "";
        }
    }

    /**
     * Returns null when TrustedDeviceManager has no instance. Otherwise it reads the config entry
     * for the id at the market-name property index.
     */
    public static String getMarketName(String deviceId) {
        if (TrustedDeviceManager.getInstance(Mirror.getApp()) == null) {
            return null;
        }
        return ConfigUtils.getConfigValue(Mirror.getApp(), deviceId, DeviceProperty.PropMarketName.getIndex());
    }

    /**
     * Picks one of four strings from two facts: whether this is an international build and whether
     * the id is relay-connected. Each string is filled with deviceName.
     */
    public static String getConnectedText(String deviceName, Context context, String deviceId) {
        boolean isRelayConnect = isRelayConnected(deviceId);
        if (Build.IS_INTERNATIONAL_BUILD) {
            if (isRelayConnect) {
                return context.getString(R.string.device_connected_relay_link_global, new Object[]{deviceName});
            }
            return context.getString(R.string.device_connected_global, new Object[]{deviceName});
        } else if (isRelayConnect) {
            return context.getString(R.string.device_connected_relay_link, new Object[]{deviceName});
        } else {
            return context.getString(R.string.device_connected, new Object[]{deviceName});
        }
    }

    /**
     * Same four-way choice as getConnectedText, except that the domestic non-relay retry string
     * takes no device name.
     */
    public static String getRetryText(String deviceName, Context context, String deviceId) {
        boolean isRelayConnect = isRelayConnected(deviceId);
        if (Build.IS_INTERNATIONAL_BUILD) {
            if (isRelayConnect) {
                return context.getString(R.string.device_retry_connect_relay_global, new Object[]{deviceName});
            }
            return context.getString(R.string.device_retry_connect_global, new Object[]{deviceName});
        } else if (isRelayConnect) {
            return context.getString(R.string.device_retry_connect_relay, new Object[]{deviceName});
        } else {
            return context.getString(R.string.device_retry_connect);
        }
    }

    /**
     * An empty id gives Unknown. When trusted info exists, its code alone decides the name, and
     * unlisted codes give Unknown without trying the terminal. The terminal's own name is used
     * only when LyraManager is uninitialized or has no info.
     */
    public static String getPlatformName(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return "Unknown";
        }
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager == null || !lyraManager.isInitialized()) {
            MirrorLogger.warn3(TAG, "lyraManager has not init");
        } else {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                switch (deviceInfo.g()) {
                    case 1:
                        return "AndroidPhone";
                    case 2:
                        return "AndroidPad";
                    case 4:
                        return "Windows";
                    case 8:
                        return "AndroidPadCar";
                    case 11:
                        return "IPhone";
                    case 12:
                        return "IPAD";
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        return "Mac";
                    case 21:
                        return "CommonPc";
                    default:
                        return "Unknown";
                }
            }
            MirrorLogger.warn3(TAG, "deviceInfo is null");
        }
        if (ConnectionManagerImpl.getInstance() != null) {
            ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
            RemoteDevice device = connectionManager.findTerminalById(deviceId);
            if (device != null) {
                return device.getName();
            }
        }
        return "Unknown";
    }

    /**
     * Codes 1 and 10 both map to PC. Any code not listed, such as 5 or 6, leaves the NONE default.
     * Example: on a pad, an unresolved device takes the default code 3 and becomes PHONE.
     */
    public static MirrorMetaInfo.DeviceType getDeviceType(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return MirrorMetaInfo.DeviceType.NONE;
        }
        int channel = getDeviceTypeCode(deviceId);
        MirrorMetaInfo.DeviceType deviceType = MirrorMetaInfo.DeviceType.NONE;
        switch (channel) {
            case 1:
                deviceType = MirrorMetaInfo.DeviceType.PC;
                break;
            case 2:
                deviceType = MirrorMetaInfo.DeviceType.PAD;
                break;
            case 3:
                deviceType = MirrorMetaInfo.DeviceType.PHONE;
                break;
            case 4:
                deviceType = MirrorMetaInfo.DeviceType.CAR;
                break;
            case 7:
                deviceType = MirrorMetaInfo.DeviceType.IOS_MAC;
                break;
            case 8:
                deviceType = MirrorMetaInfo.DeviceType.IOS_PHONE;
                break;
            case 9:
                deviceType = MirrorMetaInfo.DeviceType.IOS_PAD;
                break;
            case 10:
                deviceType = MirrorMetaInfo.DeviceType.PC;
                break;
        }
        return deviceType;
    }

    /**
     * Only the Lyra side is examined: true when LyraManager is connected, or when
     * CapabilityManager holds non-null capabilities while LyraManager is initialized. Terminals
     * are never checked.
     */
    public static boolean hasActiveConnection() {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager == null) {
            return false;
        }
        if (!lyraManager.isInitialized()) {
            return false;
        }
        if (lyraManager.isConnected()) {
            return true;
        }
        if (CapabilityManager.getInstance().getCapabilities() != null) {
            return true;
        }
        return false;
    }

    public static boolean isFlagSet(Endpoint endpoint) {
        // Reads the endpoint's has-Lyra flag.
        return endpoint.getHasLyra();
    }

    /**
     * Builds the shared progress callback only once, so repeated calls before each send cost
     * nothing. The callback logs success for transfer state 0 and failure for state 3, and ignores
     * other states and a null progress.
     */
    public static void initTransferCallback() {
        if (transferCallback == null) {
            transferCallback = (packet, progress) -> {
                if (progress != null) {
                    int transferState = progress.getTransferState();
                    if (transferState == 0) {
                        MirrorLogger.debug3(TAG, "send success " + LyraUtils.decodeCallbackMessage(packet));
                        return;
                    }
                    if (3 == transferState) {
                        MirrorLogger.debug3(TAG, "send fail " + LyraUtils.decodeCallbackMessage(packet));
                    }
                }
            };
        }
    }

    /**
     * Trusted path only; false for any device without trusted-device info.
     */
    public static boolean isSupportLegacy(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportLegacy(deviceInfo);
            }
        }
        return false;
    }

    /**
     * Reads DeviceInfoCache rather than getDeviceInfo, so this works even while LyraManager is
     * uninitialized. Without cached info it falls back to the terminal's own flag, and false
     * covers an empty id, a missing connection manager and an unknown terminal.
     */
    public static boolean isDirectDevice(String deviceId) {
        ConnectionManagerImpl connectionManager;
        Terminal terminal;
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // The cache entry is cast to TrustedDeviceInfo, so the cache must store that type under
        // this id.
        TrustedDeviceInfo deviceInfo = (TrustedDeviceInfo) DeviceInfoCache.getInstance().getDeviceInfo(deviceId);
        if (deviceInfo != null) {
            return LyraUtils.isDirectDevice(deviceInfo);
        }
        connectionManager = ConnectionManagerImpl.getInstance();
        if (connectionManager == null) {
            return false;
        }
        terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null) {
            return terminal.isDirectDevice();
        }
        return false;
    }

    /**
     * Trusted path only; false when LyraManager is uninitialized or has no info for the id.
     */
    public static boolean isSupportHeartbeat(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportHeartbeat(deviceInfo);
            }
        }
        return false;
    }

    /**
     * An untrusted terminal decides by its own connection state. Otherwise the device counts as
     * connected when the status reporter says so or, failing that, when ChannelManager has a
     * channel for the id. A trusted terminal skips the first check.
     */
    public static boolean isConnectedDevice(String deviceId) {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        RemoteDevice terminal = connectionManager.findTerminalById(deviceId);
        if (terminal != null && !terminal.isTrusted()) {
            return terminal.isConnected();
        }
        BaseBusiness baseBusiness = Mirror.getApp().getStatusReporter();
        if (baseBusiness == null || !baseBusiness.isConnected(deviceId)) {
            ChannelManager channelManager = ChannelManager.getInstance();
            return channelManager.hasChannelForDevice(deviceId);
        }
        return true;
    }

    /**
     * Trusted path only, like isSupportHeartbeat.
     */
    public static boolean isSupportWakeup(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            TrustedDeviceInfo deviceInfo = getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return LyraUtils.isSupportWakeup(deviceInfo);
            }
        }
        return false;
    }

    public static boolean isCarDevice(String deviceId) {
        // True for type code 4, for example a terminal named AndroidPadCar or trusted code 8.
        return getDeviceType(deviceId) == MirrorMetaInfo.DeviceType.CAR;
    }

    public static boolean isPadDevice(String deviceId) {
        // True for type code 2. On a pad, an unresolved device defaults to code 3 and so is not
        // counted as a pad.
        return getDeviceType(deviceId) == MirrorMetaInfo.DeviceType.PAD;
    }

    public static boolean isPhoneDevice(String deviceId) {
        // True for type code 3, which includes unresolved devices when this device is a pad.
        return getDeviceType(deviceId) == MirrorMetaInfo.DeviceType.PHONE;
    }

    public static boolean isTvDevice(String deviceId) {
        return getDeviceType(deviceId) == MirrorMetaInfo.DeviceType.TV;
    }

    public static boolean isWatchDevice(String deviceId) {
        return getDeviceType(deviceId) == MirrorMetaInfo.DeviceType.WATCH;
    }

    public static String toIpAddress(java.net.InetAddress address) {
        // Returns null for a null address instead of throwing.
        return address == null ? null : address.getHostAddress();
    }

    public static boolean isMirrorTerminal(String deviceId) {
        // Checks only the terminal list, so a device known only through the trusted layer gives
        // false.
        return ConnectionManagerImpl.getInstance().findTerminalById(deviceId) != null;
    }

    /**
     * A car's sub screens run under the car's app access rules (MirrorGate's restricted-app
     * check applies to car terminals only), so they count as controlled.
     */
    public static boolean isAppAccessControlled(String deviceId) {
        return isCarDevice(deviceId);
    }
}
