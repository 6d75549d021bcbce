/*
 * Represents one device in a mirror session: either this device, as the single local instance, or
 * a remote peer, registered by id through forId. Each terminal lazily creates an HTTP pool and a
 * message pool, and rebuilds any pool it already has when its address or the matching port
 * changes. Capabilities, hand-off and mirror flags are set from outside, and platform checks
 * compare the name string to decide roles such as client or server. toRemoteDeviceInfo flattens
 * the state into a Bundle for receivers, and toString gives a masked log line.
 */
package com.xiaomi.mirror;

import android.os.Build;
import android.os.Bundle;
import android.provider.SystemSettings;
import android.text.TextUtils;

import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.channelpool.HttpChannelPool;
import app.channelpool.MessageChannelPool;

import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DeviceVersionUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import app.common.ReportUtils;

import app.synergy4.MirrorGate;

import app.remote.Signal;

import mirror.display.DisplayManagerImpl;

public class Terminal extends RemoteDevice {
    /**
     * Remote terminals by id, filled by forId and emptied by removeInstance. The local terminal is
     * held in localInstance; forId does not add it.
     */
    public static final HashMap instances = new HashMap<>();
    /**
     * Built once, when the class loads, by the no-argument constructor, so it reads device
     * settings and preferences at that moment.
     */
    public static final Terminal localInstance = new Terminal();

    /**
     * Free-form values. The put/get extra accessors and toString take lock around each access.
     */
    public final Bundle extras = new Bundle();
    public final Object lock = new Object();

    /**
     * Both pools are created on first use by getStatusBuilder and getInfoBuilder, and are rebuilt
     * with createPool when the address or their port changes.
     */
    public HttpChannelPool statusBuilder;
    public MessageChannelPool infoBuilder;
    /**
     * Message port used until setMsgPort replaces it.
     */
    public int msgPort = 1234;
    public String localIp;

    public int udpPort;
    public int httpPort;
    public String mirrorId;
    public int connectMode = 1;

    public boolean mediaRelayEnabled = false;
    public boolean mediaRelayActive = false;
    public boolean handOffSupported = false;
    public boolean padHandOffEnabled = true;
    public boolean pcHandOffEnabled = true;
    public boolean mirrorEnabled = false;

    public int getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * Describes this device: a pad or phone platform, a fixed version, an alias taken from the
     * manufacturer, the OAID as tag, the local host address and the system device name as model.
     */
    public Terminal() {
        setScope("local");
        setName(DeviceUtils2.isPad() ? "AndroidPad" : "AndroidPhone");
        setVersion(170120);
        setAlias(TextUtils.equals("Xiaomi", Build.MANUFACTURER) ? "xiaomi" : "other");
        setTag(ReportUtils.getOaid());
        try {
            // On IOException the failure is logged and construction goes on without an address
            // from this call.
            setAddress(NetworkUtils.getLocalHostWithTimeout());
        } catch (IOException e) {
            MirrorLogger.error2("TerminalImpl", "", e);
        }
        setModel(SystemSettings.System.getDeviceName(Mirror.getApp()));
        // The hand-off preferences are read once here. Later changes come through updatePadHandOff
        // and setPcHandOffEnabled.
        padHandOffEnabled = SharedPreferencesUtils.isPadHandOffEnabled(Mirror.getApp());
        pcHandOffEnabled = SharedPreferencesUtils.isPcHandOffEnabled(Mirror.getApp());
        MirrorLogger.debug3("TerminalImpl", "init Local Terminal=" + toString());
    }

    /**
     * A remote terminal starts with only its id and an empty scope; every other field arrives
     * through setters.
     */
    public Terminal(String id) {
        this.id = id;
        scope = "";
    }

    public static Terminal local() {
        return localInstance;
    }

    /**
     * Lookup or create: the first call for an id creates and registers a terminal, and later calls
     * return that same object. For example, forId("a") called twice yields one instance, and
     * instances holds one entry.
     */
    public static Terminal forId(String id) {
        Terminal terminal = (Terminal) instances.get(id);
        if (terminal == null) {
            MirrorLogger.info3("TerminalImpl", "terminal is null ,then create");
            terminal = new Terminal(id);
            instances.put(id, terminal);
        }
        return terminal;
    }

