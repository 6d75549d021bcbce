/*
 * Gathers static helpers for the lyra link. They check whether the LyraManager holder is ready,
 * sort trusted devices into kinds by the integer their g() returns, and build channel options,
 * service configs and service info. They also look up names, IP addresses and addresses, encode
 * and decode messages as Packets, report devices online or offline, and block on short fetches.
 * Most helpers first need a non-null, initialized holder from LyraManager.getInstance() and
 * otherwise answer false, null or an empty result. The capability predicates are built on the type
 * predicates, and platformName and displayName turn the same integer into labels. The only shared
 * state is the seqNo counter guarded by seqLock and the disconnectLock monitor that
 * waitForDisconnect waits on.
 */
package app.message3;

import networking.DeviceProperty;
import networking.ServiceConfig;
import networking.TrustedDeviceManager;

import app.lyra.ChannelManager;
import app.lyra.Channel2;

import cast.control.DeviceRegistry;
import cast.control.RemoteChannelRegistry;

import drariro.setting.SettingHelper;

import car.cast.LyraChannel;
import car.cast.DeviceInfoCache;

import app.icon.AppMetaHelper;

import appinfo.AppCatalogEntry;

import mirror.display.DisplayManagerImpl;

import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MultiUserUtils;
import app.mirror.util.MirrorUtils;

import app.common.ConfigUtils;
import app.common.ErrorCodeUtils;
import app.common.SettingsUtils;

import app.lyra2.ChannelBinding;
import app.lyra2.LyraServiceManager;

import business.BaseBusiness;

import connect.service.DeviceType;

import mirror.relay.AppleCastHelper;

import app.synergy4.CapabilityManager;
import app.synergy4.MirrorGate;

import car.CarAdapter;

import loadfile.LoadFileLocalHelper;
import loadfile.LoadFileRemoteHelper;

import app.lyra3.LyraManager;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceInfoV2;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MirrorLog;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ResultCallback;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.LocalTrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import miui.os.Build;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Holds no instance state; every member is static and is called through the class.
 */
public abstract class LyraUtils {

    /**
     * Last sequence byte written by publish. It is read and changed only inside synchronized
     * (seqLock), and it starts at 0, so the first published payload carries 1.
     */
    public static byte seqNo;
    /**
     * Guards seqNo, so concurrent publish calls each take a distinct step of the counter.
     */
    public static final Object seqLock = new Object();
    /**
     * Monitor waited on by waitForDisconnect; notifying it ends that wait early.
     */
    public static final Object disconnectLock = new Object();

    /**
     * Shorthand for isLyraUnavailableWith(false). getDeviceDisplayName and getDeviceLabel use it
     * as their gate before they touch getCastServer().
     */
    public static boolean isLyraUnavailable() {
        return isLyraUnavailableWith(false);
    }

    /**
     * True when there is no holder, when the holder is not initialized, or when
     * isBlocked(checkActive) reports true. The checks short-circuit, so isBlocked is only asked of
     * an initialized holder.
     */
    public static boolean isLyraUnavailableWith(boolean checkActive) {
        LyraManager holder = LyraManager.getInstance();
        return holder == null || !holder.isInitialized() || holder.isBlocked(checkActive);
    }

