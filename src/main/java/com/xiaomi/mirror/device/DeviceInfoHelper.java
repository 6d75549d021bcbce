/*
 * Gathers facts about the local device and sends them to a remote terminal as a DeviceInfoMessage.
 * Those facts are the market name, a MIUI version string, total memory, device name, device
 * codename and two ids derived from the local terminal id. Trust handling is part of the same
 * send. A terminal that is pending or already trusted gets a fresh random key, stored locally
 * through requestReconfirm. The peer's acknowledgement then confirms or removes that terminal.
 * Version labels come from the settings app's resources, which are loaded lazily and reused.
 */
package com.xiaomi.mirror.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.SystemSettings;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TrustedTerminalManager;
import com.xiaomi.mirror.message.DeviceInfoMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.DeviceInfo;
import com.xiaomi.mirror.utils.BitmapUtils;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.EncryptUtils;
import app.mirror.util.ImageUtils;

import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import miui.os.Build;

import miuix.core.util.SystemProperties;

public class DeviceInfoHelper {
    public static final String TAG = "DeviceInfoHelper";

    public static final String MIUI_VERSION_DELIMITER = " | ";
    /**
     * This is how many dot-separated parts of a stable build's version are kept, e.g. 1.2.3 from
     * 1.2.3.4.
     */
    public static final int STABLE_VERSION_LENGTH = 3;

    public Resources mSettingsResource;

    private DeviceInfoHelper() {
    }

    public static final class Holder {
        public static final DeviceInfoHelper INSTANCE = new DeviceInfoHelper();
    }

    public static DeviceInfoHelper getInstance() {
        return Holder.INSTANCE;
    }

    private int getSettingsIdentifier(String name, String type) {
        return getSettingsResource().getIdentifier(name, type, "com.android.settings");
    }

    /**
     * Loaded on first use. If the settings package isn't found, the field stays null and the load
     * is tried again on the next call.
     */
    private Resources getSettingsResource() {
        if (mSettingsResource == null) {
            try {
                mSettingsResource = Mirror.getInstance().getPackageManager().getResourcesForApplication(
                        "com.android.settings");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mSettingsResource;
    }

    /**
     * Looks the name up among the settings app's own string resources, so the label is that app's
     * text and not this app's.
     */
    private String getSettingsString(String name) {
        return getSettingsResource().getString(getSettingsIdentifier(name, "string"));
    }

    public void sendDeviceInfoMessage(Context context, Terminal terminal) {
        if (terminal == null) {
            return;
        }

        // The fields are filled from system properties, settings and the local terminal id before
        // the trust handling below chooses trustedType.
        DeviceInfoMessage msg = new DeviceInfoMessage();
        msg.model = getProductMarketName();
        msg.miuiVersion = getMiuiVersion(context, false, true);
        msg.totalSize = DeviceUtils.getTotalMemoryBytes(context);
        msg.name = SystemSettings.System.getDeviceName(context);
        msg.device = getProductDevice();
        msg.idmHashId = getIdmHashId();
        msg.rensafenHashId = getRensaFenHashId();

        //SmartHub设备不协商key
        if (DeviceUtils.isSmartHub()) {
            msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
        } else {
            // Pending means the terminal is being newly trusted, and an already trusted one gets
            // its key replaced. If both are true, isNewTerminal wins and TRUSTED_ADD is sent.
            boolean isNewTerminal = TrustedTerminalManager.getInstance().isPending(terminal.getId());
            boolean needUpdateKey = TrustedTerminalManager.getInstance().isTrusted(terminal.getId());

            if (isNewTerminal || needUpdateKey) {
                msg.trustedType = isNewTerminal ? DeviceInfo.ProtoPhoneInfo.TrustedType.TRUSTED_ADD : DeviceInfo.ProtoPhoneInfo.TrustedType.TRUSTED_UPDATE;

                // The local copy is stored as an ISO-8859-1 string, which maps each byte value 0
                // to 255 to one char, so the key bytes survive the trip through String unchanged.
                try {
                    //随机生成key
                    byte[] key = EncryptUtils.generateRandomKey(128);

                    //将key发给对面
                    msg.trustedKey = ByteString.copyFrom(key);
                    //同步更新本地key信息
                    TrustedTerminalManager.getInstance().requestReconfirm(terminal.getId(), new String(key, "ISO8859_1"));
                } catch (Exception e) {
                    // Any failure while making, copying or storing the key downgrades the message
                    // to NOT_TRUSTED; the message is still sent.
                    Logs.w(TAG, "generateAESKey error");
                    msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
                }
            } else {
                // A terminal that is neither pending nor trusted is sent no key.
                msg.trustedType = DeviceInfo.ProtoPhoneInfo.TrustedType.NOT_TRUSTED;
            }
        }

        MessageManagerImpl.get().sendDeviceInfoMessage(msg, terminal, new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice terminal, Message message) {
                // Only DeviceInfoMessage replies are handled. On a SmartHub, where no key was
                // offered, the trust state is left alone.
                if ((message instanceof DeviceInfoMessage)) {
                    if (!DeviceUtils.isSmartHub()) {
                        Logs.d(TAG, "sendDeviceInfoMessage onReply " + terminal.getId() + "," + message);
                        DeviceInfoMessage reply = (DeviceInfoMessage) message;
                        // A reply without ackRet changes nothing. SUCCESS confirms the terminal,
                        // and any other result removes it.
                        if (reply.ackRet != null) {
                            //根据对方回复确认或移除信任设备
                            if(reply.ackRet== DeviceInfo.ProtoPhoneInfo.AckResult.SUCCESS ){
                                TrustedTerminalManager.getInstance().confirmTerminal(terminal.getId());
                            }else{
                                TrustedTerminalManager.getInstance().removeTerminal(terminal.getId());
                            }
                        }
                    }
                }
            }

            @Override
            public void onException(RemoteDevice terminal, Throwable throwable) {

            }
        });
    }

