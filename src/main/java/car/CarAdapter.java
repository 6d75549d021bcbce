/*
 * Brings car-mode services up and down on the local device as a car terminal connects or
 * disconnects, and offers static helpers for connection checks and for sending messages to the
 * car. onCarEmployed starts the session, audio, blur, VoIP and car-controller services on a phone
 * and sets the shared employed flag. It then calls onCarRemoteDisconnected, which refreshes
 * Lyra-side device status. onCarFreeWhenLocalPhone undoes that work. The employed flag and lock
 * are shared with a background job so that the app listener is added only while the car is still
 * employed, and the phone teardown body runs once for each change of employed from true to false.
 * Messages go through Lyra when a Lyra device is connected, and through the message manager
 * otherwise.
 */
package car;

import raldatro.RelayAppLocalHelperForCar;

import app.lyra.ConnectHelper;
import app.lyra.SessionMessageHandler;

import app.subscreen.IconKeeper;

import settings.SubScreenCloser;

import android.app.UriGrantsManager;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.AppPackageListener;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;

import java.util.Map;

import app.audio.AudioInfoManager;
import app.audio.MirrorMediaSessionManager;
import app.audio.channel.AudioChannelCompat;
import app.audio.focus.AudioFocusProxy;

import app.audio2.AudioSyncManager;
import app.audio2.HintHelper;
import app.audio2.SubPkgHelper;

import app.blur.BitmapBlurUtils;

import app.mirror.util.DeviceUtils2;
import control.input.InputController;

import app.pkg.PackageUtil;

import w2.RecordManager;

import app.synergy4.CameraWarningDialog;
import app.synergy4.DeviceCtrlHandler;
import app.synergy4.DeviceStatusManager;

import app.lyra3.LyraManager;

import app.message3.LyraUtils;

import business.BaseBusiness;

import car.cast.DeviceInfoCache;

import car.mode.CarModeManager;

import lyra.message.OutgoingMessage;

import drariro.setting.SettingHelper;

import mirror.display.DisplayManagerImpl;

import voip.VoipEventManager;

/**
 * Has only static members, so all car state here is shared across the process.
 */
public abstract class CarAdapter {
    public static final String TAG = "CarAdapter";
    /**
     * Set to true only in the phone branch of onCarEmployed and back to false in
     * onCarFreeWhenLocalPhone; volatile so readers outside the lock see the latest value, while
     * the check-and-set for teardown runs under lock.
     */
    public static volatile boolean employed = false;
    /**
     * Guards the employed check together with adding the third-app listener, so a teardown that
     * races the background job in onCarEmployed cannot leave the listener registered after the car
     * is freed.
     */
    public static final Object lock = new Object();

    /**
     * A connected but untrusted Lyra device counts as not connected.
     */
    public static boolean isLyraConnected() {
        RemoteDevice lyra = LyraManager.getInstance().getConnectedDevice();
        return lyra != null && lyra.isTrusted();
    }

    public static boolean isCarConnected() {
        // Pads always report false, even when a Lyra device or a relay terminal is present.
        if(DeviceUtils2.isPad()){
            return false;
        }

        // The null check on the connection manager keeps this from throwing before that manager
        // exists.
        return isLyraConnected()
                || ConnectionManagerImpl.getInstance() != null &&
                ConnectionManagerImpl.getInstance().findRelayTerminal() != null;
    }

    public static boolean isCarEmployed() {
        return employed;
    }

    public static void updateSwitchState() {
        // On a pad, the value sent as the hide state is true when the desktop switch is off,
        // tagged "switch_close"; when the switch is on it is false with an empty reason. Phones do
        // nothing here.
        if (DeviceUtils2.isPad()) {
            boolean show = !SettingHelper.getInstance().isDesktopSwitchOn();
            SubScreenCloser.getInstance().sendCarIconHideState(show, show ? "switch_close" : "");
        }
    }