    public static boolean hasInstance(String id) {
        return instances.containsKey(id);
    }

    public static Terminal removeInstance(String id) {
        // The Throwable is passed only so the log records the caller's stack. Returns the removed
        // terminal, or null if the id was absent.
        MirrorLogger.info2("TerminalImpl", "removeInstance id = " + id, new Throwable());
        return (Terminal) instances.remove(id);
    }

    /**
     * Reports whether the value changed. With padHandOffEnabled true, updatePadHandOff(false)
     * returns true, and a second identical call returns false.
     */
    public boolean updatePadHandOff(boolean enabled) {
        boolean changed = padHandOffEnabled != enabled;
        padHandOffEnabled = enabled;
        return changed;
    }

    public void setPcHandOffEnabled(boolean enabled) {
        pcHandOffEnabled = enabled;
    }

    public void setDisplayName(String displayName) {
        setModel(displayName);
    }

    public void setMirrorEnabled(boolean enabled) {
        mirrorEnabled = enabled;
    }

    public void setMirrorId(String mirrorId) {
        this.mirrorId = mirrorId;
    }

    /**
     * Replaces the whole capability map and then recomputes mediaRelayEnabled from the
     * "media_switch" capability. The flag only follows the map when capabilities are set through
     * this method.
     */
    public void setCapabilities(Map caps) {
        capabilities.clear();
        capabilities.putAll(caps);
        mediaRelayEnabled = MirrorGate.hasCapability(this, "media_switch");
    }

    public HashMap getCapabilities() {
        return capabilities;
    }

    public void setLocalIp(String ip) {
        localIp = ip;
    }

    public String getLocalIp() {
        return localIp;
    }