    /**
     * Copies each UTF-8 byte of the local terminal id into one char. For an ASCII id such as "a1"
     * the result equals the id. Bytes from 0x80 up are negative, so for example 0xC3 becomes
     * U+FFC3, not U+00C3.
     */
    public static String getIdmHashId() {
        StringBuilder stringBuilder = new StringBuilder();
        byte[] bytes = ConnectionManagerImpl.getInstance().getLocalTerminal().getId().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) {
            for (byte aByte : bytes) {
                stringBuilder.append((char) aByte);
                Logs.v(TAG, "getIdmHashId, " + aByte + ", id:" + stringBuilder);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Packs the id's bytes little-endian into an int: for "AB", 0x41 | 0x42 << 8 = 0x4241 = 16961.
     * Java masks int shift distances to five bits, so byte 4 lands on bits 0 to 7 again and later
     * bytes are ORed onto earlier ones. The int is sign-extended when returned as long, so a set
     * bit 31 gives a negative value.
     */
    public static long getRensaFenHashId() {
        byte[] bytes = ConnectionManagerImpl.getInstance().getLocalTerminal().getId().getBytes(StandardCharsets.UTF_8);
        int hashId = 0;
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // The & 0xff stops a negative byte from sign-extending across the higher bits
                // before the shift; the * binds tighter than <<, so the shift distance is i * 8.
                hashId |= (bytes[i] & 0xff) << i * 8;
            }
        }
        return hashId;
    }

    private ByteString getMiuiLogo() {
        int identifier = getSettingsIdentifier("miui_version_logo", "drawable");
        Bitmap bitmap = BitmapUtils.getBitmapFormDrawable(getSettingsResource().getDrawable(identifier, null));
        if (bitmap == null) {
            return null;
        }
        return ImageUtils.toPngBytes(bitmap);
    }

    /**
     * Codes below 11 get 2 added (10 gives "12"), 11 gives "12.5", and larger codes are used as
     * they are (13 gives "13"). The property default of 0 becomes "2".
     */
    public static String versionCodeToName(int code) {
        if (code < 11) {
            return String.valueOf(code + 2);
        } else if (code == 11) {
            return "12.5";
        }
        return String.valueOf(code);
    }