    /**
     * A null terminal on either side, or a remote end that is not a car, returns with no side
     * effects. A local phone gets the full session bring-up, a local pad only records the connect
     * type, and both then sync device state.
     */
    public static void onCarEmployed(Terminal localTerminal, Terminal carConnected) {
        if (carConnected == null) {
            return;
        }
        if (localTerminal == null) {
            return;
        }

        if (carConnected.isCar()) {
            Mirror.getMainService().prepareCarSession();
            if (localTerminal.isPhone()) {
                HintHelper.enable();

                // Set before the background job is scheduled, so the job's check under lock sees
                // true unless teardown has run in between.
                employed= true;

                LyraManager.broadcastToDevices();

                Mirror.getMainService().startCarSession();

                // synergy part
                Mirror.getApp().getMirrorManagerInterface().beginSynergy(Mirror.getApp());
                BitmapBlurUtils.getInstance().startBlur();

                AudioFocusProxy.getInstance().startListen();

                // Runs off the calling thread. The app list is sent first, then the listener is
                // added only if the car is still employed; otherwise it would stay registered
                // after onCarFreeWhenLocalPhone had already removed it.
                Mirror.runNamedTask("MS-onCarEmployed-sendSubscreenApps", ()-> {
                    RelayAppLocalHelperForCar.getInstance().sendSubScreenApps();
                    synchronized (lock) {
                        if (!employed) {
                            MirrorLogger.debug3(TAG, "onCarEmployedOnLyra: car disconnected, don't add listener");
                            return;
                        }
                        ThirdAppManager.getInstance().addListener(RelayAppLocalHelperForCar.getInstance());
                    }

                });

                AudioInfoManager.getInstance().register();
                Mirror.getMainService().getCarController().registerCarListeners();
                Mirror.getMainService().getCarController().startCarServices();
                String carDeviceId = carConnected.getId();

                // The same "lyra" and "idm" channel tags are used by the disconnect broadcasts in
                // onCarFreeWhenLocalPhone.
                String channel = carConnected.isLyra() ? "lyra" : "idm";
                DeviceStatusManager.broadcastMisConnected(Mirror.getApp(), carDeviceId, channel);

                VoipEventManager.getInstance().start();
                CameraWarningDialog.getInstance().resetDialogShown();

                CarModeManager.getInstance().setConnected(true);
                // Set to 1 here and reset to 0 in onCarFreeWhenLocalPhone.
                DeviceUtils2.setPhoneCarP2pOnly(Mirror.getApp(), 1);

                PackageUtil.onCarConnected();
            } else if (localTerminal.isPad()) {
                ConnectHelper.getInstance().setConnectType(carConnected);
            }

            DeviceCtrlHandler.getInstance().syncDeviceState();

            // Reached for every car connect on any local terminal type; it returns at once unless
            // the car is a Lyra terminal.
            onCarRemoteDisconnected(carConnected);
        }

    }

    /**
     * Acts only for Lyra cars. When the car's id is missing from the cached device map, the status
     * update is skipped but package listening, the audio strategy and the switch state are still
     * handled.
     */
    public static void onCarRemoteDisconnected(Terminal carConnected) {

        if (carConnected == null || !carConnected.isLyra()) {
            return;
        }

        AppPackageListener.getInstance().startListening();
        AudioSyncManager.getInstance().sendStrategyType();
        String carDeviceId = carConnected.getId();
        Map<String, TrustedDeviceInfo> deviceInfos = DeviceInfoCache.getInstance().getDeviceInfoMap();
        TrustedDeviceInfo deviceInfo = deviceInfos.get(carDeviceId);
        if (deviceInfo != null) {
            LyraUtils.updateDeviceStatus(deviceInfo, true, LyraUtils.isRemoteNeedOnline(carDeviceId), true);
        }
        updateSwitchState();

    }

