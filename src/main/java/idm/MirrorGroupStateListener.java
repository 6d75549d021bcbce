/*
 * Reacts to group events from the connection layer and turns them into dialogs, local broadcasts,
 * notifications and start or stop calls on helper singletons. Member updates drive the flow: event
 * 1 sets up services for a newly joined member, 3 re-announces it, and 2 tears down. The work
 * branches on whether the member is PC-like or an Android pad, car or phone. The clipboard
 * listener and PC-mode receiver are shared across members: they are created on the first join and
 * released only when no other relevant terminal remains.
 */
package idm;

import softap.SynergyNetworkHelper;

import app.recent.RecentFilesHelper;

import app.remote.ResourceManagerImpl;

import android.app.UriGrantsManager;
import android.content.ClipboardManager;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.SlaveWifiUtils;

import app.mirror.util.DeviceCenterUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MirrorUtils;
import app.mirror.util.NotificationUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.synergy4.DeviceInfoHelper;
import app.synergy4.DeviceStatusManager;

import app.mirror.notice.AuthorizeDialogManager;

import app.report.MiReportUtils;

import app.support.MiCloudConfig;

import app.lyra3.LyraManager;

import car.CarAdapter;

import com.xiaomi.mirror.AppPackageListener;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.WallpaperHelper;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.LowBatteryManager;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.PowerSaveNotifier;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import java.util.Objects;

import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

public class MirrorGroupStateListener implements GroupListener
{
    /**
     * Shared by the PC and pad/car/phone paths; non-null means it is registered with the clipboard
     * manager, and it must be unregistered before being reset to null.
     */
    private ClipboardListener clipListener = null;
    /**
     * One receiver for PC-mode broadcasts, registered when a PC joins and unregistered when a PC
     * leaves; its null checks make repeat calls harmless.
     */
    private final PcModeManager pcModeManager = new PcModeManager();

    @Override
    public void onTerminalJoined(TerminalGroup group, Terminal terminal)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onGroupJoinTobeConfirmed");