    private String getMiuiVersion(Context context, boolean withDate, boolean withBuildType) {
        // A non-empty customized incremental value replaces the whole computed string.
        String custIncremental = SystemProperties.get("ro.miui.cust_incremental", "");
        if (!TextUtils.isEmpty(custIncremental)) {
            return custIncremental;
        }

        int versionNum = SystemProperties.getInt("ro.miui.ui.version.code", 0);
        String miuiName = versionCodeToName(versionNum);
        String miuiVersion = "MIUI " + miuiName + " ";
        // Stable builds drop the name, because the stable formatter appends version digits
        // straight after "MIUI ".
        if (Build.IS_STABLE_VERSION) {
            miuiVersion = "MIUI ";
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            miuiVersion += "Global\n";
        }
        if (Build.IS_STABLE_VERSION) {
            return getMiuiVersionStable(context, miuiVersion, withDate, withBuildType, true);
        } else {
            miuiVersion += Build.VERSION.INCREMENTAL;
            // Example for a developer build: code 11, incremental 1.2.3, not international and not
            // alpha gives "MIUI 12.5 1.2.3", a newline and the developer_build label.
            // International builds insert "Global\n" after the name and put a space before the
            // label instead of a newline.
            String spaceOrLine = "\n";
            if (withBuildType) {
                if (Build.IS_INTERNATIONAL_BUILD) {
                    spaceOrLine = " ";
                }
                miuiVersion += spaceOrLine + (Build.IS_ALPHA_BUILD
                        ? getSettingsString("alpha_build") : getSettingsString("developer_build"));
            }
        }
        return miuiVersion;
    }

    private String getMiuiVersionStable(Context context, String miuiVersion, boolean withDate,
            boolean withBuildType, boolean withFlag) {
        StringBuilder miuiVersionBuilder = new StringBuilder();
        String version = Build.VERSION.INCREMENTAL;

        if (!TextUtils.isEmpty(version)) {
            if (version.startsWith("V")) {
                version = version.substring(1, version.length());
            }
            int lastDot = version.lastIndexOf(".");
            if (lastDot > 0) {
                version = version.substring(0, lastDot) + "(" + version.substring(lastDot + 1) + ")";
            }
        }
        miuiVersionBuilder.append(miuiVersion);
        if (!TextUtils.isEmpty(version)) {
            // The delimiter string holds a backslash and a dot. StringTokenizer treats each
            // character as a separator and skips empty tokens.
            StringTokenizer stringTokenizer = new StringTokenizer(version, "\\.", false);
            int count = 0;
            while (stringTokenizer.hasMoreElements() && count < STABLE_VERSION_LENGTH) {
                miuiVersionBuilder.append(stringTokenizer.nextToken());
                miuiVersionBuilder.append(count < STABLE_VERSION_LENGTH - 1 ? "." : "");
                count++;
            }
            String versionName = getSettingsString("stable_build");
            if (!withFlag) {
                if (withBuildType) {
                    miuiVersionBuilder.append(MIUI_VERSION_DELIMITER).append(versionName);
                }
                if (withDate) {
                    miuiVersionBuilder.append("\n").append(version);
                }
            } else {
                if (withDate) {
                    if (withBuildType) {
                        miuiVersionBuilder.append("\n").append(versionName);
                    }
                } else {
                    miuiVersionBuilder.append(versionName);
                    miuiVersionBuilder.append("\n").append(version);
                }
            }
        }
        return miuiVersionBuilder.toString();
    }

    public static String getProductDevice() {
        return SystemProperties.get("ro.product.device");
    }

    public static String getProductMarketName() {
        // Prefers the market name and falls back to the model property when the market name is
        // empty.
        String prop = SystemProperties.get("ro.product.marketname");
        if (!TextUtils.isEmpty(prop)) {
            return prop;
        }
        return SystemProperties.get("ro.product.model");
    }
}
