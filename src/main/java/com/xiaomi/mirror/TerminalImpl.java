/*
 * Describes one device in a connection session, either a remote peer or the local device. Remote
 * terminals live in a static id-keyed map: getInstance creates and registers one on first lookup,
 * setId moves an entry to its new key, and removeInstance drops it. The local terminal is a
 * separate static instance whose constructor reads platform, identifiers, address, device name and
 * hand-off preferences; its id is set through setMySelfId, which keeps it out of the map. Each
 * terminal lazily creates its HTTP and message visitors, and the address and port setters tell an
 * existing visitor to refresh its remote address. toRemoteDeviceInfo packs the fields into a
 * Bundle for callers.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.provider.SystemSettings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.visitor.HttpVisitor;
import com.xiaomi.mirror.connection.visitor.MessageVisitor;
import mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.resource.BooleanLock;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class TerminalImpl extends Terminal {
    public static final String TAG_LOCAL = "local";
    public static final String PLATFORM_WINDOWS = "Windows";
    public static final String PLATFORM_ANDROID_PAD = "AndroidPad";
    public static final String PLATFORM_ANDROID_PHONE = "AndroidPhone";
    public static final String MANUFACTURER_XIAOMI = "xiaomi";
    public static final int DEFAULT_MESSAGE_PORT = 1234;

    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_ADV_VERSION = "adv_version";
    public static final int EXTRA_ADV_VERSION_V1 = 1;
    public static final int EXTRA_ADV_VERSION_V2 = 2;
    public static final String EXTRA_P2P_STATUS = "p2pStatus";

    public static final String LOCALHOST = "localhost";

    public static final int DEVICE_P2P_STATUS_IDLE = 0;
    public static final int DEVICE_P2P_STATUS_MISHARE = 1;
    public static final int DEVICE_P2P_STATUS_MIRROR = 2;
    public static final int DEVICE_P2P_STATUS_MIPLAY = 3;
    public static final int DEVICE_P2P_STATUS_WORLD = 4;
    public static final int DEVICE_P2P_STATUS_DRARIRO = 5;
    public static final int DEVICE_P2P_STATUS_NFCSHARE = 6;
    public static final int DEVICE_P2P_STATUS_OTHERS = -1;

    public static final String TAG = "TerminalImpl";

    /**
     * Id to remote terminal; getInstance, hasInstance, removeInstance and setId are the code shown
     * here that reads or changes it.
     */
    public static final HashMap<String, TerminalImpl> TERMINAL_HASH_MAP = new HashMap<>();
    public static final TerminalImpl mMyTerminalImpl = new TerminalImpl();

    /**
     * Final and set at declaration, so it is null only while a superclass constructor is still
     * running; toString uses this to detect that case.
     */
    public final Bundle mExtras = new Bundle();
    public HttpVisitor mHttpVisitor;
    public int mHttpPort;
    public MessageVisitor mMessageVisitor;
    public int mUdpPort;
    /**
     * Stays at 1234 until setMessagePort is called.
     */
    public int mMessagePort = DEFAULT_MESSAGE_PORT;

    public boolean mPadHandOffEnabled = true;
    public boolean mPcHandOffEnabled = true;

    public boolean mHandShaken = false;
    public boolean mIsScreenOff = false;
    /**
     * Returned as-is by hasP2pStatus, so every caller shares this one object.
     */
    public BooleanLock mHasP2pStatus = new BooleanLock();
    public HashMap<String, String> mCapabilities =  new HashMap<>();

    /**
     * Remote terminal: assigns the id and scope fields directly rather than through setId, so it
     * does not register itself; getInstance puts it in the map. The empty scope sets it apart from
     * the local scope.
     */
    public TerminalImpl(String id) {
        super();
        this.id = id;
        this.scope = "";
    }

    /**
     * Local terminal: if reading the local address fails, the error is logged and the address
     * stays unset. The visitors are still null here, so the setAddress override only stores the
     * address.
     */
    public TerminalImpl() {
        super();
        setScope(TAG_LOCAL);
        setPlatform(DeviceUtils.isPadDevice() ? PLATFORM_ANDROID_PAD : PLATFORM_ANDROID_PHONE);
        setVersion(30790);
        setAlias(MANUFACTURER_XIAOMI);
        setTag(MiReportUtils.getOAID());
        try {
            setAddress(NetworkUtils.getLocalHostWithTimeout());
        } catch (IOException e) {
            Logs.e(TAG, "", e);
        }
        setDisplayName(SystemSettings.System.getDeviceName(Mirror.getInstance()));

        mPadHandOffEnabled = SharedPreferencesUtils.isPadHandOffEnabled(Mirror.getInstance());
        mPcHandOffEnabled = SharedPreferencesUtils.isPcHandOffEnabled(Mirror.getInstance());

        Logs.d(TAG, "init Local Terminal=" + this.toString());
    }

    /**
     * Never returns null: an unknown id creates and registers a new remote terminal, so use
     * hasInstance to test presence without creating one.
     */
    public static TerminalImpl getInstance(String id) {
        TerminalImpl terminalImpl = TERMINAL_HASH_MAP.get(id);
        if (terminalImpl == null) {
            terminalImpl = new TerminalImpl(id);
            TERMINAL_HASH_MAP.put(id, terminalImpl);
        }
        return terminalImpl;
    }

    public static TerminalImpl getMySelf() {
        return mMyTerminalImpl;
    }

    public static boolean hasInstance(String id) {
        return TERMINAL_HASH_MAP.containsKey(id);
    }

    /**
     * Returns the removed terminal, or null if the id was not registered.
     */
    public static TerminalImpl removeInstance(String id) {
        return TERMINAL_HASH_MAP.remove(id);
    }

    public int getAppVersion() {
        return getVersion();
    }

    public String getBtMac() {
        return getBluetoothMac();
    }

    public int getConnectType() {
        return getFlags();
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show in toString and
     * toRemoteDeviceInfo.
     */
    public HashMap<String, String> getCapbilities() {
        return mCapabilities;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    /**
     * Created on the first call and reused; bound to this terminal and the HTTP group from
     * ConnectionManagerImpl.
     */
    public HttpVisitor getHttpVisitor() {
        if (mHttpVisitor == null) {
            mHttpVisitor = new HttpVisitor(this, ConnectionManagerImpl.getInstance().getHttpGroup());
        }
        return mHttpVisitor;
    }

    public int getMessagePort() {
        return mMessagePort;
    }

    public MessageVisitor getMessageVisitor() {
        if (mMessageVisitor == null) {
            mMessageVisitor = new MessageVisitor(this, ConnectionManagerImpl.getInstance().getMessageGroup());
        }
        return mMessageVisitor;
    }

    public int getUdpPort() {
        return mUdpPort;
    }

    public BooleanLock hasP2pStatus() {
        return mHasP2pStatus;
    }

    /**
     * isClient and isServer overlap: a pad counts as both, a Windows terminal only as a client,
     * and a phone only as a server; an unknown or null platform is neither.
     */
    public boolean isClient() {
        return isPad() || isPC();
    }

    public boolean isHandShaken() {
        return mHandShaken;
    }

    public boolean isPC() {
        return PLATFORM_WINDOWS.equals(platform);
    }

    public boolean isPad() {
        return PLATFORM_ANDROID_PAD.equals(platform);
    }

    /**
     * The stored preference alone is not enough; DeviceUtils must also report pad support.
     */
    public boolean isPadHandOffEnabled() {
        return mPadHandOffEnabled && DeviceUtils.isSupportPad();
    }

    public boolean isPcHandOffEnabled() {
        return mPcHandOffEnabled;
    }

    public boolean isPhone() {
        return PLATFORM_ANDROID_PHONE.equals(platform);
    }

    public boolean isScreenOff() {
        return mIsScreenOff;
    }

    public boolean isServer() {
        return isPad() || isPhone();
    }

    @Override
    public void setAddress(InetAddress address) {
        super.setAddress(address);
        if (mMessageVisitor != null) {
            mMessageVisitor.updateRemoteAddress();
        }
        if (mHttpVisitor != null) {
            mHttpVisitor.updateRemoteAddress();
        }
    }

    /**
     * Replaces the contents in place, keeping the object that getCapbilities handed out; a null
     * argument throws from putAll after the map has already been cleared.
     */
    public void setCapbilities(Map<String, String> capabilities) {
        mCapabilities.clear();
        mCapabilities.putAll(capabilities);
    }

    public void setHandShaken(boolean handShaken) {
        mHandShaken = handShaken;
    }

    public void setHttpPort(int httpPort) {
        mHttpPort = httpPort;
        if (mHttpVisitor != null) {
            mHttpVisitor.updateRemoteAddress();
        }
    }

    /**
     * Re-keys the map: removes the entry under the old id, if any, then registers this terminal
     * under the new id, replacing any other terminal already stored there.
     */
    @Override
    public void setId(String id) {
        if (getId() != null) {
            TERMINAL_HASH_MAP.remove(getId());
        }
        super.setId(id);
        TERMINAL_HASH_MAP.put(getId(), this);
    }

    public void setMessagePort(int messagePort) {
        mMessagePort = messagePort;
        if (mMessageVisitor != null) {
            mMessageVisitor.updateRemoteAddress();
        }
    }

    /**
     * Sets the id through the superclass only, so the local device is never put in
     * TERMINAL_HASH_MAP.
     */
    public void setMySelfId(String id) {
        super.setId(id);
    }

    /**
     * Returns true only on a real change, e.g. true to false gives true, while true to true gives
     * false.
     */
    public boolean setPadHandOffEnabled(boolean enabled) {
        boolean valueChanged = mPadHandOffEnabled != enabled;
        mPadHandOffEnabled = enabled;
        return valueChanged;
    }

    public void setPcHandOffEnabled(boolean enabled) {
        mPcHandOffEnabled = enabled;
    }

    public void setScreenOff(boolean screenOff) {
        mIsScreenOff = screenOff;
    }

    public void setUdpPort(int udpPort) {
        mUdpPort = udpPort;
    }

    /**
     * display_name holds model, bt_mac holds publicKey, sn holds pairKey and device_id holds tag;
     * empty strings and a null address are left out, so readers must handle absent keys.
     */
    public RemoteDeviceInfo toRemoteDeviceInfo() {
        RemoteDeviceInfo info = new RemoteDeviceInfo();
        Bundle bundle = info.getBundle();
        bundle.putString("id", id);
        bundle.putString("platform", platform);
        bundle.putString("display_name", model);
        bundle.putInt("connect_type", flags);
        if (address != null) {
            bundle.putString("address", address.toString());
        }
        // Asked of DisplayManagerImpl on each call, so the value reflects display readiness when
        // the bundle is built.
        bundle.putBoolean("is_show_mirror", DisplayManagerImpl.getInstance().isDisplayReady(getId(), 0));
        bundle.putBoolean("is_support_send_app", app.mirror.util.DeviceVersionUtils.isVersionSupported(this));
        bundle.putString("manufacturer", alias);
        bundle.putLong("app_version", version);
        if (!TextUtils.isEmpty(tag)) {
            bundle.putString("device_id", tag);
        }
        if (!TextUtils.isEmpty(pairKey)) {
            bundle.putString("sn", pairKey);
        }
        if (!TextUtils.isEmpty(publicKey)) {
            bundle.putString("bt_mac", publicKey);
        }
        bundle.putSerializable("capabilities", mCapabilities);
        return info;
    }

    @NonNull
    @Override
    public String toString() {
        // Terminal's constructor logs toString before this class's fields are set.
        if (mExtras == null) {
            return super.toString();
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("terminal{");
        // Fields go in a fixed order: id, scope, platform and displayName are skipped when null
        // and ports when 0, while address, sn and connectType are always written, even as null.
        if (getId() != null) {
            stringBuilder.append("id=").append(getId()).append(", ");
        }
        if (getScope() != null) {
            stringBuilder.append("local=").append(getScope()).append(", ");
        }
        stringBuilder.append("address=").append(getAddress());
        if (getPlatform() != null) {
            stringBuilder.append(", ").append("platform=").append(platform);
        }
        stringBuilder.append(", ").append("sn=").append(pairKey);
        stringBuilder.append(", ").append("connectType=").append(flags);
        if (getDisplayName() != null) {
            stringBuilder.append(", ").append("displayName=").append(getDisplayName());
        }
        if (getMessagePort() != 0) {
            stringBuilder.append(", ").append("msgPort=").append(getMessagePort());
        }
        if (getHttpPort() != 0) {
            stringBuilder.append(", ").append("httpPort=").append(getHttpPort());
        }
        if (getUdpPort() != 0) {
            stringBuilder.append(", ").append("udpPort=").append(getUdpPort());
        }
        // Uses isPadHandOffEnabled(), which includes the pad support check, so it can print false
        // while the stored flag is true.
        stringBuilder.append(", ").append("isPadHandOffEnabled=").append(isPadHandOffEnabled());
        stringBuilder.append(", ").append("isPcHandOffEnabled=").append(isPcHandOffEnabled());
        if (!mExtras.isEmpty()) {
            stringBuilder.append(", ").append("extras=").append(mExtras);
        }
        if (!TextUtils.isEmpty(hostName)) {
            stringBuilder.append(", ").append("productName=").append(hostName);
        }
        stringBuilder.append(", appVersion=").append(version);
        stringBuilder.append(", capbilities={");
        boolean isFirst = true;
        // Prints key:value pairs in HashMap iteration order, joined by commas with no spaces;
        // isFirst keeps the leading comma off, e.g. {a:1,b:2}.
        for (Map.Entry<String, String> entry: mCapabilities.entrySet()) {
            if (!isFirst) {
                stringBuilder.append(",");
            }
            isFirst = false;
            stringBuilder.append(entry.getKey() + ":" + entry.getValue());
        }
        stringBuilder.append("}");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Re-reads the device name from system settings; the constructor reads it only once, so call
     * this after the name changes.
     */
    public void updateDisplayName() {
        setDisplayName(SystemSettings.System.getDeviceName(Mirror.getInstance()));
    }
}
