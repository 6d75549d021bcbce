/*
 * Collects local device details and sends them to a remote device along with a trust handshake.
 * sendDeviceInfo fills the message from system properties, a version label and two identifiers
 * derived from the local terminal id. For a pending or trusted remote it attaches a fresh random
 * key and registers that key for reconfirmation. When the reply arrives it confirms or removes the
 * terminal. Build labels are looked up by name in the settings app's resources, which are loaded
 * once and cached.
 */
package app.synergy4;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.SystemSettings;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TrustedTerminalManager;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.DeviceInfoMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import miui.os.Build;

import miuix.core.util.SystemProperties;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.EncryptUtils;

public class DeviceInfoHelper {
    public Resources mSettingsResources;

    private DeviceInfoHelper() {
    }

    public static DeviceInfoHelper getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Copies each UTF-8 byte of the terminal id into one char. An ASCII id comes back unchanged,
     * while a byte of 0x80 or more becomes a char from 0xFF80 to 0xFFFF. An empty id gives an
     * empty string.
     */
    public static String getIdmHashString() {
        StringBuilder sb = new StringBuilder();
        String terminalId = ConnectionManagerImpl.getInstance().getLocalTerminal().getId();
        if (!TextUtils.isEmpty(terminalId)) {
            byte[] buf = terminalId.getBytes(StandardCharsets.UTF_8);
            if (buf != null) {
                for (byte b : buf) {
                    sb.append((char) b);
                    MirrorLogger.verbose2("DeviceInfoHelper",
                            "getIdmHashId, " + b + ", id:" + sb);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Packs the id's bytes little-endian into an int, then sign-extends it to long. Java takes int
     * shift distances modulo 32, so from the fifth byte on, bytes are ORed over earlier ones.
     * Example: "AB" gives 0x41 | 0x42 << 8 = 16961.
     */
    public static long getRensafenHashId() {
        String terminalId = ConnectionManagerImpl.getInstance().getLocalTerminal().getId();
        byte[] buf = terminalId.getBytes(StandardCharsets.UTF_8);
        int hash = 0;
        if (buf != null) {
            for (int i = 0; i < buf.length; i++) {
                hash |= (buf[i] & 0xFF) << (i * 8);
            }
        }
        return hash;
    }

    public static String getDeviceCodename() {
        return SystemProperties.get("ro.product.device");
    }

    public static String getMarketName() {
        String marketName = SystemProperties.get("ro.product.marketname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return SystemProperties.get("ro.product.model");
    }

    /**
     * Below 11 the code adds 2 (10 gives "12", the default 0 gives "2"); 11 gives "12.5"; higher
     * codes are used as is.
     */
    public static String getMiuiVersionName(int versionCode) {
        if (versionCode < 11) {
            return String.valueOf(versionCode + 2);
        }

        if (versionCode == 11) {
            return "12.5";
        }

        return String.valueOf(versionCode);
    }

    public final String getMiuiVersion(Context context, boolean includeType,
                                  boolean includeRelease) {
        // A non-empty customized incremental property replaces the whole label, and both flags are
        // ignored.
        String custVariant = SystemProperties.get("ro.miui.cust_incremental", "");
        if (!TextUtils.isEmpty(custVariant)) {
            return custVariant;
        }

        int uiVersionCode = SystemProperties.getInt("ro.miui.ui.version.code", 0);
        String miuiVersion = "MIUI " + getMiuiVersionName(uiVersionCode) + " ";
        // Stable builds drop the number from the prefix and take the version from
        // buildVersionString instead. Other builds append the raw incremental and, when
        // includeRelease is set, the alpha or developer label after a newline, or after a space on
        // international builds.
        if (Build.IS_STABLE_VERSION) {
            miuiVersion = "MIUI ";
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            miuiVersion += "Global\n";
        }

        if (Build.IS_STABLE_VERSION) {
            return buildVersionString(context, miuiVersion, includeType, includeRelease, true);
        } else {
            miuiVersion += android.os.Build.VERSION.INCREMENTAL;
            if (includeRelease) {
                miuiVersion += Build.IS_INTERNATIONAL_BUILD ? " " : "\n";
                if (Build.IS_ALPHA_BUILD)
                    miuiVersion += getSettingsString("alpha_build");
                else
                    miuiVersion += getSettingsString("developer_build");
            }
        }

        return miuiVersion;
    }

    public final String buildVersionString(Context context, String version, boolean showRegion,
                                      boolean showStable, boolean showIncremental) {
        String incre = android.os.Build.VERSION.INCREMENTAL;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(incre)) {
            if (incre.startsWith("V")) {
                incre = incre.substring(1, incre.length());
            }

            int separator = incre.lastIndexOf(".");
            if (separator > 0) {
                incre = incre.substring(0, separator) + "("
                        + incre.substring(separator + 1) + ")";
            }
        }
        sb.append(version);
        if (!TextUtils.isEmpty(incre)) {
            StringTokenizer tokens = new StringTokenizer(incre, "\\.", false);
            for (int i = 0; tokens.hasMoreElements() && i < 3; i++) {
                String token = tokens.nextToken();
                sb.append(token);
                sb.append(i < 2 ? "." : "");
            }
            String stableString = getSettingsString("stable_build");
            // With showIncremental set, showStable matters only when showRegion is also set.
            // Without showRegion, the stable label and the reshaped string go on two lines, which
            // is the form sendDeviceInfo receives.
            if (showIncremental) {
                if (showRegion) {
                    if (showStable) {
                        sb.append("\n");
                        sb.append(stableString);
                    }
                } else {
                    sb.append(stableString);
                    sb.append("\n");
                    sb.append(incre);
                }
            } else {
                if (showStable) {
                    sb.append(" | ");
                    sb.append(stableString);
                }
                if (showRegion) {
                    sb.append("\n");
                    sb.append(incre);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns -1 when the settings resources can't be loaded and 0 when getIdentifier finds no
     * such name; getSettingsString turns both into "".
     */
    public final int getSettingsResourceId(String name, String resourceType) {
        Resources res = getSettingsResources();
        if (res == null) {
            MirrorLogger.error3("DeviceInfoHelper", "getSettingsResource returned null");
            return -1;
        }
        return res.getIdentifier(name, resourceType, "com.android.settings");
    }

    public final Resources getSettingsResources() {
        // A failed load leaves the field null, so the next call tries again.
        if (mSettingsResources == null) {
            try {
                mSettingsResources = Mirror.getApp().getPackageManager().getResourcesForApplication("com.android.settings");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mSettingsResources;
    }

    public final String getSettingsString(String name) {
        int resId = getSettingsResourceId(name, "string");
        if (resId == -1 || resId == 0) {
            MirrorLogger.error3("DeviceInfoHelper", "Invalid resource ID");
            return "";
        }
        return getSettingsResources().getString(resId);
    }

    public void sendDeviceInfo(Context context, RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return;
        }

        DeviceInfoMessage msg = new DeviceInfoMessage();
        msg.model = getMarketName();
        msg.miuiVersion = getMiuiVersion(context, false, true);
        msg.totalSize = DeviceUtils2.getTotalStorage(context);
        msg.name = SystemSettings.System.getDeviceName(context);
        msg.device = getDeviceCodename();
        msg.idmHashId = getIdmHashString();
        msg.rensafenHashId = getRensafenHashId();
        if (DeviceUtils2.alwaysSupported()) {
            // In this mode no key is generated and replies are ignored further down.
            msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
        } else {
            boolean pending = TrustedTerminalManager.getInstance().isPending(remoteDevice.getId());
            boolean trusted = TrustedTerminalManager.getInstance().isTrusted(remoteDevice.getId());
            if (!pending && !trusted) {
                msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
            } else {
                msg.trustedType = pending
                        ? DeviceInfo.ProtoPhoneInfo.TrustedType.TRUSTED_ADD
                        : DeviceInfo.ProtoPhoneInfo.TrustedType.TRUSTED_UPDATE;
                try {
                    // The same random bytes go into the message and, read as ISO-8859-1 so each
                    // byte maps to one char, into requestReconfirm. If either step throws, the
                    // type falls back to NOT_TRUSTED.
                    byte[] key = EncryptUtils.generateRandomKey(128);
                    msg.trustedKey = ByteString.copyFrom(key);
                    TrustedTerminalManager.getInstance().requestReconfirm(remoteDevice.getId(),
                            new String(key, "ISO8859_1"));
                } catch (Exception e) {
                    MirrorLogger.warn3("DeviceInfoHelper", "generateAESKey error");
                    // if generate key fail, set trustedType to NOT_TRUSTED
                    msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
                }
            }
        }

        MessageManagerImpl.get().sendDeviceInfoMessage(msg, remoteDevice, new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice device, Message data) {
                if (!(data instanceof DeviceInfoMessage)) {
                    return;
                }

                if (DeviceUtils2.alwaysSupported()) {
                    return;
                }

                MirrorLogger.debug3("DeviceInfoHelper", "sendDeviceInfoMessage onReply " + device.getId() + "," + data);
                DeviceInfoMessage message = (DeviceInfoMessage) data;
                DeviceInfo.ProtoPhoneInfo.AckResult ackResult = message.ackRet;

                // SUCCESS confirms the terminal and any other result removes it; a reply with no
                // result leaves trust unchanged.
                if (ackResult != null) {
                    if (ackResult == DeviceInfo.ProtoPhoneInfo.AckResult.SUCCESS) {
                        TrustedTerminalManager.getInstance().confirmTerminal(device.getId());
                    } else {
                        TrustedTerminalManager.getInstance().removeTerminal(device.getId());
                    }
                }

            }

            @Override
            public void onException(RemoteDevice device, Throwable e) {
            }
        });
    }

    /**
     * The instance is created when this nested class is first loaded, on the first getInstance
     * call, and class initialization runs only once.
     */
    public abstract static class InstanceHolder {
        public static final DeviceInfoHelper INSTANCE = new DeviceInfoHelper();

        public static DeviceInfoHelper getInstance() {
            return INSTANCE;
        }
    }
}