    /**
     * Returns false as soon as one trusted device from the lyra business has g() equal to 1, the
     * value isAndroidPhone tests for. A missing or uninitialized holder, a null registry, or a
     * null or empty list all end in true.
     */
    public static boolean isNoPhoneConnected() {
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            List<TrustedDeviceInfo> pairedDevices = null;
            RemoteChannelRegistry register = Mirror.getInstance().getLyraBusiness();
            if (register != null) {
                pairedDevices = register.getTrustedDevices();
            }
            if (pairedDevices != null && !pairedDevices.isEmpty()) {
                for (TrustedDeviceInfo device : pairedDevices) {
                    if (device.g() == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts the list with the id of the PC account terminal from ConnectionManagerImpl, if there
     * is one, then appends each trusted device whose g() is 2, the value isAndroidPad tests for.
     * Ids are not deduplicated, so an id found by both sources appears twice. The list is empty
     * when neither source yields anything.
     */
    public static List<String> getConnectedDeviceIds() {
        List<String> result = new ArrayList<>();
        ConnectionManagerImpl idm = ConnectionManagerImpl.getInstance();
        if (idm != null) {
            RemoteDevice idmTerminal = idm.findPcAccountTerminal();
            if (idmTerminal != null) {
                result.add(idmTerminal.getId());
            }
        }
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            // Starts as an empty list, so a null registry leaves the loop nothing to visit. A
            // registry that returns null is caught by the null check that follows.
            List<TrustedDeviceInfo> pairedDevices = new ArrayList<>();
            RemoteChannelRegistry register = Mirror.getInstance().getLyraBusiness();
            if (register != null) {
                pairedDevices = register.getTrustedDevices();
            }
            if (pairedDevices != null && !pairedDevices.isEmpty()) {
                for (TrustedDeviceInfo device : pairedDevices) {
                    if (device != null && device.g() == 2) {
                        result.add(device.e());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Passes -1 as the code. On a pad that value goes through ErrorCodeUtils.isKnownErrorCode; on
     * other devices it is handed to onMainScreenClosed.
     */
    public static void disconnectDevice(String deviceId) {
        disconnectDeviceWithFlag(deviceId, -1);
    }

    /**
     * Tears down per-device views, displays and file transfers along one of two branches, chosen
     * by whether this device is a pad. The trust manager is told afterwards in both branches.
     */
    public static void disconnectDeviceWithFlag(String deviceId, int code) {
        if (DeviceUtils2.isPad()) {
            // A known error code closes only the views tied to deviceId; any other code resets the
            // whole sink view.
            if (ErrorCodeUtils.isKnownErrorCode(code)) {
                SinkViewController.getInstance().dismissSameDevice(deviceId);
                MirrorController.getInstance().forceCloseSubMirrorActivity(deviceId);
            } else {
                SinkViewController.getInstance().resetSinkView();
            }

            LoadFileLocalHelper.getInstance().cancelLoad(deviceId);
        } else {
            SinkViewController.getInstance().onMainScreenClosed(deviceId, code);
            // DisplayManagerImpl.getInstance() can be null here, so displays on the terminal are
            // destroyed only when the instance exists.
            if (DisplayManagerImpl.getInstance() != null) {
                DisplayManagerImpl.getInstance().destroyAllOnTerminal(deviceId);
            }
            LoadFileRemoteHelper.getInstance().cancelRequest(deviceId, true);
        }

        LocalTrustManager.getInstance().onDeviceDisconnected(deviceId);
    }

    /**
     * Looks in DeviceInfoCache first and falls back to TrustedDeviceManager when the cache has no
     * entry for the id. An empty or null id returns false without any lookup.
     */
    public static boolean isAndroidPadCarById(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        } else {
            TrustedDeviceInfo info = DeviceInfoCache.getInstance().getDeviceInfoMap().get(deviceId);
            if (info == null) {
                info = TrustedDeviceManager.getInstance(Mirror.getInstance()).getTrustedDevice(deviceId);
            }
            return isAndroidPadCar(info);
        }
    }

    /**
     * Resolves the device through getDeviceInfoByChannel, which dereferences the channel; the null
     * check above keeps that call from seeing null. A channel with no device id also ends in
     * false.
     */
    public static boolean isAndroidPadCarChannel(Channel channel) {
        if (channel == null) {
            return false;
        }
        TrustedDeviceInfo deviceInfo = getDeviceInfoByChannel(channel);
        return deviceInfo != null && isAndroidPadCar(deviceInfo);
    }

    /**
     * Null yields false. The other type predicates below read g() without a null check, so callers
     * must hand them a non-null argument.
     */
    public static boolean isAndroidPadCar(TrustedDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        } else {
            return deviceInfo.g() == 8;
        }
    }

    /**
     * Accepts the five values isMacDevice takes plus 11 and 12, the values isIphone and isIpad
     * test for. It is the same set that displayName routes to getDisplayNameWithMarket.
     */
    public static boolean isDesktopDevice(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 13 || deviceInfo.g() == 14 || deviceInfo.g() == 15
                || deviceInfo.g() == 16 || deviceInfo.g() == 17
                || deviceInfo.g() == 11 || deviceInfo.g() == 12;
    }

    public static boolean isIphone(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 11;
    }

    public static boolean isIpad(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 12;
    }

    /**
     * Accepts 13 through 17, the group that platformName labels "Mac".
     */
    public static boolean isMacDevice(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 13 || deviceInfo.g() == 14 || deviceInfo.g() == 15
                || deviceInfo.g() == 16 || deviceInfo.g() == 17;
    }

    /**
     * True for g() of 4 or 21, or of 13 to 17.
     */
    public static boolean isPcDevice(TrustedDeviceInfo deviceInfo) {
        return isWindowsOrCommonPc(deviceInfo) || isMacDevice(deviceInfo);
    }

    public static boolean isAndroidPad(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 2;
    }

    public static boolean isAndroidPhone(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 1;
    }

    public static boolean isWindows(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 4;
    }

    public static boolean isCommonPc(TrustedDeviceInfo deviceInfo) {
        return deviceInfo.g() == 21;
    }

    /**
     * Accepts 4 or 21; platformName labels them "Windows" and "CommonPc".
     */
    public static boolean isWindowsOrCommonPc(TrustedDeviceInfo deviceInfo) {
        return isWindows(deviceInfo) || isCommonPc(deviceInfo);
    }

    /**
     * What a trusted device can do follows from its type: a trusted device is authorized, a car
     * pad is reached directly, pads and PCs show this device's screen and take its input, PCs
     * also open remote displays and keep the link with heartbeats, phones hand over input, wake
     * up and switch apps with this device, and Windows PCs speak the legacy protocol.
     */
    public static boolean isPeerAuthorized(TrustedDeviceInfo deviceInfo) {
        return deviceInfo != null;
    }

    /**
     * Same test as isAndroidPadCar, including false for null.
     */
    public static boolean isDirectDevice(TrustedDeviceInfo deviceInfo) {
        return isAndroidPadCar(deviceInfo);
    }

    /**
     * Accepts 2, 4, 21, 13 to 17, and 8. Only 8 is added beyond isSupportControl's set.
     */
    public static boolean isSupportMirror(TrustedDeviceInfo deviceInfo) {
        return isAndroidPad(deviceInfo) || isPcDevice(deviceInfo) || isAndroidPadCar(deviceInfo);
    }

    public static boolean isSupportControl(TrustedDeviceInfo deviceInfo) {
        return isAndroidPad(deviceInfo) || isPcDevice(deviceInfo);
    }

    /**
     * PC values only: 4, 21 and 13 to 17.
     */
    public static boolean isSupportRemote(TrustedDeviceInfo deviceInfo) {
        return isPcDevice(deviceInfo);
    }

    public static boolean isSupportDrop(TrustedDeviceInfo deviceInfo) {
        return isAndroidPad(deviceInfo) || isPcDevice(deviceInfo);
    }

    public static boolean isSupportHeartbeat(TrustedDeviceInfo deviceInfo) {
        return isPcDevice(deviceInfo);
    }

    public static boolean isSupportLegacy(TrustedDeviceInfo deviceInfo) {
        return isWindows(deviceInfo);
    }

    public static boolean isSupportInput(TrustedDeviceInfo deviceInfo) {
        return isAndroidPhone(deviceInfo);
    }

    public static boolean isSupportWakeup(TrustedDeviceInfo deviceInfo) {
        return isAndroidPhone(deviceInfo);
    }

    /**
     * Accepts 1 or 2, the only predicate here that takes both phone and pad values.
     */
    public static boolean isSupportSwitch(TrustedDeviceInfo deviceInfo) {
        return isAndroidPhone(deviceInfo) || isAndroidPad(deviceInfo);
    }

    /**
     * Maps the integers used by the predicates to platform labels. Case labels 3, 5 to 7, 9, 10
     * and 18 to 20 are grouped with default, so they, like any other value, give "Unknown". For
     * example, 15 falls in the 13 to 17 group and returns "Mac".
     */
    public static String platformName(int deviceType) {
        switch (deviceType) {
            case 1:
                return "AndroidPhone";
            case 2:
                return "AndroidPad";
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 18:
            case 19:
            case 20:
            default:
                return "Unknown";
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
        }
    }

    /**
     * Only the value 1 gets a label of its own in place of platformName's "AndroidPhone"; every
     * other value returns platformName's label unchanged.
     */
    public static String getDeviceTypeLabel(int deviceType) {
        if (deviceType == 1) {
            return "MIPhone";
        }
        return platformName(deviceType);
    }

    /**
     * Uses connect medium 32, trust level 48 and a timeout of 20000. None of the other option
     * builders here sets a timeout.
     */
    public static ClientChannelOptions buildDefaultChannelOptions() {
        ClientChannelOptions option = new ClientChannelOptions();
        option.setConnectMediumType(32);
        option.setTrustLevel(48);
        option.setTimeout(20000);
        return option;
    }

    /**
     * Medium 128 is the value isWlanChannel treats as WLAN. Trust level 16 matches the Bluetooth
     * and V2 builders.
     */
    public static ClientChannelOptions buildWlanChannelOptions() {
        ClientChannelOptions option = new ClientChannelOptions();
        option.setConnectMediumType(128);
        option.setTrustLevel(16);
        return option;
    }

    /**
     * Same medium and trust level as buildWlanChannelOptions, plus a CHANNEL_OPTIONAL_NETWORK_CARD
     * extra of 64 in the optional-values bundle. buildWlanOptionsWithLargeCard differs only in
     * that extra, which it sets to 32768.
     */
    public static ClientChannelOptionsV2 buildWlanOptionsWithNetworkCard() {
        ClientChannelOptionsV2 option = new ClientChannelOptionsV2();
        option.setConnectMediumType(128);
        option.setTrustLevel(16);
        Bundle bundle = new Bundle();
        bundle.putInt("CHANNEL_OPTIONAL_NETWORK_CARD", 64);
        option.setOptionalValues(bundle);
        return option;
    }

    public static ClientChannelOptionsV2 buildWlanOptionsWithLargeCard() {
        ClientChannelOptionsV2 option = new ClientChannelOptionsV2();
        option.setConnectMediumType(128);
        option.setTrustLevel(16);
        Bundle bundle = new Bundle();
        bundle.putInt("CHANNEL_OPTIONAL_NETWORK_CARD", 32768);
        option.setOptionalValues(bundle);
        return option;
    }

    /**
     * Medium 2, one of the connect types that buildServiceConfig lists.
     */
    public static ClientChannelOptions buildBluetoothOptions() {
        ClientChannelOptions option = new ClientChannelOptions();
        option.setConnectMediumType(2);
        option.setTrustLevel(16);
        return option;
    }

    /**
     * Builds the name through the nested b_2 builder from "cast" and this app's package name.
     * buildCarCastServiceName differs only in the first string, "car-cast", which is also the
     * service name buildBusinessServiceInfo advertises.
     */
    public static ServiceName buildCastServiceName() {
        return new ServiceName.b_2()
                .b("cast")
                .c(Mirror.getInstance().getPackageName())
                .a();
    }

    public static ServiceName buildCarCastServiceName() {
        return new ServiceName.b_2()
                .b("car-cast")
                .c(Mirror.getInstance().getPackageName())
                .a();
    }

    /**
     * Config for the phone side. The trusted device-type list holds one DeviceType ordinal when
     * DeviceUtils2.isLiteVersion() is false and is empty otherwise. The minimum start version is 1
     * and no connect types are set.
     */
    public static ServiceConfig buildPhoneServiceConfig(ServiceName serviceName) {
        ServiceConfig config = new ServiceConfig();
        config.setServiceName(serviceName);

        List<Integer> deviceTypeTrusted = new ArrayList<>();
        if (!DeviceUtils2.isLiteVersion()) {
            deviceTypeTrusted.add(DeviceType.MI_AUTOMOTIVE.ordinal());
        }
        config.setDeviceTypes(deviceTypeTrusted);
        List<Integer> minStartVersion = new ArrayList<>();
        minStartVersion.add(1);
        config.setMinStartVersions(minStartVersion);
        return config;
    }

    /**
     * The accepted device types depend on form factor. A tablet accepts 1; any other device
     * accepts 2 and, when the cast helper's isSupported() is true, also 13 to 17 and 11. Outside
     * the lite version, 4 and 8 are appended. For example, a full non-tablet build with helper
     * support ends with [2, 13, 14, 15, 16, 17, 11, 4, 8].
     */
    public static ServiceConfig buildServiceConfig(ServiceName serviceName) {
        ServiceConfig config = new ServiceConfig();
        config.setServiceName(serviceName);

        List<Integer> deviceTypeTrusted = new ArrayList();
        if (Build.IS_TABLET) {
            deviceTypeTrusted.add(1);
        } else {
            deviceTypeTrusted.add(2);
            if (AppleCastHelper.isSupported()) {
                deviceTypeTrusted.add(13);
                deviceTypeTrusted.add(14);
                deviceTypeTrusted.add(15);
                deviceTypeTrusted.add(16);
                deviceTypeTrusted.add(17);
                deviceTypeTrusted.add(11);
            }
        }

        // The two lite checks are separate but share one condition, so 4 and 8 are either both
        // added or both left out.
        if (!DeviceUtils2.isLiteVersion()) {
            deviceTypeTrusted.add(4);
        }

        if (!DeviceUtils2.isLiteVersion()) {
            deviceTypeTrusted.add(8);
        }

        config.setDeviceTypes(deviceTypeTrusted);

        List<Integer> minStartVersion = new ArrayList();
        minStartVersion.add(1);
        config.setMinStartVersions(minStartVersion);

        // Connect types 2, 32 and 128 equal the medium values of the Bluetooth, default and WLAN
        // option builders. 65536 has no matching builder here.
        List<Integer> supportGattConnectType = new ArrayList();
        supportGattConnectType.add(2);
        supportGattConnectType.add(32);
        supportGattConnectType.add(128);
        supportGattConnectType.add(65536);

        config.setConnectTypes(supportGattConnectType);
        return config;
    }

    /**
     * Every failure inside getChannelMediumType yields -1, which never equals 128, so an error
     * reads as not WLAN.
     */
    public static boolean isWlanChannel(ChannelManagerProxy channelManager, int channelId) {
        int mediumType = getChannelMediumType(channelManager, channelId);
        MirrorLogger.debug3("LyraUtils", "isWlanChannel mediumType=" + mediumType);
        return 128 == mediumType;
    }

    /**
     * Asks for channel info kind 2 and logs the p2pInfo string only when the bundle's result is 0.
     * A null bundle or a non-zero result logs nothing.
     */
    public static void logP2pInfo(ChannelManagerProxy channelManager, int channelId) {
        BaseBundle bundle = channelManager.getChannelInfoExt(channelId, 2);
        if (bundle != null) {
            int result = bundle.getInt("result", -1);
            if (result != 0) {
                return;
            }

            String p2pInfo = bundle.getString("p2pInfo");
            MirrorLogger.debug3("LyraUtils", "p2pinfo:" + p2pInfo);
        }
    }

    /**
     * Returns -1 for a null manager, for a null bundle from getChannelInfoExt(channelId, 1), or
     * for any result other than 0; a missing result key also reads as -1. Only a zero result
     * returns the bundle's mediumType.
     */
    public static int getChannelMediumType(ChannelManagerProxy channelManager, int channelId) {
        if (channelManager == null) {
            return -1;
        } else {
            BaseBundle bundle = channelManager.getChannelInfoExt(channelId, 1);
            if (bundle == null) {
                MirrorLogger.debug3("LyraUtils", "getChannelInfoExt bundle is null");
                return -1;
            } else {
                int result = bundle.getInt("result", -1);
                if (result != 0) {
                    MirrorLogger.debug3("LyraUtils", "getChannelInfoExt err_code=" + result);
                    return -1;
                } else {
                    return bundle.getInt("mediumType");
                }
            }
        }
    }

    public static void onDataReceived(byte[] data) {
    }

    /**
     * Acts only on non-pad devices, and only when phone_to_phone is present in exactly one of the
     * old and new values, that is, when the capability was gained or lost. It then resets the cast
     * channel without a bye message and re-reports each trusted device whose g() is 1 as online.
     * Each of those reports still passes through setDeviceOnline's own gates.
     */
    public static void onPhoneCapabilityChanged(String oldValue, String newValue) {
        if (DeviceUtils2.isNotPad()
                && CapabilityManager.containsCapability(oldValue, "phone_to_phone")
                        != CapabilityManager.containsCapability(newValue, "phone_to_phone")) {
            MirrorLogger.info3("LyraUtils", "onDrariroCapabilityChanged");
            resetChannelAndNotify("onDrariroCapabilityChanged", false);

            RemoteChannelRegistry register = Mirror.getInstance().getLyraBusiness();
            if (register != null) {
                List<TrustedDeviceInfo> pairedDevices = register.getTrustedDevices();
                for (TrustedDeviceInfo item : pairedDevices) {
                    if (item.g() == 1) {
                        setDeviceOnline(item, true);
                    }
                }
            }

        }
    }

    /**
     * True only when SettingsUtils.isConnectCarEnabled() is true and the current user is the
     * owner.
     */
    public static boolean isLyraSupported() {
        boolean denyConnectCar = SettingsUtils.isConnectCarEnabled();
        boolean lyraEnable = MultiUserUtils.isCurrentUserOwner();
        return denyConnectCar && lyraEnable;
    }

    /**
     * The lyra business, then any ChannelManager channel; every check requires a ready holder.
     */
    public static boolean isDeviceConnected(String deviceId) {
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            BaseBusiness channel = Mirror.getInstance().getLyraBusiness();
            if (channel != null) {
                if (channel.isConnected(deviceId)) {
                    return true;
                }
            }

            // Also reached when the business is null or reports the device as not connected; any
            // ChannelManager channel for the id is then enough.
            if (ChannelManager.getInstance().hasChannelForDevice(deviceId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Needs all three: a device connected to LyraManager, an id equal to deviceId, and a
     * ChannelManager channel for deviceId. hasChannel is looked up even when the ids differ.
     */
    public static boolean isCurrentCastDevice(String deviceId) {
        RemoteDevice currentDevice = LyraManager.getInstance().getConnectedDevice();
        boolean hasChannel = ChannelManager.getInstance().hasChannelForDevice(deviceId);
        return currentDevice != null && TextUtils.equals(deviceId, currentDevice.getId()) && hasChannel;
    }

    /**
     * Cast counts as active when the device registry holds a terminal, otherwise when the share-PC
     * business has a channel, otherwise when CarAdapter reports lyra connected on a non-pad. The
     * share-PC channel is fetched only when no terminal was found, so the log shows it as null in
     * that case.
     */
    public static boolean isCastActive() {
        LyraManager holder = LyraManager.getInstance();
        Terminal castTerminal = null;
        Channel channel = null;
        if (holder != null) {
            DeviceRegistry device = holder.getDeviceRegistry();
            if (device != null) {
                castTerminal = device.getTerminal();
            }
            if (castTerminal == null) {
                BaseBusiness actChannel = Mirror.getInstance().getSharePcBusiness();
                if (actChannel != null) {
                    channel = actChannel.getChannel();
                }
            }
        }
        MirrorLogger.debug3("LyraUtils", "castServeTerminal:" + castTerminal + ", sharePCActiveChannel:" + channel);
        // && binds tighter than ||, so CarAdapter.isLyraConnected() && DeviceUtils2.isNotPad() is
        // evaluated as one term.
        return castTerminal != null || channel != null || CarAdapter.isLyraConnected() && DeviceUtils2.isNotPad();
    }

    /**
     * Prefers the market name from getMarketName and falls back to getDeviceTypeLabel when that is
     * empty. The name from f() and the label are then formatted through a string resource that
     * takes two arguments.
     */
    public static String getDisplayNameWithMarket(TrustedDeviceInfo deviceInfo) {
        String deviceName = deviceInfo.f();
        String market = getMarketName(deviceInfo.e());
        if (TextUtils.isEmpty(market)) {
            market = getDeviceTypeLabel(deviceInfo.g());
        }

        if (TextUtils.isEmpty(market)) {
            return deviceName;
        } else {
            return Mirror.getInstance().getString(2131820586, deviceName, market);
        }
    }

    /**
     * Calls prepareDisconnect on the lyra business right away, then hands
     * closeCurrentChannel(sendByeMessage) to Mirror.runNamedTask under the name terminalId.
     * Nothing happens when the holder is missing or not initialized. onPhoneCapabilityChanged
     * passes a reason string as terminalId.
     */
    public static void resetChannelAndNotify(String terminalId, final boolean sendByeMessage) {
        final LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            BaseBusiness channel = Mirror.getInstance().getLyraBusiness();
            if (channel != null) {
                channel.prepareDisconnect();
            }

            // The lambda captures the final holder, so the close acts on the holder read at the
            // start of this call.
            Mirror.runNamedTask(terminalId, () -> {
                holder.getCastServer().closeCurrentChannel(sendByeMessage);
            });
        }

    }

    /**
     * Looks up the cast server's device info first, then the DeviceRegistry channel binding, and
     * formats a hit with displayName. When lyra is unavailable or both lookups miss, it falls back
     * to ConnectionManagerImpl's terminal name. It returns an empty string when that manager or
     * terminal is absent.
     */
    public static String getDeviceDisplayName(String deviceId) {
        if (!isLyraUnavailable()) {
            TrustedDeviceInfo deviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
            if (deviceInfo == null) {
                ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
                if (channelBinding != null) {
                    deviceInfo = channelBinding.getTrustedDevice();
                }
            }
            if (deviceInfo != null) {
                return displayName(deviceInfo);
            }
        }
        if (ConnectionManagerImpl.getInstance() == null) {
            return "";
        } else {
            RemoteDevice idmDevice = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            return idmDevice != null ? idmDevice.getName() : "";
        }
    }

    /**
     * Finds the local address of the channel to remoteDeviceId. When CarAdapter reports lyra
     * connected, it uses ChannelManager's Channel2, and only one of type 1, which is cast to
     * LyraChannel. Otherwise it uses the lyra business channel if that belongs to the device. With
     * no such channel, or with an empty id, it returns the local device's PropP2PAddr property, or
     * null when the local id is empty.
     */
    public static String getDeviceIp(String remoteDeviceId) {
        Channel channel = null;
        if (!TextUtils.isEmpty(remoteDeviceId)) {
            if (CarAdapter.isLyraConnected()) {
                Channel2 carChannel = ChannelManager.getInstance().getChannelForDevice(remoteDeviceId);
                if (carChannel != null && carChannel.getType() == 1) {
                    channel = ((LyraChannel) carChannel).channel;
                }
            } else {
                BaseBusiness realChannel = Mirror.getInstance().getLyraBusiness();
                if (realChannel != null) {
                    channel = realChannel.getChannel();
                    if (channel != null && !remoteDeviceId.equals(channel.getDeviceId())) {
                        channel = null;
                    }
                }
            }

            if (channel != null) {
                // NoSuchFieldError and NoSuchMethodError are caught, so a channel library without
                // getChannelInfo or getLocalAddress falls through to the property lookup instead
                // of failing.
                try {
                    MirrorLogger.info3("LyraUtils", "get ip from channel");
                    return channel.getChannelInfo().getLocalAddress();
                } catch (NoSuchFieldError e) {
                    MirrorLogger.warn3("LyraUtils", e.getMessage());
                } catch (NoSuchMethodError e) {
                    MirrorLogger.warn3("LyraUtils", e.getMessage());
                }
            }
        }

        String selfId = TrustedDeviceManager.getInstance(Mirror.getInstance()).getLocalDevice().e();
        if (TextUtils.isEmpty(selfId)) {
            return null;
        } else {
            MirrorLogger.info3("LyraUtils", "get ip from prop");
            return getDeviceProp(selfId, DeviceProperty.PropP2PAddr);
        }
    }

    /**
     * Uses the remote address of the lyra business channel when that channel belongs to
     * remoteDeviceId. Otherwise, or when that address is empty, it reads the device's PropP2PAddr
     * property. Only a masked form of the result is logged.
     */
    public static String getRemoteIp(final String remoteDeviceId) {
        if (TextUtils.isEmpty(remoteDeviceId)) {
            return null;
        } else {
            BaseBusiness realChannel = Mirror.getInstance().getLyraBusiness();
            Channel simpleChannel = null;
            if (realChannel != null) {
                simpleChannel = realChannel.getChannel();
                if (simpleChannel != null && !remoteDeviceId.equals(simpleChannel.getDeviceId())) {
                    simpleChannel = null;
                }
            }

            String result = simpleChannel != null ? simpleChannel.getChannelInfo().getAddress() : null;
            if (TextUtils.isEmpty(result)) {
                result = getDeviceProp(remoteDeviceId, DeviceProperty.PropP2PAddr);
            }

            MirrorLogger.debug3("LyraUtils", "get remote device( " + remoteDeviceId + ") ip: " + AddressUtils.maskAddress(result));
            return result;
        }
    }

    /**
     * Takes the address of whatever channel the share-PC business holds; pcId is used only for the
     * property fallback and for the log. The log call passes a new Throwable, which records the
     * caller's stack.
     */
    public static String getSharePcRemoteIp(final String pcId) {
        if (TextUtils.isEmpty(pcId)) {
            return null;
        } else {
            String result = null;
            BaseBusiness mediatedChannel = Mirror.getInstance().getSharePcBusiness();
            if (mediatedChannel != null) {
                Channel sharePcChannel = mediatedChannel.getChannel();
                if (sharePcChannel != null) {
                    result = sharePcChannel.getChannelInfo().getAddress();
                }
            }
            if (TextUtils.isEmpty(result)) {
                result = getDeviceProp(pcId, DeviceProperty.PropP2PAddr);
            }

            MirrorLog.debug2("LyraUtils", "get share PC remote device( " + pcId + ") ip: " + AddressUtils.maskAddress(result), new Throwable());
            return result;
        }
    }

    /**
     * A device qualifies only if it has statuses 0 and 3, is not in the cast helper's device set,
     * and does not support heartbeat. On a non-pad, an input-capable remote also needs the local
     * phone_to_phone capability and a DeviceStatus2 with supportSameDeviceConnect. Any missing
     * piece returns false.
     */
    public static boolean isRemoteNeedOnline(final String deviceId) {
        if (!RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 0)) {
            return false;
        } else if (!RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 3)) {
            return false;
        } else if (AppleCastHelper.containsDevice(deviceId)) {
            return false;
        } else if (FusionUtils.isSupportHeartbeat(deviceId)) {
            return false;
        } else {
            if (DeviceUtils2.isNotPad() && FusionUtils.isSupportInput(deviceId)) {
                if (!CapabilityManager.getInstance().hasCapability("com.drariro.service", "phone_to_phone")) {
                    MirrorLogger.info3("LyraUtils", "isRemoteNeedReport ignore phone " + deviceId + " when local drariro not support");
                    return false;
                }

                DeviceStatus2 status = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
                if (status == null || !status.supportSameDeviceConnect) {
                    MirrorLogger.info3("LyraUtils", "isRemoteNeedReport ignore phone " + deviceId + " when remote not support");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Sends a topic message through the holder with flags 1: the one-byte payload carries the next
     * sequence number and the attachment carries the message bytes. The number is taken even when
     * the holder is missing, so a skipped send still uses up a value.
     */
    public static void publish(RelayTopicMessage topicMessage) {
        MessageOptions options = new MessageOptions();
        options.setFlags(1);
        MessageData data = new MessageData();
        byte[] payload = new byte[1];
        // sequence number wraps around below 127
        synchronized (seqLock) {
            // (seqNo + 1) % 127 is computed in int and then narrowed, so values run 1, 2, …, 126,
            // 0, 1. For example, from 126 the next value is 127 % 127 = 0, so the byte never
            // becomes negative.
            payload[0] = seqNo = (byte) ((seqNo + 1) % 127);
            MirrorLogger.debug3("LyraUtils", "seq no=" + (int) seqNo);
        }
        data.setPayload(payload);
        data.setAttachment(topicMessage.toBytes());
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            holder.sendMessage(options, data, false, null);
        }
    }

    /**
     * Consults only the DeviceRegistry channel binding, without the cast server lookup of
     * getDeviceDisplayName. It returns null when the binding or its device is missing.
     */
    public static String getCachedDisplayName(String deviceId) {
        TrustedDeviceInfo result = null;
        ChannelBinding channel = DeviceRegistry.getChannelBinding(deviceId);
        if (channel != null) {
            result = channel.getTrustedDevice();
        }

        if (result != null) {
            return displayName(result);
        }

        return null;
    }

    public static TrustedDeviceInfo getTrustedDeviceInfo(String deviceId) {
        return TrustedDeviceManager.getInstance(Mirror.getInstance()).getTrustedDevice(deviceId);
    }

    /**
     * Encodes through LyraManager's codec with false as the second argument and wraps the bytes as
     * a file-stream Packet named "msg". A null encode result is logged with the class type and
     * gives null; any exception is logged at debug level and also gives null.
     */
    public static Packet packetFromFile(Message message) {
        if (message != null) {
            try {
                byte[] bytes = LyraManager.getInstance().getMessageCodec().encodeMsg(message, false);
                if (bytes != null) {
                    MirrorLogger.debug3("LyraUtils", "message len=" + bytes.length);
                    return Packet.fromFileStream(new ByteArrayInputStream(bytes), "msg");
                }

                MirrorLogger.warn3("LyraUtils", "packetFromFile encode failed:" + message.getClassType() + "," + message.toString());
                return null;
            } catch (Exception e) {
                MirrorLogger.debug3("LyraUtils", "packetFromFile" + e);
            }
        }

        return null;
    }


    /**
     * Like packetFromFile, except the caller picks the stream tag and the byte length is passed as
     * a string third argument. Any exception prints its stack and returns null.
     */
    public static Packet packetFromMessageFile(Message message, String tag) {
        if (message != null) {
            try {
                byte[] bytes = LyraManager.getInstance().getMessageCodec().encodeMsg(message, false);
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                if (bytes != null) {
                    MirrorLogger.debug3("LyraUtils", "message len=" + bytes.length);
                    return Packet.fromFileStream(is, tag, String.valueOf(bytes.length));
                } else {
                    MirrorLogger.warn3("LyraUtils", message + ",encode failed");
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Messages whose class type is Message.FILE_TYPE go out as a file-stream packet. All others,
     * and null, go to packetFromBytes, which returns null for null.
     */
    public static Packet buildPacket(Message message) {
        if (message != null && message.getClassType() == Message.FILE_TYPE) {
            return packetFromFile(message);
        }
        return packetFromBytes(message);
    }

    /**
     * Uses the same codec call as the file variants but wraps the bytes directly with
     * Packet.fromBytes.
     */
    public static Packet packetFromBytes(Message message) {
        if (message != null) {
            try {
                byte[] bytes = LyraManager.getInstance().getMessageCodec().encodeMsg(message, false);
                if (bytes != null) {
                    MirrorLogger.debug3("LyraUtils", "message len=" + bytes.length);
                    return Packet.fromBytes(bytes);
                } else {
                    MirrorLogger.warn3("LyraUtils", message + ",encode failed");
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Wraps data in a ByteBuffer for the codec. Any exception, including one from a null array or
     * a missing LyraManager, is logged and gives null.
     */
    public static Message decodeMessage(byte[] data) {
        try {
            return LyraManager.getInstance().getMessageCodec().decodeMsg(ByteBuffer.wrap(data));
        } catch (Exception e) {
            MirrorLog.warn2("LyraUtils", "decode failed", e);
            return null;
        }
    }

    /**
     * Reads the packet as bytes, logs their length, and decodes them as decodeMessage does; any
     * failure gives null.
     */
    public static Message decodeCallbackMessage(Packet packet) {
        try {
            byte[] data = packet.asBytes();
            MirrorLogger.debug3("LyraUtils", "send callback len:" + data.length);
            return LyraManager.getInstance().getMessageCodec().decodeMsg(ByteBuffer.wrap(data));
        } catch (Exception e) {
            MirrorLog.warn2("LyraUtils", "decode failed", e);
            return null;
        }
    }

    /**
     * Needs a ready holder and a DeviceRegistry binding to get the remote's trusted info, and
     * returns false without them. It is true only when hasWlanCapability finds status 6 and the
     * info's j() or i() is true.
     */
    public static boolean canBuildWlanChannel(String remoteDeviceId) {
        TrustedDeviceInfo remoteDeviceInfo = null;
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            ChannelBinding binding = DeviceRegistry.getChannelBinding(remoteDeviceId);
            if (binding != null) {
                remoteDeviceInfo = binding.getTrustedDevice();
            }
        }

        if (remoteDeviceInfo == null) {
            MirrorLogger.debug3("LyraUtils", "isRemoteCanBuildWlanChannel false");
            return false;
        } else {
            MirrorLogger.debug3("LyraUtils", "isRemoteHasAbilityBuildWlanChannel:" + hasWlanCapability(remoteDeviceId) + ",isPc:" + isPcDevice(remoteDeviceInfo));
            MirrorLogger.debug3("LyraUtils", "remoteDeviceId:" + remoteDeviceId + ",remoteHasWlan:" + remoteDeviceInfo.j());
            return hasWlanCapability(remoteDeviceId) && (remoteDeviceInfo.j() || remoteDeviceInfo.i());
        }
    }

    public static boolean hasWlanCapability(String deviceID) {
        return RemoteDeviceStatusManager.getInstance().hasStatus(deviceID, 6);
    }

    /**
     * With a ready holder it uses the id of the connected device and returns false when there is
     * none. With a missing or uninitialized holder the id stays null, so the empty check returns
     * false as well.
     */
    public static boolean isCurrentRemoteCanBuildWlan() {
        String remoteDeviceId = null;
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            RemoteDevice remoteDeviceInfo = holder.getConnectedDevice();
            if (remoteDeviceInfo != null) {
                remoteDeviceId = remoteDeviceInfo.getId();
            } else {
                return false;
            }
        }

        return TextUtils.isEmpty(remoteDeviceId) ? false : canBuildWlanChannel(remoteDeviceId);
    }

    /**
     * A missing settings activity is logged rather than thrown.
     */
    public static void openMirrorSettings() {
        Intent intent = new Intent("miui.intent.action.MIRROR_SETTING");
        // Intent.FLAG_ACTIVITY_NEW_TASK is required to start an activity from
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Mirror.getInstance().getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MirrorLog.warn2("LyraUtils", "ActivityNotFoundException", e);
        }

    }

    /**
     * When SettingHelper reports support, it opens a general settings activity of another package
     * with an extra that selects the share-launcher preference. Otherwise it falls back to
     * openMirrorSettings. Both paths log ActivityNotFoundException instead of throwing it.
     */
    public static void openShareLauncherSetting() {
        if (SettingHelper.getInstance().isSupported()) {
            Intent intent = new Intent();
            intent.setClassName("com.drariro.service", "com.miui.circulate.world.ui.connectivitysettings.GeneralActivity");
            intent.putExtra("extra_pref_key", "text_pref_key_share_launcher");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                Mirror.getInstance().getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MirrorLog.warn2("LyraUtils", "ActivityNotFoundException", e);
            }
        } else {
            openMirrorSettings();
        }

    }

    /**
     * A device is known when the cast server has info for the id or DeviceRegistry has a channel
     * binding for it; both checks need a ready holder.
     */
    public static boolean isDeviceKnown(String deviceId) {
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            TrustedDeviceInfo deviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                return true;
            }

            ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
            if (channelBinding != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Blocks the calling thread in await(2000L) while DeviceManager queries the device. getValue()
     * is cast to DeviceInfoV2, and a null result or a null nested DeviceInfo gives null.
     */
    public static String getContinuityDeviceName(String remoteDeviceId) {
        if (TextUtils.isEmpty(remoteDeviceId)) {
            return null;
        } else {
            DeviceInfoV2 deviceInfoV2 = (DeviceInfoV2) DeviceManager.getInstance(Mirror.getInstance()).queryDeviceInfoCompat(remoteDeviceId).await(2000L).getValue();
            DeviceInfo deviceInfo = null;
            if (deviceInfoV2 != null) {
                deviceInfo = deviceInfoV2.getDeviceInfo();
            }

            MirrorLogger.debug3("LyraUtils", "getDisplayNameAsync continuity deviceInfo:" + deviceInfo);
            return deviceInfo != null ? deviceInfo.getDeviceName() : null;
        }
    }

    /**
     * Reads, through ConfigUtils, the config value at property.getIndex() for deviceId. The IP
     * helpers and buildRemoteDeviceInfo use it for the P2P address, Bluetooth address and product
     * id.
     */
    public static String getDeviceProp(String deviceId, DeviceProperty property) {
        return ConfigUtils.getConfigValue(Mirror.getInstance(), deviceId, property.getIndex());
    }

    /**
     * Compares sessionId with NfcConnectManager's current channel id. The callback is checked only
     * for null.
     */
    public static boolean isSameSession(int sessionId, ResultCallback callback) {
        return callback != null && NfcConnectManager.getInstance().getChannelId() == sessionId;
    }

    /**
     * Marks the device online only when enable is true, passing noFlags as setDeviceOnline's
     * enable argument. The relay status update runs for every non-null device, and the desktop
     * device list is refreshed only when needIdmNotify is false.
     */
    public static void updateDeviceStatus(TrustedDeviceInfo deviceInfo, boolean noFlags, boolean enable, boolean needIdmNotify) {
        if (deviceInfo != null) {
            if (enable) {
                setDeviceOnline(deviceInfo, noFlags);
            }

            ConnectionHelper.getInstance().updateRelayStatus();
            if (!needIdmNotify) {
                MirrorDesktopHelper.getInstance().updateDeviceList();
            }
        }
    }

    /**
     * Going online must pass two gates: the local connection setting must be on, and
     * isRemoteNeedOnline must pass. Going offline skips both. When allowed, it broadcasts 0 for
     * online or 2 for offline, then notifies the registry if there is one.
     */
    public static void setDeviceOnline(TrustedDeviceInfo deviceInfo, boolean enable) {
        MirrorLogger.debug3("LyraUtils", "deviceId = " + deviceInfo.e() + " ,deviceStatus = " + enable);
        if (!isLocalConnectionEnabled() && enable) {
            MirrorLogger.debug3("LyraUtils", "local connected switch is close, can't online");
        } else {
            String deviceId = deviceInfo.e();
            if (!isRemoteNeedOnline(deviceId) && enable) {
                MirrorLogger.debug3("LyraUtils", "remote device can't online, deviceId is: " + deviceId);
            } else {
                MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getInstance(), deviceId, enable ? 0 : 2);
                DeviceRegistry registry = LyraManager.getInstance().getDeviceRegistry();
                if (registry != null && enable) {
                    registry.notifyDeviceOnline(deviceInfo);
                } else if (registry != null) {
                    registry.notifyDeviceOffline(deviceInfo);
                }

            }
        }
    }

    /**
     * Requires the connectivity service setting and the owner user; setDeviceOnline uses it to
     * refuse bringing devices online.
     */
    public static boolean isLocalConnectionEnabled() {
        return SettingsUtils.isConnectivityServiceEnabled() && MultiUserUtils.isCurrentUserOwner();
    }

    /**
     * Reports the given status for every trusted device after refreshing the registry, then for
     * every DeviceInfoCache entry, then for share-PC snapshots not yet covered. Collected ids let
     * only the share-PC pass skip devices already handled, so a device in both of the first two
     * passes gets two calls.
     */
    public static void notifyDevicesStatus(boolean enable) {
        List<String> onlineDeviceId = new ArrayList();
        LyraManager holder = LyraManager.getInstance();
        if (holder != null && holder.isInitialized()) {
            List<TrustedDeviceInfo> pairedDevices = new ArrayList();
            RemoteChannelRegistry register = Mirror.getInstance().getLyraBusiness();
            if (register != null) {
                register.refreshDevices();
                pairedDevices = register.getTrustedDevices();
            }

            for (TrustedDeviceInfo device : pairedDevices) {
                onlineDeviceId.add(device.e());
                setDeviceOnline(device, enable);
            }

            // Each map value is cast back to TrustedDeviceInfo inside the lambda. onlineDeviceId
            // is never reassigned, so the lambda may add to it.
            DeviceInfoCache.getInstance().getDeviceInfoMap().entrySet().stream()
                    .forEach((infoEntry) -> {
                        onlineDeviceId.add(((TrustedDeviceInfo) ((Map.Entry) infoEntry).getValue()).e());
                        setDeviceOnline((TrustedDeviceInfo) ((Map.Entry) infoEntry).getValue(), enable);
                    });
            BaseBusiness mediatedChannel = Mirror.getInstance().getSharePcBusiness();
            if (mediatedChannel != null) {
                List<LyraServiceManager.DeviceSnapshot> devices = mediatedChannel.getDevices();
                for (LyraServiceManager.DeviceSnapshot snapshot : devices) {
                    if (!onlineDeviceId.contains(snapshot.deviceId)) {
                        setDeviceOnline(snapshot.getDevice(), enable);
                    }
                }
            }
        }

    }

    /**
     * Stops the lyra business and then destroys it; nothing happens when there is no business.
     */
    public static void releaseChannel() {
        BaseBusiness mBusinessChannel = Mirror.getInstance().getLyraBusiness();
        if (mBusinessChannel != null) {
            mBusinessChannel.stop();
            mBusinessChannel.destroy();
        }

    }

    /**
     * When ConnectionManagerImpl has a leader terminal, asks it to disconnect the local terminal
     * and then waits on disconnectLock. A notify on that lock, an interrupt or the timeout ends
     * the wait, and an interrupt is only logged.
     */
    public static void waitForDisconnect() {
        if (ConnectionManagerImpl.getInstance() != null) {
            Terminal leader = ConnectionManagerImpl.getInstance().findLeaderTerminal();
            if (leader != null) {
                MirrorLogger.debug3("LyraUtils", "AdvancedTerminal " + leader.getId());
                ConnectionManagerImpl.getInstance().disconnectLocalTerminal();

                try {
                    MirrorLogger.debug3("LyraUtils", "waiting for IDM disconnected");
                    synchronized (disconnectLock) {
                        // Object.wait takes milliseconds, so the wait lasts up to 1.2 s or 3 s.
                        // For example, a pad with a lyra leader evaluates !true || !true = false
                        // and waits 3000.
                        disconnectLock.wait(!leader.isLyraTerminal() || !DeviceUtils2.isPad() ? 1200L : 3000L);
                    }
                } catch (InterruptedException e) {
                    MirrorLogger.debug3("LyraUtils", e.getMessage());
                }

            }
        }
    }

    /**
     * Advertises the "car-cast" service for this package, with the local DeviceStatus2 bytes as
     * service data. forceUpdateDeviceStatus picks createDeviceStatusForced over
     * createDeviceStatus.
     */
    public static BusinessServiceInfo buildBusinessServiceInfo(boolean forceUpdateDeviceStatus) {
        DeviceStatus2 localDeviceStatus = null;
        BusinessServiceInfo localServiceInfo = new BusinessServiceInfo();
        localServiceInfo.setPackageName(Mirror.getInstance().getPackageName());
        localServiceInfo.setServiceName("car-cast");
        if (forceUpdateDeviceStatus) {
            localDeviceStatus = DeviceStatusGenerator.createDeviceStatusForced();
        } else {
            localDeviceStatus = DeviceStatusGenerator.createDeviceStatus();
        }

        MirrorLogger.debug3("LyraUtils", "localDeviceStatus=" + localDeviceStatus);
        localServiceInfo.setServiceData(localDeviceStatus.toBytes());
        return localServiceInfo;
    }

    /**
     * Fills the bundle of a new RemoteDeviceInfo from the trusted info, device properties, the
     * mirror controllers, the cast server or lyra business, and the device's Terminal. mdns must
     * be non-null because it is dereferenced at once.
     */
    public static RemoteDeviceInfo buildRemoteDeviceInfo(TrustedDeviceInfo mdns, boolean carConnected) {
        String deviceId = mdns.e();
        RemoteDeviceInfo deviceInfo = new RemoteDeviceInfo();
        BaseBundle bundle = deviceInfo.getBundle();
        bundle.putString("id", deviceId);
        bundle.putString("platform", platformName(mdns.g()));
        bundle.putString("display_name", displayName(mdns));
        String MacValue = getDeviceProp(deviceId, DeviceProperty.PropBtAddr);
        "".equals(MacValue);
        bundle.putString("bt_mac", MacValue);
        bundle.putBoolean("is_lyra", true);
        bundle.putBoolean("is_support_send_app", true);
        // A car pad seen from a pad never offers the subscreen; the same pair later gets
        // is_subscreen_enabled set to -1.
        if (DeviceUtils2.isPad() && isAndroidPadCar(mdns)) {
            bundle.putBoolean("is_support_subscreen", false);
        }
        boolean isshow;
        // On a pad, only whether the sink view is visible counts. Elsewhere, the device's display
        // being ready or the sink view belonging to deviceId counts.
        if (DeviceUtils2.isPad()) {
            isshow = SinkViewController.getInstance().isSinkViewVisible();
        } else {
            isshow = DisplayManagerImpl.getInstance().isDisplayReady(deviceId, 0) || SinkViewController.getInstance().isSinkViewDevice(deviceId);
        }
        bundle.putBoolean("is_show_mirror", isshow);
        if (DeviceUtils2.isNotPad()) {
            // Trust state is added only on non-pads and only when the helper returns a non-null
            // Boolean, so the key may be absent.
            Boolean trustedState = SynergySdkHelper.getInstance().getTrustedState(mdns);
            if (trustedState != null) {
                bundle.putBoolean("is_sink", trustedState);
            }
        }

        String remoteIp = getDeviceAddress(deviceId);
        if (remoteIp != null) {
            // The address is prefixed with "/". With no address the key is left out.
            bundle.putString("address", "/" + remoteIp);
        }

        // connect_type is 2 for WLAN, 1 for another connection and 0 when not connected. A car pad
        // asks the cast server, checking WLAN before Bluetooth. Other devices use the medium of
        // the lyra business channel, and a connected device without a channel counts as 1.
        int connectType = 0;
        if (isAndroidPadCar(mdns)) {
            BaseCastServer register = LyraManager.getInstance().getCastServer();
            if (register.isWlanConnected(deviceId)) {
                connectType = 2;
            } else if (register.isBtConnected(deviceId)) {
                connectType = 1;
            }
        } else {
            BaseBusiness mAndroidChannel = Mirror.getInstance().getLyraBusiness();
            if (mAndroidChannel != null && mAndroidChannel.isConnected(deviceId)) {
                Channel activeChannel = mAndroidChannel.getChannel();
                // isWlanChannel returns false on any info error, so an error here gives 1, not 0.
                connectType = activeChannel != null && isWlanChannel(ChannelManagerProxy.getInstance(Mirror.getInstance()), activeChannel.getChannelId()) ? 2 : 1;
            }
        }

        bundle.putInt("connect_type", connectType);
        String productType = getDeviceProp(deviceId, DeviceProperty.PropProductID);
        bundle.putString("product_type", productType);
        // Statuses 1, 2 and 4 are read straight from RemoteDeviceStatusManager for the three
        // switches.
        bundle.putBoolean("handoff_switch", RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 1));
        bundle.putBoolean("desktop_switch", RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 2));
        bundle.putBoolean("is_flip_state", RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 4));
        Terminal terminal = Terminal.forId(deviceId);
        bundle.putInt("is_media_relay", terminal.getMediaRelayState());
        bundle.putInt("is_mirror_enabled", MirrorGate.checkMirrorAvailable(terminal, carConnected));
        // A car pad seen from a pad gets -1, matching the earlier is_support_subscreen false;
        // every other pair asks MirrorGate.checkLegacyMirror.
        if (DeviceUtils2.isPad() && isAndroidPadCar(mdns)) {
            bundle.putInt("is_subscreen_enabled", -1);
        } else {
            bundle.putInt("is_subscreen_enabled", MirrorGate.checkLegacyMirror(terminal, carConnected));
        }

        bundle.putInt("is_support_enable_mirror", terminal.getEnableMirrorState());
        return deviceInfo;
    }

    /**
     * Uses the same lookup order as getDeviceDisplayName but returns "f():label", with the label
     * from getDeviceTypeLabel. The fallback uses ConnectionManagerImpl's name and platform and
     * ends with the fixed "private-display" when no terminal is found.
     */
    public static String getDeviceLabel(String deviceId) {
        if (!isLyraUnavailable()) {
            TrustedDeviceInfo deviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
            if (deviceInfo == null) {
                ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
                if (channelBinding != null) {
                    deviceInfo = channelBinding.getTrustedDevice();
                }
            }

            if (deviceInfo != null) {
                return deviceInfo.f() + ":" + getDeviceTypeLabel(deviceInfo.g());
            }
        }

        RemoteDevice idmDevice = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        if (idmDevice != null) {
            return idmDevice.getName() + ":" + idmDevice.getPlatform();
        } else {
            return "private-display";
        }
    }

    /**
     * Tries three sources in order and returns the first hit. The first is the lyra business
     * channel, if it is active and belongs to the device. Next comes any address the cast server
     * has stored for the device, and last the share-PC channel, again only if it is active and
     * belongs to the device. Returns null when none match.
     */
    public static String getDeviceAddress(String remoteDeviceId) {
        BaseBusiness realChannel = Mirror.getInstance().getLyraBusiness();
        if (realChannel != null) {
            Channel simpleChannel = realChannel.getChannel();
            if (simpleChannel != null && simpleChannel.isActive() && TextUtils.equals(simpleChannel.getDeviceId(), remoteDeviceId)) {
                return simpleChannel.getChannelInfo().getAddress();
            }
        }

        BaseCastServer register = LyraManager.getInstance().getCastServer();
        if (register != null) {
            String address = register.getChannelAddress(remoteDeviceId);
            if (address != null) {
                return address;
            }
        }

        BaseBusiness mediatedChannel = Mirror.getInstance().getSharePcBusiness();
        if (mediatedChannel != null) {
            Channel pcAccountRealChannel = mediatedChannel.getChannel();
            if (pcAccountRealChannel != null && pcAccountRealChannel.isActive() && pcAccountRealChannel.getDeviceId().equals(remoteDeviceId)) {
                return pcAccountRealChannel.getChannelInfo().getAddress();
            }
        }

        return null;
    }

    /**
     * channel must be non-null. A null device id returns null without asking TrustedDeviceManager.
     */
    public static TrustedDeviceInfo getDeviceInfoByChannel(Channel channel) {
        String deviceId = channel.getDeviceId();
        return deviceId == null ? null : getTrustedDeviceInfo(deviceId);
    }

    /**
     * Reads bytes[0..3] as a big-endian int, masking each byte with 255 so sign extension does not
     * spread into higher bits. For example, {0x00, 0x00, 0x01, 0x02} gives 258, and {0xFF, 0xFF,
     * 0xFF, 0xFE} gives -2. The array needs at least four elements.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytes[3] & 255 | (bytes[2] & 255) << 8 | (bytes[1] & 255) << 16 | (bytes[0] & 255) << 24;
    }

    /**
     * Inverse of bytesToInt, most significant byte first. For example, 258 becomes {0, 0, 1, 2},
     * and -1 becomes four 0xFF bytes.
     */
    public static byte[] intToBytes(int int32) {
        byte[] result = new byte[4];
        result[0] = (byte) (int32 >> 24 & 255);
        result[1] = (byte) (int32 >> 16 & 255);
        result[2] = (byte) (int32 >> 8 & 255);
        result[3] = (byte) (int32 & 255);
        return result;
    }

    /**
     * An InstantiationError from the fetch is logged and leaves the future null, so the result is
     * null. Otherwise it waits up to 5000 ms; an execution failure, interrupt or timeout is logged
     * and also gives null.
     */
    public static AppCatalogEntry getAppInfo(int which) {
        Future appMetaFuture = null;
        try {
            appMetaFuture = AppMetaHelper.fetchAppInfoById(Mirror.getInstance(), which);
        } catch (InstantiationError e) {
            MirrorLog.warn2("LyraUtils", "getAppInfo:" + which, e);
        }

        if (appMetaFuture != null) {
            try {
                return (AppCatalogEntry) appMetaFuture.get(5000L, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                MirrorLog.warn2("LyraUtils", "appMetaFuture.get:" + which, e);
            }
        }

        return null;
    }

    /**
     * Waits up to 5000 ms for AppMetaHelper.fetchAppId. A null value, a failure, an interrupt or a
     * timeout all give -1.
     */
    public static int getDeviceCode(String deviceId) {
        Future appIdFuture = AppMetaHelper.fetchAppId(Mirror.getInstance(), deviceId);
        try {
            Integer result = (Integer) appIdFuture.get(5000L, TimeUnit.MILLISECONDS);
            return result == null ? -1 : result;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The fetch by package waits a shorter 4500 ms; any failure gives null.
     */
    public static AppCatalogEntry getAppInfoById(String appId) {
        Future appMetaFuture = AppMetaHelper.fetchAppInfoByPackage(Mirror.getInstance(), appId);
        try {
            return (AppCatalogEntry) appMetaFuture.get(4500L, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirror terminals known to FusionUtils take the name from their Terminal; every other id
     * reads the PropMarketName property through TrustedDeviceManager.
     */
    public static String getMarketName(String remoteDeviceId) {
        if (FusionUtils.isMirrorTerminal(remoteDeviceId)) {
            return Terminal.forId(remoteDeviceId).getMarketName();
        } else {
            return TrustedDeviceManager.getInstance(Mirror.getInstance()).getProperty(remoteDeviceId, DeviceProperty.PropMarketName.getIndex());
        }
    }

    /**
     * Opens the URI read-only through the content resolver and decodes the stream. A null or
     * recycled bitmap, or any exception, gives null. The descriptor is closed in finally whatever
     * the outcome, and a failure to close only prints its stack.
     */
    public static Bitmap loadBitmap(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = Mirror.getInstance().getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
            Bitmap bitmap = BitmapFactory.decodeStream(descriptor.createInputStream());
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Values 11 to 17, the isDesktopDevice set, get the market-qualified name from
     * getDisplayNameWithMarket. Every other value returns f() as it is.
     */
    public static String displayName(TrustedDeviceInfo device) {
        switch (device.g()) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return getDisplayNameWithMarket(device);

            default:
                return device.f();
        }
    }

    /**
     * Reads the local device from TrustedDeviceManager for ctx and returns its f(), or null when
     * there is no local device.
     */
    public static String getLocalDeviceName(Context ctx) {
        TrustedDeviceInfo localDevice = TrustedDeviceManager.getInstance(ctx).getLocalDevice();
        if (localDevice != null) {
            return localDevice.f();
        }
        return null;
    }

}
