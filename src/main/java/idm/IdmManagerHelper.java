/*
 * Static helpers used when connecting to remote devices. They build connection flag bits and fill
 * a Terminal from an Endpoint. They decide and update the IP addresses stored on terminals and on
 * group connection objects, check whether a found device is an acceptable target, and stop the
 * hotspot or secondary Wi-Fi. The client id, platform name and verify status are kept on the
 * Terminal, so later calls read them back from there. Both address updates act only when the
 * connection parameters carry a WifiConfig or the terminal is a pad-car; otherwise addresses are
 * left untouched.
 */
package idm;

import app.idm.param.ConnParam;
import app.idm.param.Endpoint;
import app.idm.param.WifiConfig;
import app.common.SlaveWifiUtils;
import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.NetworkUtils;

import android.text.TextUtils;

import com.xiaomi.mirror.ConnectionInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import java.net.InetAddress;
import java.util.Objects;

import miui.os.Build;

public abstract class IdmManagerHelper {

    public static void stopServices(boolean stopWifiAp, boolean stopSlaveWifi) {
        // The hotspot is stopped only when requested and currently enabled; the secondary Wi-Fi
        // step runs independently of it.
        if ((stopWifiAp) && (app.common.NetworkUtils.isWifiApEnabled(Mirror.getApp()))) {
            NetworkUtils.stopWifiAp(Mirror.getApp());
        }
        if (stopSlaveWifi) {
            SlaveWifiUtils.getInstance().onSlaveWifiDisabled();
        }
    }

    /**
     * Non-tablets always get false; on tablets the installed connect-service version code is
     * compared against 70.
     */
    public static boolean isTabletTooOld() {
        return Build.IS_TABLET && DeviceUtils2.getVersionCode(
                Mirror.getApp(),"com.xiaomi.mi_connect_service") < 70;
    }

    /**
     * Each enabled option ORs in its own bit, so both true gives 0x40 | 0x2 = 0x42 and both false
     * gives 0.
     */
    public static int buildFlags(boolean p2pCheck, boolean auth) {
        
        int result = 0;

        
        if (p2pCheck) {
            result |= 0x40  ;
        }

        
        if (auth) {
            result |= 0x2  ;
        }

        return result;

    }

    public static String getTerminalClientId(Terminal terminal) {
        if (null == terminal) {
            MirrorLogger.warn3 ("IDMManagerHelper","getTerminalClientId null");
            return null;
        }
        // Reads back the extra written under "clientId" by setClientId.
        return terminal.getExtraString ("clientId");
    }

    public static Terminal createTerminalInfo(Endpoint target, String clientId) {
        // The terminal is fetched by the endpoint's id hash. It is then given the endpoint's bd
        // address, MAC, client id, platform name, verify status and device id hash as mirror id.
        Terminal terminal = Terminal.forId (target.getIdhash ());
        terminal.setBdAddr (target.getBdAddr ());
        terminal.setMac (target.getMac ());
        setClientId(terminal, clientId);
        setDeviceType (terminal,target.getDeviceType ());
        terminal.putExtraInt ("verify_status", target.getVerifyStatus ());
        terminal.setMirrorId (target.getDeviceIdHash ());
        return terminal;
    }

    public static void setClientId(Terminal terminal, String clientId) {
        terminal.putExtraString("clientId", clientId);
    }

    public static void setDeviceType(Terminal terminal, int deviceType) {
        // Types 1, 8 and 5 map to phone, pad and pad-car platform names; every other value,
        // including unknown ones, becomes "Windows".
        if (deviceType == 1) {
            terminal.setPlatformName("AndroidPhone");
        } else if (deviceType == 8) {
            terminal.setPlatformName("AndroidPad");
        } else if (deviceType == 5) {
            terminal.setPlatformName("AndroidPadCar");
        } else {
            terminal.setPlatformName("Windows");
        }
    }

    /**
     * Any extended group entry, and any pad or pad-car terminal, uses the group address whatever
     * the entity is. PC-like terminals use it only with an AccountGroupInfo entity.
     */
    public static boolean shouldUseGroupAddress(Terminal terminal, IdmInfoBase entity) {
        if (entity instanceof IdmExtendedGroupInfo) {
            return true;
        } else if (terminal.isAndroidPad()) {
            return true;
        } else if (terminal.isPadCar()) {
            return true;
        } else if (terminal.isPcLike() && entity instanceof AccountGroupInfo) {
            return true;
        }
        return false;
    }