    /**
     * An existing HTTP pool is rebuilt so it uses the new port; if no pool exists yet,
     * getStatusBuilder creates one later.
     */
    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
        if (statusBuilder != null) {
            statusBuilder.createPool();
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * Created on first call, with the connection manager's HTTP group.
     */
    public HttpChannelPool getStatusBuilder() {
        if (statusBuilder == null) {
            statusBuilder = new HttpChannelPool(this, ConnectionManagerImpl.getInstance().getHttpGroup());
        }
        return statusBuilder;
    }

    public void setMediaRelayActive(boolean active) {
        mediaRelayActive = active;
    }

    /**
     * An existing message pool is rebuilt for the new port; otherwise getInfoBuilder creates one
     * on demand.
     */
    public void setMsgPort(int msgPort) {
        this.msgPort = msgPort;
        if (infoBuilder != null) {
            infoBuilder.createPool();
        }
    }

    public int getMsgPort() {
        return this.msgPort;
    }

    public void setHandOffSupported(boolean supported) {
        handOffSupported = supported;
    }

    public String getTerminalId() {
        // A pad car terminal outside the current account is identified by its mirror id
        if (!isAccountActive() && isPadCar()) {
            return mirrorId;
        }
        return id;
    }

    public void setPairState(int pairState) {
        this.pairState = pairState;
    }

    /**
     * Starts at 1 until setPairState changes it.
     */
    public int pairState = 1;
    public final Signal handler = new Signal();
    public final HashMap capabilities = new HashMap<>();

    /**
     * Starts at -2 until setEnableMirrorState; it is sent unchanged as is_support_enable_mirror.
     */
    public int enableMirrorState = -2;

    public int getMirrorMode() {
        return mirrorMode;
    }

    public void setMirrorMode(int mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    /**
     * Starts at 1 until setMirrorMode changes it.
     */
    public int mirrorMode = 1;

    public void setEnableMirrorState(int enableMirrorState) {
        this.enableMirrorState = enableMirrorState;
    }


    public boolean isHandOffSupported() {
        return handOffSupported;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public Signal getBindings() {
        return handler;
    }

    public int getEnableMirrorState() {
        return enableMirrorState;
    }

    /**
     * Platform checks compare name exactly and case-sensitively, so "AndroidPadCar" fails
     * isAndroidPad but passes isAndroidPadLike and isPadCar.
     */
    public boolean isAndroidPad() {
        return TextUtils.equals("AndroidPad", name);
    }

    public boolean isAndroidPhone() {
        return TextUtils.equals("AndroidPhone", name);
    }

    public boolean isPcLike() {
        return TextUtils.equals("Windows", name) ||
                TextUtils.equals("Mac", name) ||
                TextUtils.equals("CommonPc", name);
    }

    public boolean isWindowsLike() {
        return TextUtils.equals("Windows", name) ||
                TextUtils.equals("CommonPc", name);
    }

    /**
     * Role table by platform. A pad is a client of a phone or pad car, a phone is a client of a
     * pad car, and a PC-like device is a client of a phone or pad. Any other pairing is false, and
     * a null remote is logged and also gives false. Example: a local AndroidPad with a remote
     * AndroidPhone gives true.
     */
    public boolean isClientOf(Terminal remote) {
        if (remote == null) {
            MirrorLogger.error3("TerminalImpl", "isClientOf terminal is null!");
            return false;
        }
        if (isAndroidPad()) {
            return remote.isAndroidPhone() || remote.isPadCar();
        }
        if (isAndroidPhone()) {
            return remote.isPadCar();
        }
        if (isPcLike()) {
            return remote.isAndroidPhone() || remote.isAndroidPad();
        }
        return false;
    }

    /**
     * The inverse of isClientOf: for any two non-null terminals, a.isServerOf(b) equals
     * b.isClientOf(a). For example, a phone is the server of a pad or a PC-like device.
     */
    public boolean isServerOf(Terminal remote) {
        if (remote == null) {
            MirrorLogger.error3("TerminalImpl", "isServerOf terminal is null!");
            return false;
        }
        if (isAndroidPad()) {
            return remote.isPcLike();
        }
        if (isAndroidPhone()) {
            return remote.isAndroidPad() || remote.isPcLike();
        }
        if (isPadCar()) {
            return remote.isAndroidPhone() || remote.isAndroidPad();
        }
        return false;
    }

    public boolean isAndroidPadLike() {
        return TextUtils.equals("AndroidPad", name)||TextUtils.equals("AndroidPadCar", name);
    }

    public boolean isMobileOrPad() {
        return isAndroidPad() || isAndroidPhone() || isPadCar();
    }

    /**
     * The account counts as active only when state is 1. This also drives getTerminalId and
     * isSameAccount.
     */
    public boolean isAccountActive() {
        return state == 1;
    }

    public boolean isMac() {
        return TextUtils.equals("Mac", name);
    }

    public boolean isIPad() {
        return TextUtils.equals("IPAD", name);
    }


    public boolean isIPhone() {
        return TextUtils.equals("IPhone", name);
    }

    public boolean isMirrorEnabled() {
        return mirrorEnabled;
    }

    /**
     * True only when the stored preference is on and the MIUI UI version is at least 13.
     */
    public boolean isPadHandOffEnabled() {
        return padHandOffEnabled && DeviceUtils2.isMiuiUiVersionAtLeast13();
    }

    public boolean isPcHandOffEnabled() {
        return pcHandOffEnabled;
    }

    public boolean isPadCar() {
        return TextUtils.equals("AndroidPadCar", name);
    }

    // Names that callers use for the members above: the display name is the model, the
    // manufacturer the alias, the Bluetooth mac the public key and the p2p mac the label (see
    // toString).
    public String getDeviceName() {
        return getModel();
    }

    public String getBluetoothMac() {
        return publicKey;
    }

    public String getMacAddress() {
        return label;
    }

    public void setDeviceName(String deviceName) {
        setModel(deviceName);
    }

    public void setBdAddr(String bdAddr) {
        setPublicKey(bdAddr);
    }

    public void setMac(String mac) {
        setLabel(mac);
    }

    public String getOs() {
        return getName();
    }

    public String getDisplayName() {
        return getModel();
    }

    public String getManufacturer() {
        return getAlias();
    }

    public boolean isPhone() {
        return isAndroidPhone();
    }

    public boolean isPad() {
        return isAndroidPad();
    }

    public boolean isPc() {
        return isPcLike();
    }

    public boolean isCar() {
        return isPadCar();
    }

    public int getInt(String key, int defaultValue) {
        return getExtraInt(key, defaultValue);
    }

    public boolean isNotPadCar() {
        return !TextUtils.equals("AndroidPadCar", name);
    }

    /**
     * Each extra accessor takes lock around its single Bundle call.
     */
    public void putExtraInt(String key, int value) {
        synchronized (lock) {
            extras.putInt(key, value);
        }
    }

    public int getExtraInt(String key, int defaultValue) {
        synchronized (lock) {
            return extras.getInt(key, defaultValue);
        }
    }

    public void putExtraString(String key, String value) {
        synchronized (lock) {
            extras.putString(key, value);
        }
    }

    public String getExtraString(String key) {
        synchronized (lock) {
            return extras.getString(key);
        }
    }

    /**
     * Created on first call, with the connection manager's message group.
     */
    public MessageChannelPool getInfoBuilder() {
        if (infoBuilder == null) {
            infoBuilder = new MessageChannelPool(this, ConnectionManagerImpl.getInstance().getMessageGroup());
        }
        return infoBuilder;
    }

    /**
     * The message connection to this terminal, or null while there is none.
     */
    public AbstractConnection getConnection() {
        MessageManagerImpl manager = MessageManagerImpl.get();
        return manager == null ? null : manager.getConnection(this);
    }

    public void refreshDeviceName() {
        setModel(SystemSettings.System.getDeviceName(Mirror.getApp()));
    }

    public boolean isMediaRelayEnabled() {
        return mediaRelayEnabled;
    }

    /**
     * Three-state value: -1 when media relay is not enabled, otherwise 1 when active and 0 when
     * not. Example: enabled but inactive gives 0.
     */
    public int getMediaRelayState() {
        if (mediaRelayEnabled) {
            return mediaRelayActive ? 1 : 0;
        } else {
            return -1;
        }
    }

    /**
     * Optional strings are left out when empty, so receivers see a missing key rather than "". The
     * id comes from getTerminalId, so a pad car outside the current account reports its mirror id.
     * carConnected is passed to both MirrorGate checks.
     */
    public RemoteDeviceInfo toRemoteDeviceInfo(boolean carConnected) {
        RemoteDeviceInfo device = new RemoteDeviceInfo();
        Bundle bundle = device.getBundle();
        bundle.putString("id", getTerminalId());
        bundle.putString("platform", name);
        bundle.putString("display_name", model);
        bundle.putInt("connect_type", flags);
        if (address != null) {
            // InetAddress.toString gives the "hostname/literal" form, with an empty hostname part
            // when none is known.
            bundle.putString("address", address.toString());
        }
        // Uses the raw id, not getTerminalId, to ask whether display 0 is ready.
        bundle.putBoolean("is_show_mirror", DisplayManagerImpl.getInstance().isDisplayReady(getId(), 0));
        bundle.putBoolean("is_support_send_app", DeviceVersionUtils.isVersionSupported(this));
        // Only a pad car seen from a pad gets is_support_subscreen, and the value is false; every
        // other receiver finds no such key.
        if (DeviceUtils2.isPad() && isPadCar()) {
            bundle.putBoolean("is_support_subscreen", false);
        }
        bundle.putString("manufacturer", alias);
        bundle.putLong("app_version", version);
        bundle.putInt("account_status", state);
        if (!TextUtils.isEmpty(tag)) {
            bundle.putString("device_id", tag);
        }
        if (!TextUtils.isEmpty(pairKey)) {
            bundle.putString("sn", pairKey);
        }
        if (!TextUtils.isEmpty(publicKey)) {
            bundle.putString("bt_mac", publicKey);
        }
        if (!TextUtils.isEmpty(label)) {
            bundle.putString("wifi_mac", label);
        }
        // Always false in this bundle.
        bundle.putBoolean("is_lyra", false);
        bundle.putSerializable("capabilities", capabilities);
        bundle.putString("product_type", hostName);
        bundle.putInt("is_media_relay", getMediaRelayState());
        bundle.putInt("is_mirror_enabled", MirrorGate.checkMirrorAvailable(this, carConnected));
        // The same pad-and-pad-car condition forces -1 in place of the MirrorGate result.
        if (DeviceUtils2.isPad() && isPadCar()) {
            bundle.putInt("is_subscreen_enabled", -1);
        } else {
            bundle.putInt("is_subscreen_enabled", MirrorGate.checkLegacyMirror(this, carConnected));
        }
        bundle.putInt("is_support_enable_mirror", getEnableMirrorState());
        return device;
    }

    public int getPairState() {
        return pairState;
    }

    @Override
    public String toString() {
        // Builds a log line in which the address and both MAC strings are masked. The
        // "displayName=" entry prints the alias, and "marketName=" prints the platform field.
        StringBuilder builder = new StringBuilder();
        builder.append("terminal{");
        if (getId() != null) {
            builder.append("id=").append(getId()).append(", ");
        }
        if (getTag() != null) {
            builder.append("local=").append(getTag()).append(", ");
        }
        builder.append("address=").append(AddressUtils.maskAddress(getAddress()));
        if (getName() != null) {
            builder.append(", ").append("platform=").append(name);
        }
        builder.append(", ").append("sn=").append(pairKey);
        builder.append(", ").append("connectType=").append(flags);

        if (getAlias() != null) {
            builder.append(", ").append("displayName=").append(getAlias());
        }
        // Ports appear only when nonzero; msgPort starts at 1234, so it is shown unless it was set
        // to 0.
        if (getMsgPort() != 0) {
            builder.append(", ").append("msgPort=").append(getMsgPort());
        }
        if (getHttpPort() != 0) {
            builder.append(", ").append("httpPort=").append(getHttpPort());
        }
        if (getUdpPort() != 0) {
            builder.append(", ").append("udpPort=").append(getUdpPort());
        }
        builder.append(", ").append("isPadHandOffEnabled=").append(isPadHandOffEnabled());
        builder.append(", ").append("isPcHandOffEnabled=").append(isPcHandOffEnabled());
        // Reads extras under the same lock the accessors use.
        synchronized (lock) {
            if (!extras.isEmpty()) {
                builder.append(", ").append("extras=").append(extras);
            }
        }
        if (!TextUtils.isEmpty(publicKey)) {
            builder.append(", bt_mac=").append(MiscUtils.maskLastTwo(publicKey));
        }
        if (!TextUtils.isEmpty(label)) {
            builder.append(", p2p_mac=").append(MiscUtils.maskLastTwo(label));
        }
        if (!TextUtils.isEmpty(hostName)) {
            builder.append(", ").append("productName=").append(hostName);
        }
        builder.append(", appVersion=").append(version);
        builder.append(", marketName=").append(platform);
        builder.append(", capbilities={");
        boolean isFirst = true;
        // Each key and value is cast to String, so the map is expected to hold strings only.
        for (Map.Entry entry : (Set<Map.Entry>) capabilities.entrySet()) {
            if (!isFirst) {
                builder.append(",");
            }
            builder.append((String) entry.getKey() + ":" + ((String) entry.getValue()));
            isFirst = false;
        }
        builder.append("}");
        // The first "}" closes the capabilities list and this one closes the terminal.
        return builder.append("}").toString();
    }

    @Override
    public void setAddress(InetAddress address) {
        super.setAddress(address);
        if (infoBuilder != null) {
            infoBuilder.createPool();
        }
        if (statusBuilder != null) {
            statusBuilder.createPool();
        }
    }

    // Further names that callers use. The adv connection is flag 0x02 and the basic one flag 0x01
    // (see ConnectionManagerImpl.onTerminalAdvConnected/onTerminalConnected).
    /**
     * Set on the terminals that the Lyra device registry creates (cast/control/DeviceRegistry).
     */
    public boolean lyra = false;

    /**
     * Returns the bundle itself, so callers who use it directly do not go through the lock that
     * the extra accessors take.
     */
    public Bundle getExtras() {
        return extras;
    }

    public static Terminal getLocal() {
        return local();
    }

    /**
     * Sets the same lyra flag that isLyra, isLyraTerminal and isLyraConnected return.
     */
    public void setLocalTerminal(boolean lyra) {
        this.lyra = lyra;
    }

    public boolean isLyra() {
        return lyra;
    }

    public boolean isLyraTerminal() {
        return lyra;
    }

    public boolean isLyraConnected() {
        return lyra;
    }

    public void setPlatformName(String platformName) {
        setName(platformName);
    }

    /**
     * isAdvConnected and isFlagged both read the secondary flag; isBasicConnected reads the
     * primary one.
     */
    public boolean isAdvConnected() {
        return hasSecondaryFlag();
    }

    public boolean isFlagged() {
        return hasSecondaryFlag();
    }

    public boolean isBasicConnected() {
        return hasPrimaryFlag();
    }

    public boolean isTv() {
        return TextUtils.equals("TV", name);
    }

    /**
     * The device status message (type 13) stores the peer's invisible mode through setConnected.
     */
    public boolean isInvisibleMode() {
        return isConnected();
    }

    /**
     * For the local terminal: the phone is in a call (audio mode in call or in communication).
     */
    public boolean isInCall() {
        int mode = Mirror.getApp().getAudioManager().getMode();
        return mode == android.media.AudioManager.MODE_IN_CALL || mode == android.media.AudioManager.MODE_IN_COMMUNICATION;
    }

    public boolean hasAudioFeature() {
        return isMediaRelayEnabled();
    }

    public boolean supportsExtendedAudio() {
        return isMediaRelayEnabled();
    }

    public String getControlDeviceId() {
        return getTerminalId();
    }

    public boolean isSameAccount() {
        return isAccountActive();
    }

    public String getMarketName() {
        return getModel();
    }

    public String getTitle() {
        return getDisplayName();
    }

    public String getDeviceType() {
        return name;
    }

    public InetAddress getInetAddress() {
        return getAddress();
    }

    /**
     * Null when there is no address, otherwise the numeric literal without the hostname.
     */
    public String getIpAddress() {
        return address != null ? address.getHostAddress() : null;
    }

    public boolean isPeerAuthorized() {
        return isTrusted();
    }

    /**
     * True for any alias other than "xiaomi"; the local terminal gets "xiaomi" only when
     * Build.MANUFACTURER is exactly "Xiaomi".
     */
    public boolean isExternal() {
        return !TextUtils.equals("xiaomi", alias);
    }

    public int getVersionCode() {
        return getVersion();
    }

    /**
     * Returns the version, the same value as getVersionCode.
     */
    public int getDisplayType() {
        return getVersion();
    }

    public boolean isDisplayEnabled() {
        return isMirrorEnabled();
    }

    public boolean isSupportMirror() {
        return isMirrorEnabled();
    }

    public boolean isSupportSwitch() {
        return isHandOffSupported();
    }

    public boolean isSupportRemote() {
        // Depends only on the "dsktp_display" capability, so it changes whenever setCapabilities
        // replaces the map.
        return MirrorGate.hasCapability(this, "dsktp_display");
    }

    public boolean isExtendedMode() {
        return isSupportRemote();
    }

    public boolean isDirectDevice() {
        return isPadCar();
    }

    /**
     * True when the peer has the "dsktp_display" capability or is a pad car.
     */
    public boolean isSupportDisplay() {
        return isSupportRemote() || isDirectDevice();
    }

    /**
     * Keyboard, mouse and file sharing are offered between a PC and this device.
     */
    public boolean isSupportInput() {
        return isPcLike();
    }

    /**
     * Like isSupportInput and isSupportShare, true only for Windows, Mac and CommonPc platforms.
     */
    public boolean isSupportControl() {
        return isPcLike();
    }

    public boolean isSupportShare() {
        return isPcLike();
    }
}
