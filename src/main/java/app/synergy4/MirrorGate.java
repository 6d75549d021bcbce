package app.synergy4;

import pkg.PackageUtil;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;

import app.mirror.util.DeviceUtils2;

public abstract class MirrorGate {
    public static boolean hasCapabilityFor(String deviceId, String capability) {
        return hasCapability(Terminal.forId(deviceId), capability);
    }

    /**
     * Returns 1 for a null terminal. For a terminal that is not PC-like or pad/car and has a
     * non-negative mode, it returns -5 when this pad has the device disabled, or -3 when carConnected is set
     * on a non-pad. Otherwise it returns the terminal's mirror mode.
     */
    public static int checkLegacyMirror(Terminal terminal, boolean carConnected) {
        if (terminal == null) {
            return 1;
        }
        int mirrorMode = terminal.getMirrorMode();
        if (!terminal.isPcLike() && !terminal.isPadCar() && mirrorMode >= 0) {
            if (DeviceUtils2.isPad()) {
                if (MirrorDesktopHelper.getInstance().isDeviceDisabled(terminal.getId())) {
                    return -5;
                }
            } else if (carConnected) {
                return -3;
            }
        }
        return mirrorMode;
    }

    /**
     * Same checks on the connect mode. A pad/car terminal with a positive mode gets -7 when this
     * device is not a pad and the id is restricted and not exempt.
     */
    public static int checkMirrorAvailable(Terminal terminal, boolean carConnected) {
        if (terminal == null) {
            return 1;
        }
        int connectMode = terminal.getConnectMode();
        if (!terminal.isPcLike()) {
            if (terminal.isPadCar()) {
                if (connectMode > 0 && DeviceUtils2.isNotPad() && PackageUtil.isRestricted(terminal.getId()) && !PackageUtil.isExempt(terminal.getId())) {
                    return -7;
                }
            } else if (connectMode >= 0) {
                if (DeviceUtils2.isPad()) {
                    if (MirrorDesktopHelper.getInstance().isDeviceDisabled(terminal.getId())) {
                        return -5;
                    }
                } else if (carConnected) {
                    return -3;
                }
            }
        }
        return connectMode;
    }

    public static boolean supportsDesktopDisplay(String deviceId) {
        if (DeviceUtils2.isPad()) {
            return false;
        }
        return hasCapabilityFor(deviceId, "dsktp_display");
    }

    public static boolean supportsIsland(String deviceId) {
        if (DeviceUtils2.isPad()) {
            return false;
        }
        return hasCapabilityFor(deviceId, "island");
    }

    /**
     * Looks up the capability string this app's package has on the terminal. A missing entry gives
     * false.
     */
    public static boolean hasCapability(Terminal terminal, String capability) {
        return CapabilityManager.containsCapability((String) terminal.getCapabilities().get(Mirror.getApp().getPackageName()), capability);
    }

    /**
     * Sets -2 when the terminal lacks mirror_switch. On a pad with the capability, the state is
     * left unchanged. Connect mode 7 is set only when local com.drariro.service also lists
     * mirror_switch.
     */
    public static void enableMirrorSwitch(String deviceId) {
        Terminal terminalForId = Terminal.forId(deviceId);
        if (!hasCapability(terminalForId, "mirror_switch")) {
            terminalForId.setEnableMirrorState(-2);
        } else if (DeviceUtils2.isNotPad()) {
            terminalForId.setEnableMirrorState(1);
            if (CapabilityManager.getInstance().hasCapability("com.drariro.service", "mirror_switch")) {
                terminalForId.setConnectMode(7);
            }
        }
    }
}