    public static void updateTerminalAddress(Terminal terminal, Endpoint target,
                                  ConnParam connParam, boolean useDefaultIp) {
        // A null connParam leaves the terminal unchanged.
        if (null == connParam) {
            return;
        }
        int type = connParam.getType();
        int flag = connParam.getFlag();

        if (connParam.getConfig() instanceof WifiConfig || terminal.isPadCar()) {
            // Example: type 1 with flag 0 turns off the default IP, while type 0 or 2, or flag 32,
            // keeps the caller's choice.
            if (type != 2 && type != 0 && flag != 32) {
                useDefaultIp = false;
            }
            String ip = null;
            // With type 1 and flag 32 the endpoint's own IP wins, even when a WifiConfig is
            // present.
            if (type == 1 && flag == 32) {
                ip = target.getIp();
            } else if (connParam.getConfig() instanceof WifiConfig) {
                WifiConfig config = (WifiConfig) connParam.getConfig();
                ip = config.getRemoteIp();
                MirrorLogger.debug3("IDMManagerHelper","WifiConfig remoteIp="+ AddressUtils.maskAddress(ip));
                // An empty remote IP from a WifiConfig ends the update, unless the terminal is a
                // pad-car; a pad-car falls through to the default-IP step.
                if (TextUtils.isEmpty(ip) && !terminal.isPadCar()) {
                    return;
                }
            }
            // If ip is still empty and the default is not allowed, the empty or null value is
            // passed to resolveHostQuietly, and its result is stored as the address.
            if (TextUtils.isEmpty(ip)) {
                if (useDefaultIp) {
                    ip = "192.168.137.1";
                }
            }
            InetAddress address = NetworkUtils.resolveHostQuietly(ip);
            terminal.setAddress(address);
        } else {
            MirrorLogger.debug3("IDMManagerHelper","not need to update terminal address.");
        }
    }

    public static boolean isTargetDeviceMatch(int targetType, String deviceIdHash, String targetIdHash) {
        // On non-pad devices only a type 5 target whose id hash equals the found device's passes.
        // On pads any type 1 or type 5 target passes without comparing hashes.
        if (DeviceUtils2.isNotPad()) {
            if (targetType != 5) {
                MirrorLogger.info3("IDMManagerHelper","found non car");
                return false;
            }
            if (!Objects.equals(deviceIdHash, targetIdHash)) {
                MirrorLogger.warn3("IDMManagerHelper","id hash not equal target="+targetIdHash+", found="+deviceIdHash);
                return false;
            }
            MirrorLogger.info3("IDMManagerHelper","found target device");
        } else if (targetType != 1 && targetType != 5) {
            return false;
        }
        return true;
    }

    public static boolean isP2pEnabled() {
        // Without a connection manager P2P counts as off. Otherwise any non-zero "p2pStatus" extra
        // on the local terminal, read with default 0, means enabled.
        if (ConnectionManagerImpl.getInstance() == null) {
            return false;
        }
        Terminal local = ConnectionManagerImpl.getInstance().getLocalTerminal();
        int status = local.getExtraInt("p2pStatus", 0);
        return status != 0;
    }

    public static void updateGroupAddress(ConnectionInfo connectionInfo, Terminal target,
                              ConnParam connParam, boolean isP2P) {
        if (!(connParam.getConfig() instanceof WifiConfig) && !target.isPadCar()) {
            MirrorLogger.debug3("IDMManagerHelper","no need to update group address.");
            return;
        }
        String ip = null;
        InetAddress address = null;
        if (connParam.getType() == 1 &&
                connParam.getFlag() == 32) {
            // The local address is derived from the address already stored on the target terminal,
            // so it depends on what updateTerminalAddress set earlier.
            address = NetworkUtils.getLocalIpFromRemoteIp(target.getAddress());
        } else if (connParam.getConfig() instanceof WifiConfig) {
            WifiConfig config = (WifiConfig) connParam.getConfig();
            ip = config.getHost();
            // An empty host ends the update unless the target is a pad-car, which goes on to
            // resolve the empty value.
            if (TextUtils.isEmpty(ip) && !target.isPadCar()) {
                return;
            }
            address = NetworkUtils.resolveHostQuietly(ip);
        }
        // AccountGroupInfo always receives the address; the IDM group types receive it only when
        // isP2P is true. A pad-car target without WifiConfig and without type 1 / flag 32 reaches
        // here with a null address.
        if (connectionInfo instanceof AccountGroupInfo) {
            ((AccountGroupInfo) connectionInfo).setAddress(address);
        } else if (isP2P && connectionInfo instanceof IdmExtendedGroupInfo) {
            ((IdmExtendedGroupInfo) connectionInfo).setAddress(address);
        } else if (isP2P && connectionInfo instanceof IdmPcGroupInfo) {
            ((IdmPcGroupInfo) connectionInfo).setAddress(address);
        }
    }

    public static void updateGroupAddressByTerminal(Terminal terminal, ConnParam sourceParam,
                                               boolean isP2P) {
        // Nothing happens when the terminal has no group or the group has no connection object.
        TerminalRegistry group = ConnectionManagerImpl.getInstance().findGroupOf(terminal);
        if (group == null) {
            return;
        }
        ConnectionInfo connection = group.getConnection();
        if (connection == null) {
            return;
        }
        IdmManagerHelper.updateGroupAddress (connection, terminal, sourceParam, isP2P);
    }
}