        // The early return keeps the normal authorize dialog from also showing while invisible
        // mode is on.
        if (DeviceUtils2.isInvisibleModeOn(Mirror.getInstance()))
        {
            //隐身模式开启时，使用单独的弹窗
            AuthorizeDialogManager.getInstance().showInvisibleModeDialog(Mirror.getContext(), group, terminal);
            return;
        }
        AuthorizeDialogManager.getInstance().showAuthorizeDialog(Mirror.getContext(), group, terminal);

    }

    @Override
    public void onGroupJoined(TerminalGroup group)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onGroupJoined " + group);
        Intent intent = new Intent("com.xiaomi.mirror.action.GROUP_INFO_UPDATE");
        LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
    }

    @Override
    public void onLocalChanged(MirrorCallbackExt connection, Terminal terminal)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onGroupJoinFailed");

        // Only IdmPcGroupInfo connections of type 1 or 2 get a failure dialog; any other
        // connection is only reported.
        if(connection instanceof IdmPcGroupInfo )
        {
            IdmPcGroupInfo idmPcGroupInfo = (IdmPcGroupInfo) connection;
            if(idmPcGroupInfo.getType() == 1
                    ||idmPcGroupInfo.getType() == 2)
            {
                AuthorizeDialogManager.getInstance().showConnectFailDialog(idmPcGroupInfo, Mirror.getContext());
            }
        }

        // connection is dereferenced here for every call, so callers must pass a non-null one.
        MiReportUtils.reportConnect(terminal, connection.getTimestamp(), false);
    }

    @Override
    public void onGroupMemberUpdated(int eventType, TerminalGroup group, Terminal terminal)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onGroupMemberUpdated " + eventType + ", terminal=" + terminal);
        Intent intent = new Intent("com.xiaomi.mirror.action.GROUP_INFO_UPDATE");
        LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
        // Event 1 sets up the new member, 3 re-announces it, and 2 tears it down; each sends
        // device state 0, 1 or 2 to match. Other event types only send the group update broadcast.
        if (eventType == 1)
        {
            MiCloudConfig.init(Mirror.getApp().getApplicationContext());
            // PC-like is checked first, so a terminal that also counts as a pad or phone takes the
            // PC path only.
            if (terminal.isPcLike())
                onPcEmployed(group, ConnectionManagerImpl.getInstance().getLocalTerminal(), terminal);
            else if (terminal.isAndroidPad() || terminal.isPadCar() || terminal.isAndroidPhone())
                onPadOrCarOrPhoneEmployed(group, ConnectionManagerImpl.getInstance().getLocalTerminal(), terminal);

            MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), terminal.getFlags(), true);

            //更新设备状态
            MirrorUtils.sendMirrorDeviceBroadcast(Mirror.getContext(), terminal, 0);
            sendStateEvent();

            MiReportUtils.reportConnect(terminal, group.getConnection().getTimestamp(), true);
        }
        else if (eventType == 3)
        {
            // Only PC-like terminals get a fresh handshake on event 3; status and device
            // broadcasts go out for every type.
            if (terminal.isPcLike())
            {
                //发送握手消息
                MessageManagerImpl.get().sendHandshake(terminal);
            }
            MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), terminal.getFlags(), true);

            //更新设备状态
            MirrorUtils.sendMirrorDeviceBroadcast(Mirror.getContext(), terminal, 1);
            sendStateEvent();
        }
        else if (eventType == 2)
        {
            // Every virtual display is released before the per-type cleanup, whatever kind of
            // terminal left.
            DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
            if (terminal.isPcLike())
                onPcFree(group, ConnectionManagerImpl.getInstance().getLocalTerminal(), terminal);
            else if (terminal.isAndroidPad() || terminal.isPadCar() || terminal.isAndroidPhone())
                onPadOrCarOrPhoneFree(group, ConnectionManagerImpl.getInstance().getLocalTerminal(), terminal);

            MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), terminal.getFlags(), false);

            //更新设备状态
            MirrorUtils.sendMirrorDeviceBroadcast(Mirror.getContext(), terminal, 2);
            sendStateEvent();
        }
    }

    @Override
    public void onGroupExited(TerminalGroup group)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onGroupExited " + group);

        MirrorCallbackExt connection = group.getConnection();
        // The failure dialog is refreshed only for a type 4 IdmPcGroupInfo while the authorize
        // dialog is still on screen, so it updates the open dialog instead of popping a new one.
        if(connection instanceof IdmPcGroupInfo
        &&((IdmPcGroupInfo) connection).getType() == 4
                &&AuthorizeDialogManager.getInstance().isAuthorizeShowing()
        )
        {
            // 当授权弹窗显示时，需要更新内容
            AuthorizeDialogManager.getInstance().showConnectFailDialog((IdmPcGroupInfo)connection, Mirror.getContext());
        }
        Intent intent = new Intent("com.xiaomi.mirror.action.GROUP_INFO_UPDATE");
        LocalBroadcastManager.getInstance(Mirror.getApp()).sendBroadcast(intent);
    }

    private void onPcEmployed(TerminalGroup group, Terminal local, Terminal target)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onPCEmployed");

        // The connection is cast without a check, so a PC joining through a connection that is not
        // an IdmInfoBase throws ClassCastException here.
        IdmInfoBase idmInfoBase = (IdmInfoBase) group.getConnection();
        int connectCode = idmInfoBase.getCode();
        NotificationUtils.showConnectedNotification(Mirror.getContext(), target, connectCode);

        //连接pc后立刻告知pc我自己的信息
        DeviceInfoHelper.getInstance().sendDeviceInfo(Mirror.getContext(), target);

        // The null check keeps a second joining device from registering a duplicate clipboard
        // listener.
        if (clipListener == null)
        {
            clipListener = new ClipboardListener();
            Mirror.getApp().getClipboardManager().addPrimaryClipChangedListener(clipListener);
        }

        AppPackageListener.getInstance().startListening();
        Mirror.getMainService().startSession();

        RelayAppLocalHelper.getInstance().startTopAppListener();

        RecentFilesHelper.getInstance().bindService(Mirror.getContext());

        WallpaperHelper.registerWallpaperChannel();

        pcModeManager.register(Mirror.getApp());
        // A display is opened only for targets with display enabled; once it exists, the callback
        // tells the PC about it.
        if (target.isDisplayEnabled())
        {
            DisplayManagerImpl.getInstance().openDisplay(DisplayHelper.buildMirrorConfig(target.getId(), false).build(), target.getId(), null, display -> MessageManagerImpl.get().notifyDisplayCreated(target, (MirrorDisplay) display));
            WallpaperHelper.sendWallpaperName(target);
        }

        DeviceCenterUtils.notifyDeviceChangedIdm(target);
    }

    private void onPcFree(TerminalGroup group, Terminal local, Terminal target)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onPCFree");

        SinkPCController.getInstance().finishActivity();
        // Looks for a remaining terminal that is not a PC; the shared listeners and session are
        // torn down only when none is left.
        RemoteDevice temp = ConnectionManagerImpl.getInstance().findOtherTerminal(ConnectionManagerImpl.IS_PC_TERMINAL.negate());
        if(temp == null)
        {

            if (clipListener != null)
            {
                Mirror.getApp().getClipboardManager().removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }

            LyraManager lyraManager= LyraManager.getInstance();
            // While Lyra is active and not released, the top-app listener keeps
            // running.
            if(lyraManager == null || !lyraManager.isActive() || !lyraManager.isInitialized())
            {
                RelayAppLocalHelper.getInstance().stopTopAppListener();
                try{
                    // getSystemService can return null, and the resulting NullPointerException is
                    // logged so the rest of the teardown still runs.
                    Mirror.getApp().getSystemService(UriGrantsManager.class).clearGrantedUriPermissions(Mirror.getApp().getPackageName());
                }catch(NullPointerException e){
                    MirrorLogger.debug3("MirrorGroupStateListener", e.getMessage());
                }
            }
            AppPackageListener.getInstance().stopListening();
            Mirror.getMainService().stopSession();


            SlaveWifiUtils.getInstance().onSlaveWifiEnabled();

            RecentFilesHelper.getInstance().release(Mirror.getContext());
        }
        else
        {
            // Another terminal is still connected, so only the recent-files listener is reset and
            // its binding is kept.
            RecentFilesHelper.getInstance().resetListener();
        }
        // The notification and the PC-mode receiver go away on every PC disconnect, whether or not
        // other terminals remain.
        NotificationUtils.cancelConnectedNotification();
        pcModeManager.unregister(Mirror.getApp());

        DeviceCenterUtils.deleteControlDevice(target.getControlDeviceId());
    }

    private void onPadOrCarOrPhoneEmployed(TerminalGroup group, Terminal local, Terminal target)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onPadOrCarOrPhoneEmployed");

        boolean isCarMode = target.isPadCar();
        // A car on another account stops after the toast with nothing set up; a pad or phone on
        // another account still continues.
        if (!target.isSameAccount())
        {
            ToastUtils.showToastSequence("非同账号设备已连上");
            if(isCarMode)

            {
                MirrorLogger.debug3("MirrorGroupStateListener", "not same account, do nothing");
                return;
            }
        }
        else
        {
            ToastUtils.showToastSequence("同账号设备已连上");
        }

        MirrorDesktopHelper.getInstance().updateDeviceList();

        if (clipListener == null)
        {
            clipListener = new ClipboardListener();
            Mirror.getApp().getClipboardManager().addPrimaryClipChangedListener(clipListener);
        }

        AppPackageListener.getInstance().startListening();
        CarAdapter.onCarEmployed(local, target);
        Mirror.getMainService().prepareSession();


        // On a phone host the session always starts. Soft AP info and the low-battery stop happen
        // only when the target is not a car.
        if (local.isAndroidPhone())
        {
            if(!isCarMode)
            {
                DeviceStatusManager.sendSoftApInfoMessage(target);
                LowBatteryManager.getInstance().onStop();
            }

            Mirror.getMainService().startSession();
            ConnectionManagerImpl.getInstance().getIdmConnection().updateAdvModeScreenOff(false);
        }

        // Screen sync and power-save start only when the local device is a pad and the target is
        // not a car.
        if (local.isAndroidPad() && !isCarMode)
        {
            MessageManagerImpl.get().syncScreenInfo(target);
            PowerSaveNotifier.getInstance().onStart();
        }

        DeviceCenterUtils.notifyDeviceChangedIdm(target);
    }

    private void onPadOrCarOrPhoneFree(TerminalGroup group, Terminal local, Terminal target)
    {
        MirrorLogger.debug3("MirrorGroupStateListener", "onPadOrCarOrPhoneFree");

        boolean isCarMode = target.isPadCar();
        // Mirrors the join path: a car on another account was never set up, so nothing is torn
        // down for it.
        if(!target.isSameAccount())
        {
            if(isCarMode)
            {
                MirrorLogger.debug3("MirrorGroupStateListener", "Free: not same account, do nothing.");
                return;
            }
        }

        // no other device is connected besides the target
        RemoteDevice temp = ConnectionManagerImpl.getInstance().findOtherTerminal((other) -> !Objects.equals(other, target));
        // temp is null when the target was the last connected terminal, which is the only case
        // where the shared listeners are removed.
        if(temp == null)
        {
            if (clipListener != null)
            {
                Mirror.getApp().getClipboardManager().removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }

            LyraManager lyraManager= LyraManager.getInstance();
            if(lyraManager == null || !lyraManager.isActive() || !lyraManager.isInitialized())
            {
                RelayAppLocalHelper.getInstance().stopTopAppListener();
                RelayAppRemoteHelper.getInstance().setHandOff(false);
                try{
                    Mirror.getApp().getSystemService(UriGrantsManager.class).clearGrantedUriPermissions(Mirror.getApp().getPackageName());
                }catch(NullPointerException e){
                    MirrorLogger.debug3("MirrorGroupStateListener", e.getMessage());
                }
            }
            AppPackageListener.getInstance().stopListening();
            // Only a phone host owns the session and the recent-files binding here, so only it
            // releases them.
            if (local.isAndroidPhone())
            {
                Mirror.getMainService().stopSession();

                RecentFilesHelper.getInstance().release(Mirror.getContext());
            }

            SlaveWifiUtils.getInstance().onSlaveWifiEnabled();


        }

        // From here on, cleanup runs even when other terminals remain connected.
        CarAdapter.onCarFreeWhenLocalPhone(local, target);
        SinkViewController.getInstance().dismissSameDevice(target.getId());
        if (local.isAndroidPhone() && !isCarMode)
        {
            LowBatteryManager.getInstance().resetState();
        }
        if (local.isAndroidPad())
        {
            SynergyNetworkHelper.getInstance().setSoftApInfoMessage(null);

            if(!isCarMode)
            {
                PowerSaveNotifier.getInstance().dismissNotification();
            }
        }

        MirrorDesktopHelper.getInstance().updateDeviceList();
        DeviceCenterUtils.deleteControlDevice(target.getControlDeviceId());
        RelayAppRemoteHelper.getInstance().clearIconCache();
    }

    private class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener
    {

        @Override
        public void onPrimaryClipChanged()
        {
            // Clipboard changes are checked only while another device is connected, so a listener
            // left registered does no work.
            if(!ConnectionHelper.getInstance().hasOtherConnectedDevice())
            {
                return ;
            }
            ResourceManagerImpl.getInstance().checkPrimaryClip();
        }
    }

    private void sendStateEvent()
    {
        Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
        // Returns at once unless the local terminal is a pad-car; only that host reports state.
        if (localTerminal.isNotPadCar())
        {
            return;
        }

        RemoteDevice pcDevice = ConnectionManagerImpl.getInstance().findLeaderTerminal();
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = 13;
        // The event carries the leader terminal's id, or an empty string when none is found.
        message.strValue = pcDevice != null ? pcDevice.getId() : "";
        // The variable is reused: the id came from the leader, but the message goes to the PC
        // terminal.
        pcDevice = ConnectionManagerImpl.getInstance().findPcTerminal();
        MessageManagerImpl.get().send(message, pcDevice, null);
    }



}
