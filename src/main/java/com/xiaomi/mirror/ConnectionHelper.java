/*
 * Singleton facade over ConnectionManagerImpl and LyraManager that answers connection-state
 * questions and drives joining, accepting and leaving device groups. The query methods walk every
 * group's terminals and skip the local terminal, falling back to or starting with Lyra's state.
 * The relay state is cached in mRelayEnabled and pushed to RelayAppLocalHelper only when it
 * changes. joinGroup moves itself onto the main thread, makes sure Bluetooth and, for some group
 * kinds, Wi-Fi are on, and re-enters itself from their success callbacks before asking the manager
 * to join. The exit methods look for PC groups and for account groups that hold a PC-like
 * terminal.
 */
package com.xiaomi.mirror;

import android.os.Looper;

import app.common.WifiOpenController;
import app.mirror.notice.AuthorizeDialogManager;
import app.mirror.util.BluetoothController;
import com.xiaomi.mirror.utils.ToastUtils;
import app.lyra3.LyraManager;
import app.synergy4.DeviceStatusManager;
import business.BaseBusiness;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.connection.TrustedTerminalManager;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import idm.AccountGroupInfo;
import idm.IdmExtendedGroupInfo;
import idm.IdmPcGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionHelper {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile ConnectionHelper sInstance = null;
    /**
     * Last value from computeRelayEnabled. It starts false, so the first call that computes true
     * triggers setupRelay.
     */
    public boolean mRelayEnabled = false;

    public static ConnectionHelper getInstance() {
        if (null == sInstance) {
            synchronized (ConnectionHelper.class) {
                if (null == sInstance) {
                    sInstance = new ConnectionHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * True as soon as any terminal in any group has bit 0x02 set in its flags. Otherwise the
     * result depends on Lyra being both connected and active.
     */
    public boolean hasActiveConnection() {
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        List<TerminalRegistry> terminalGroups = manager.getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            CopyOnWriteArrayList<RemoteDevice> devices = terminalGroup.getTerminals();
            for (RemoteDevice device : devices) {
                if (device.hasSecondaryFlag()) {
                    return true;
                }
            }
        }
        LyraManager lyraManager = LyraManager.getInstance();
        return lyraManager != null && lyraManager.isConnected() && lyraManager.isActive();
    }

    /**
     * Returns true at the first non-local terminal that reports isPcLike. Each group member is
     * cast to Terminal for that check.
     */
    public boolean hasSwitchableDevice() {
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        if (manager == null) {
            return false;
        }
        List<TerminalRegistry> terminalGroups = manager.getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            CopyOnWriteArrayList<RemoteDevice> devices = terminalGroup.getTerminals();
            for (RemoteDevice device : devices) {
                // The local terminal is matched through RemoteDevice.equals, which compares id and
                // normalized scope.
                if (!device.equals(manager.getLocalTerminal())) {
                    Terminal terminal = ((Terminal) device);
                    if (terminal.isPcLike()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isRelayEnabled() {
        return mRelayEnabled;
    }

    /**
     * setupRelay is called only on a transition, so repeated calls that compute the same state do
     * nothing.
     */
    public void updateRelayStatus() {
        final boolean enable = computeRelayEnabled();
        MirrorLogger.debug3("ConnectionHelper", "updateRelayStatus enable:" + enable);
        if (enable != mRelayEnabled) {
            mRelayEnabled = enable;
            RelayAppLocalHelper.getInstance().setupRelay(Mirror.getMainService(), mRelayEnabled);
        }
    }

    /**
     * True when Lyra is connected and the status reporter lists at least one device, or when any
     * group holds a terminal other than the local one. A single group that contains only the local
     * terminal gives false.
     */
    public final boolean computeRelayEnabled() {
        LyraManager lyraManager = LyraManager.getInstance();
        BaseBusiness business = Mirror.getApp().getStatusReporter();
        if (lyraManager != null && lyraManager.isConnected() && business != null
                && !business.getDevices().isEmpty()) {
            return true;
        }
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        if (manager == null) {
            return false;
        }
        List<TerminalRegistry> terminalGroups = manager.getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            //遍历所有连接过的所有group信息
            CopyOnWriteArrayList<RemoteDevice> devices = terminalGroup.getTerminals();
            for (RemoteDevice device : devices) {
                // 遍历每个group中的所有设备,找到当前连接的其他设备
                if (!device.equals(manager.getLocalTerminal())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Backs isSynergyEnabled. Once Lyra is initialized, its path accepts a connected device or an
     * active channel of the capability manager, which differs from computeRelayEnabled.
     */
    public boolean hasOtherConnectedDevice() {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized() &&
                (lyraManager.isConnected() || Mirror.getApp().getCapabilityManager().getChannel() != null)) {
            return true;
        }
        // Reached when Lyra is not initialized, or is neither connected nor backed by a capability
        // channel. From here the check is the same group walk as computeRelayEnabled.
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        if (manager == null) {
            return false;
        }
        List<TerminalRegistry> terminalGroups = manager.getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            //遍历所有连接过的所有group信息
            CopyOnWriteArrayList<RemoteDevice> devices = terminalGroup.getTerminals();
            for (RemoteDevice device : devices) {
                // 遍历每个group中的所有设备,找到当前连接的其他设备
                if (!device.equals(manager.getLocalTerminal())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void joinGroup(final ConnectionInfo info) {
        // Work is re-posted to the main thread, and the Bluetooth and Wi-Fi success callbacks
        // re-enter this method. Each check therefore reruns after a radio is switched on. On
        // failure nothing further happens.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> joinGroup(info));
            return;
        }
        if (!BluetoothController.isBluetoothEnabled()) {
            BluetoothController.openBluetooth(new BluetoothController.OpenCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    ConnectionHelper.this.joinGroup(info);
                }
            });
            return;
        }
        // 检测wifi
        if (!Mirror.getApp().getWifiManager().isWifiEnabled()) {
            // Wi-Fi is not forced on for an extended group of type 3, a terminal-type extended
            // group, or an account group. These go straight on to join with Wi-Fi off.
            boolean isPcGroupAutoTrust = false;
            boolean isPcGroupBasicConn = false;
            if (info instanceof IdmExtendedGroupInfo) {
                IdmExtendedGroupInfo idmExtendedGroupInfo = (IdmExtendedGroupInfo) info;
                isPcGroupAutoTrust = idmExtendedGroupInfo.getType() == 3;
                isPcGroupBasicConn = idmExtendedGroupInfo.isTerminalType();
            }
            boolean isAccount = info instanceof AccountGroupInfo;
            MirrorLogger.debug3("ConnectionHelper", "isPcGroupAutoTrust=" + isPcGroupAutoTrust
                    + ",isAccount=" + isAccount + ",isPcGroupBasicConn=" + isPcGroupBasicConn);
            if (!isPcGroupAutoTrust && !isAccount && !isPcGroupBasicConn) {
                WifiOpenController.getInstance().openWifi(new WifiOpenController.OpenCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                        ConnectionHelper.this.joinGroup(info);
                    }
                });
                return;
            }
        }
        // A negative result from the manager counts as failure and shows a toast. On success, only
        // a PC group of type 1 gets the connecting dialog.
        int result = ConnectionManagerImpl.getInstance().joinGroup(info);
        if (result < 0) {
            MirrorLogger.warn3("ConnectionHelper", "joinGroup error " + result);
            ToastUtils.showToastResId(R.string.join_group_failed);
        } else {
            if (info instanceof IdmPcGroupInfo && ((IdmPcGroupInfo) info).getType() == 1) {
                AuthorizeDialogManager.getInstance().showConnectingDialog(
                        Mirror.getMainService(), info);
            }
        }
    }

    public void connectDevice(TerminalGroup group, Terminal device, boolean rememberChoice) {
        // When the choice is remembered, the device's id and model are stored as trusted before
        // the join is accepted.
        if (rememberChoice) {
            TrustedTerminalManager.getInstance().addTerminal(device.getId(), device.getModel());
        }
        ConnectionManagerImpl.getInstance().acceptJoin(group, device);
    }

    /**
     * Walks the groups in the manager's order and exits at most one group. That is the first PC
     * group, or the first account group that holds a remote PC-like terminal, whichever comes
     * first.
     */
    public void onExitPCGroup() {
        MirrorLogger.debug3("ConnectionHelper", "onExitPCGroup");
        List<TerminalRegistry> terminalGroups = ConnectionManagerImpl.getInstance().getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            if (terminalGroup.getConnection() instanceof IdmPcGroupInfo) {
                ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(terminalGroup);
                break;
            }
            if (terminalGroup.getConnection() instanceof AccountGroupInfo) {
                for (RemoteDevice device : terminalGroup.getTerminals()) {
                    if (!Objects.equals(device, ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                        Terminal terminal = (Terminal) device;
                        if (terminal.isPcLike()) {
                            ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(terminalGroup);
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Unlike onExitPCGroup, this handles every matching group. Each remote terminal is sent its
     * connection state first, and the exit is posted 200 ms later on the main handler so the
     * messages go out before the group is torn down.
     */
    public void onExitPCGroupAndSendMsg() {
        MirrorLogger.debug3("ConnectionHelper", "onExitPCGroupAndSendMsg");
        List<TerminalRegistry> terminalGroups = ConnectionManagerImpl.getInstance().getGroups();
        for (TerminalRegistry terminalGroup : terminalGroups) {
            if (terminalGroup.getConnection() instanceof IdmPcGroupInfo) {
                for (RemoteDevice device : terminalGroup.getTerminals()) {
                    if (!device.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                        DeviceStatusManager.sendConnectionState((Terminal) device);
                    }
                }
                Mirror.getApp().getMainHandler().postDelayed(() -> ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(terminalGroup), 200);
                continue;
            }
            if (terminalGroup.getConnection() instanceof AccountGroupInfo) {
                // In an account group only PC-like remote terminals get the state message, and the
                // group is exited only if at least one was found.
                boolean hasPcDevice = false;
                for (RemoteDevice device : terminalGroup.getTerminals()) {
                    if (!device.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                        if (((Terminal) device).isPcLike()) {
                            hasPcDevice = true;
                            DeviceStatusManager.sendConnectionState((Terminal) device);
                        }
                    }
                }
                if (hasPcDevice) {
                    Mirror.getApp().getMainHandler().postDelayed(() -> ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(terminalGroup), 200);
                }
            }
        }
    }


    public void disconnectDevice(ConnectionInfo connection) {
        ConnectionManagerImpl.getInstance().disconnectGroupById(connection);
    }

    public void onLocalPcHandOffChanged(boolean enable) {
        MirrorLogger.debug3("ConnectionHelper", "onLocalPCHandOffEnabledChanged " + enable);
        ConnectionManagerImpl.getInstance().getLocalTerminal().setPcHandOffEnabled(enable);
    }

    /**
     * The local pad hand-off setting is updated before anything else.
     */
    public void onLocalPadHandOffChanged(boolean enable) {
        MirrorLogger.debug3("ConnectionHelper", "onLocalPadHandOffEnabledChanged " + enable);
        ConnectionManagerImpl.getInstance().getLocalTerminal().updatePadHandOff(enable);
        if (!enable) {
            // When hand-off is turned off, account groups whose device is an Android pad or phone
            // are exited. The loop runs over a snapshot, so it is unaffected if exiting changes
            // the manager's group list.
            for (TerminalRegistry terminalGroup : new ArrayList<>(
                    ConnectionManagerImpl.getInstance().getGroups())) {
                if (terminalGroup.getConnection() instanceof AccountGroupInfo) {
                    Terminal terminal = ((AccountGroupInfo) terminalGroup.getConnection()).getDevice();
                    if (terminal != null && (terminal.isAndroidPad() || terminal.isAndroidPhone())) {
                        ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(terminalGroup);
                    }
                }
            }
        }
        // The two checks are independent, so a terminal can both update the hand-off setting and
        // start or stop hand-off on the IDM connection.
        Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
        if (localTerminal.isMobileOrPad()) {
            ConnectionManagerImpl.getInstance().getIdmConnection().setHandOffEnabled(enable);
        }
        if (localTerminal.isNotPadCar() && !localTerminal.isAndroidPhone()) {
            if (enable) {
                ConnectionManagerImpl.getInstance().getIdmConnection().startHandOff();
            } else {
                ConnectionManagerImpl.getInstance().getIdmConnection().stopHandOff();
            }
        }
    }


    public void connectTo(TerminalGroup group, Terminal terminal) {
        ConnectionManagerImpl.getInstance().rejectJoin(group, terminal);
    }

}