    public static void onCarFreeWhenLocalPhone(Terminal localTerminal, Terminal carDisconnected) {

        if (carDisconnected == null) {
            return;
        }

        if (!carDisconnected.isCar()) {
            return;
        }

        // Runs before the phone check, so the car's background display mode is removed whatever
        // the local terminal type is.
        DisplayManagerImpl.getInstance().removeBackgroundMode(carDisconnected.getId());

        // Only a local phone runs the teardown; other local terminals stop after the display step.
        if (localTerminal.isPhone()) {
            // Checking and clearing under lock makes repeat calls no-ops and pairs with the
            // listener check in the onCarEmployed background job.
            synchronized (lock) {
                if (!employed) {
                    MirrorLogger.warn3(TAG, "onCarFreeWhenLocalPhone() already executed");
                    return;
                }
                employed = false;
            }

            InputController.getInstance().reset();

            HintHelper.disable();

            CarConnectManager.getInstance().onDisconnected();

            // The car session is kept while a PC terminal is still connected.
            if (ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.IS_PC_TERMINAL) == null) {
                Mirror.getMainService().stopCarSession();
            }

            MirrorMediaSessionManager.getInstance().pauseTopSession();

            ThirdAppManager.getInstance().removeListener(RelayAppLocalHelperForCar.getInstance());
            InputController.getInstance().release();
            DeviceUtils2.setPhoneCarP2pOnly(Mirror.getApp(), 0);
            AudioInfoManager.getInstance().unregister();
            BitmapBlurUtils.getInstance().stopBlur();
            AudioFocusProxy.getInstance().stopListen();
            AudioChannelCompat.getInstance().stop(carDisconnected);

            RecordManager.releaseAllRecorders();
            AudioChannelCompat.getInstance().reset();
            SubPkgHelper.getInstance().clear();
            AudioSyncManager.getInstance().handleStrategyCommand(0);
            AudioSyncManager.getInstance().handleStrategyCommand(1);
            Mirror.getMainService().getCarController().unregisterCarListeners();
            Mirror.getMainService().getCarController().stopCarServices();

            VoipEventManager.getInstance().release();

            // Ids are compared with TextUtils.equals, which treats two nulls as equal.
            String selfDeviceId = ConnectionManagerImpl.getInstance().getLocalTerminal().getDeviceId();
            String carDeviceId = carDisconnected.getId();
            // An idm disconnect is broadcast only when the car id differs from the local device id. A
            // Lyra disconnect is broadcast only when the id matches the currently connected Lyra
            // device.
            if (!carDisconnected.isLyra() && !TextUtils.equals(selfDeviceId, carDeviceId)) {
                DeviceStatusManager.broadcastMisDisconnected(Mirror.getApp(), carDeviceId, "idm");

            } else if (carDisconnected.isLyra()) {
                RemoteDevice lyraDevice = LyraManager.getInstance().getConnectedDevice();
                if (lyraDevice != null) {
                    String remoteDeviceId = lyraDevice.getId();
                    if (TextUtils.equals(carDeviceId, remoteDeviceId)) {
                        DeviceStatusManager.broadcastMisDisconnected(Mirror.getApp(), carDeviceId, "lyra");
                    }
                }
            }

            // Package listening stops only when no Lyra device, PC account terminal or PC terminal
            // remains, so it keeps running while any of those is connected.
            if (LyraManager.getInstance().getConnectedDevice() == null && ConnectionManagerImpl.getInstance().findPcAccountTerminal() == null && ConnectionManagerImpl.getInstance().findPcTerminal() == null) {
                AppPackageListener.getInstance().stopListening();
            }

            CarModeManager.getInstance().setConnected(false);
            PackageUtil.onCarDisconnected();
            // Makes the next island open after a reconnect count as the first one.
            CarIslandManager.getInstance().resetFirstOpen();
        }
    }

    /**
     * Releases the top-app listener, handoff, granted URI permissions and car IO only when the
     * Lyra manager is absent, inactive or in standby; while Lyra is active and not in standby
     * nothing is released.
     */
    public static void releaseCarResources() {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager == null || !lyraManager.isActive() || lyraManager.isStandby()) {
            RelayAppLocalHelper.getInstance().stopTopAppListener();
            RelayAppRemoteHelper.getInstance().setHandOff(false);
            try {
                // Any exception from clearing grants is logged and swallowed, so car IO release
                // below still runs.
                Mirror.getApp().getSystemService(UriGrantsManager.class).clearGrantedUriPermissions(Mirror.getApp().getPackageName());
            } catch (Exception e) {
                MirrorLogger.debug2(TAG,"clearGrantedUriPermissions", e);
            }
            MainService mainService = Mirror.getMainService();
            // Car IO release is skipped when getMainService returns null.
            if (mainService != null) {
                mainService.getCarController().releaseIo();
            }
        }
    }

    public static void sendMessage(Message message,
                                   MessageManager.SendCallback sendCallback,
                                   PacketTransferProgressCallback progressCallback) {
        // Addresses the currently connected Lyra device; when there is none, sendMessageTo falls
        // back to any trusted terminal.
        sendMessageTo(message, sendCallback, progressCallback, LyraManager.getInstance().getConnectedDevice());
    }

    /**
     * Send msg with progress callback
     */
    public static void sendMessageTo(Message message,
                                     MessageManager.SendCallback sendCallback,
                                     PacketTransferProgressCallback progressCallback, RemoteDevice device) {
        // With a device, an OutgoingMessage addressed by device id is built, and the send callback
        // is wrapped by SessionMessageHandler only when one is given. Without a device, the
        // progress callback is not used.
        if (device != null) {
            OutgoingMessage.Builder builder = new OutgoingMessage.Builder()
                    .deviceId(device.getId())
                    .message(message)
                    .progressCallback(progressCallback);
            if (sendCallback != null) {
                builder.sendTask(SessionMessageHandler.getInstance().wrapCallback(sendCallback));
            }
            builder.build().submit();
        } else {
            MessageManagerImpl.get().send(message, ConnectionManagerImpl.getInstance().findTrustedTerminal(ConnectionManagerImpl.ANY_TERMINAL), sendCallback);
        }
    }

    public static void updateDesktopIconState() {
        MirrorLogger.debug3(TAG, "updateDesktopIconState");
        LyraManager lyraManager = LyraManager.getInstance();
        // Service info is refreshed only while Lyra is active, but the relay icon refresh and the
        // disable notice below always run.
        if (lyraManager != null && lyraManager.isActive()) {
            BaseBusiness business = Mirror.getApp().getStatusReporter();
            if (business != null) {
                business.updateServiceInfo();
            }
        }
        RelayAppRemoteHelper.getInstance().refreshAppIcon(null);
        IconKeeper.notifyDisableRelayIcon();
    }
}
