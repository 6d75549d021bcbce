/*
 * Keeps a car-side display informed of which phone apps it may show, and builds display configs
 * for app-screen requests. App changes arrive through onChanged and are debounced on the main
 * handler. They then lead to sendSubScreenApps, which filters and sorts the installed apps, turns
 * each into a RelayAppMessage and sends the list over Lyra or through the message manager.
 * sendAppInfo sends one app at a time and uses the lastHideIcon and lastIsHomeApp fields to skip
 * notifications that add nothing.
 */
package raldatro;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.util.Size;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;

import app.lyra3.LyraManager;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;
import car.CarAdapter;
import car.config.CarCloudConfig;
import lyra.message.LyraMessageSender;
import lyra.message.OutgoingMessage;
import mirror.display.DisplayConfig;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;

import java.util.Collection;
import java.util.stream.Collectors;

public class RelayAppLocalHelperForCar implements ThirdAppManager.AppListener {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile RelayAppLocalHelperForCar instance;

    public static RelayAppLocalHelperForCar getInstance() {
        if (instance == null) {
            synchronized (RelayAppLocalHelperForCar.class) {
                if (instance == null) {
                    instance = new RelayAppLocalHelperForCar();
                }
            }
        }
        return instance;
    }

    public RelayAppLocalHelperForCar() {
    }

    // Debounces app changes before the sub-screen app list is sent again.
    @Override
    public void onChanged() {
        MirrorLogger.info3("RelayAppLocalHelperForCar", "onAppInfoChanged");
        // Removing the pending run before posting again means a burst of changes yields one send,
        // two seconds after the last change.
        Mirror.getApp().getMainHandler().removeCallbacks(this.appInfoUpdater);
        Mirror.getApp().getMainHandler().postDelayed(this.appInfoUpdater, 2000L);
    }

    /**
     * Hide state of the app that sendAppInfo last sent.
     */
    public volatile boolean lastHideIcon;

    /**
     * Whether the app that sendAppInfo last sent was the home launcher package.
     */
    public volatile boolean lastIsHomeApp;

    /**
     * Returns null when the app info or its package name is missing. Otherwise it builds a
     * non-relay message of type 0 that offers pin support only for apps not hidden on the car.
     */
    public final RelayAppMessage toRelayMessage(ThirdAppManager.AppInfo appInfo) {
        if (appInfo == null) {
            MirrorLogger.error3("RelayAppLocalHelperForCar", "AppInfo is null");
            return null;
        }
        String packageName = appInfo.getPackageName();
        if (packageName == null) {
            MirrorLogger.error3("RelayAppLocalHelperForCar", "PackageName is null");
            return null;
        }
        RelayAppMessage message = new RelayAppMessage();
        message.type = 0;
        message.isRelay = false;
        message.isHideIcon = this.isHideIconOnCar(packageName);
        message.supportPin = !message.isHideIcon && CarCloudConfig.getInstance()
                .isPinSupported(packageName);
        message.processName = packageName;
        message.appIcon = appInfo.getIconData();
        message.appName = appInfo.getLabelText();
        message.mDstDeviceType = 1;
        return message;
    }

    /**
     * Posted by onChanged and removed again on each new change; the work itself is handed to
     * Mirror.runNamedTask.
     */
    public final Runnable appInfoUpdater = () ->
            Mirror.runNamedTask("RALH-onAppInfoChanged", this::sendSubScreenApps);


    /**
     * Resolves the actual screen size first, then derives ignoreLaunchDot from orientation checks.
     * It passes that flag, along with cloud full-screen support, to the car mirror config builder.
     */
    public DisplayConfig buildScreenRequest(String pkgName, int windowType, ComponentName component, String packageName, boolean isSupportHotSeat, int screenDensity, int screenWidth, int screenHeight, boolean requireMirror, int activityMode, Integer screenId) {
        Size currentScreenSize = DisplayManagerImpl.getInstance().getScreenStateHelper().resolveSize(screenWidth, screenHeight, screenDensity);
        ActivityInfo activityInfo = SystemUtils.getActivityInfo(Mirror.getApp(), component);
        boolean ignoreLaunchDot;
        // A tall size such as 1080 by 1920 takes the portrait check, with the hot-seat flag
        // inverted and the result negated. A square or wide size takes the landscape check as it
        // is.
        if (currentScreenSize.getWidth() < currentScreenSize.getHeight()) {
            ignoreLaunchDot = !DisplayManagerImpl.getInstance().getScreenStateHelper().isPortrait(currentScreenSize.getWidth(), currentScreenSize.getHeight(), screenDensity, packageName, !isSupportHotSeat, activityInfo, screenId);
        } else {
            ignoreLaunchDot = DisplayManagerImpl.getInstance().getScreenStateHelper().isLandscape(currentScreenSize.getWidth(), currentScreenSize.getHeight(), screenDensity, packageName, isSupportHotSeat, activityInfo, screenId);
        }
        boolean fullScreenSupported = CarCloudConfig.getInstance()
                .isFullScreenSupported(packageName);
        return DisplayHelper.buildCarMirrorConfig(screenWidth, screenHeight, screenDensity, packageName, ignoreLaunchDot,
                fullScreenSupported, pkgName, requireMirror, activityMode).build();
    }

    /**
     * Hiding applies only on a smart hub, where an app is hidden when cloud config does not
     * support it on the car sub-screen; on any other device the app is reported as not hidden.
     */
    public final boolean isHideIconOnCar(String pkgName) {
        if (!DeviceUtils2.isSmartHub()) {
            MirrorLogger.warn3("RelayAppLocalHelperForCar", "isHideIconOnCar isSmartHub: false");
            return false;
        } else {
            return !CarCloudConfig.getInstance().isSupportCarSubScreen(pkgName);
        }
    }


    public void sendAppInfo(String pkgName, boolean hasActive, boolean unregisterRelay) {
        // Does nothing unless a relay terminal exists, the device is not a pad and the caller
        // reports the app as active.
        if (ConnectionManagerImpl.getInstance().findRelayTerminal() != null && DeviceUtils2.isNotPad() && hasActive) {
            boolean currentHideIcon = this.isHideIconOnCar(pkgName);
            boolean currentIsHomeApp = "com.miui.home".equals(pkgName);
            // Skips only when this app and the last sent one are both hidden, this app is not a
            // navigation channel, and neither one is the home package. For example, of two hidden
            // ordinary apps in a row, only the first is sent.
            if (currentHideIcon && this.lastHideIcon && !CarCloudConfig.getInstance()
                    .getNavigationChannelList().contains(pkgName) && !currentIsHomeApp
                    && !this.lastIsHomeApp) {
                MirrorLogger.debug3("RelayAppLocalHelperForCar", "both hide on car, no need notify devices. check " + pkgName);
            } else {
                // The last-state fields change only here, so skipped calls leave them as they
                // were.
                this.lastHideIcon = currentHideIcon;
                this.lastIsHomeApp = currentIsHomeApp;
                ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(pkgName);
                if (appInfo != null) {
                    RelayAppMessage message = this.toRelayMessage(appInfo);
                    message.unregisterRelay = unregisterRelay;
                    CarAdapter.sendMessage(message, null, null);
                }
            }
        }
    }

    public void sendSubScreenApps() {
        MirrorLogger.debug3("RelayAppLocalHelperForCar", "sendSubScreenApps");
        // A Lyra-connected device is preferred over the relay terminal; with neither, there is
        // nobody to send to.
        Terminal connectedTerminal = ConnectionManagerImpl.getInstance().findRelayTerminal();
        Terminal terminal = (LyraManager.getInstance().getConnectedDevice() != null) ? LyraManager.getInstance().getConnectedDevice() : connectedTerminal;
        if (terminal == null) {
            MirrorLogger.info3("RelayAppLocalHelperForCar", "terminal is null");
            return;
        }

        MirrorLogger.debug3("RelayAppLocalHelperForCar", "start get app infos");
        Collection<ThirdAppManager.AppInfo> appInfos = ThirdAppManager.getInstance().getAppInfos();
        if (appInfos == null) {
            MirrorLogger.info3("RelayAppLocalHelperForCar", "appInfos is null");
            return;
        }

        // System apps come first and are ordered by name, the rest by first install time.
        final ScreenConfigurationChangedMessage updateMessage = ScreenConfigurationChangedMessage
                .generateUpdateSubscreenAppsMsg(appInfos.stream().filter(appInfo -> {
                            // Work profile apps are never listed, and neither is any app the cloud
                            // config does not support on the car sub-screen.
                            if (appInfo.isWorkProfile()) {
                                return false;
                            }
                            return CarCloudConfig.getInstance()
                                    .isSupportCarSubScreen(appInfo.getPackageName());
                        }).sorted((appInfo1, appInfo2) -> {
                            if (appInfo1.isSystemApp() && !appInfo2.isSystemApp()) {
                                return -1;
                            }
                            if (appInfo2.isSystemApp() && !appInfo1.isSystemApp()) {
                                return 1;
                            }
                            // Two system apps compare by pinyin, ignoring case. Two other apps
                            // compare by first install time, where Long.signum turns the long
                            // difference into -1, 0 or 1; install times 100 and 50 give 1, so the
                            // older app sorts first.
                            if (appInfo1.isSystemApp() && appInfo2.isSystemApp()) {
                                return appInfo1.getPinyinInfo().pinyin.toString()
                                        .compareToIgnoreCase(appInfo2.getPinyinInfo().pinyin.toString());
                            } else {
                                return Long.signum(appInfo1.getFirstInstallTime() - appInfo2.getFirstInstallTime());
                            }
                        }).map(this::toRelayMessage)
                        .collect(Collectors.toList()));
        MirrorLogger.debug3("RelayAppLocalHelperForCar", "send UPDATE_SUBSCREEN_APPS message");
        // Over Lyra, the list goes to the connected device with flags 2 and its tag. Otherwise it
        // goes through the message manager to the share terminal, with a callback that retries.
        if (CarAdapter.isLyraConnected()) {
            LyraMessageSender.getInstance().send(new OutgoingMessage.Builder().deviceId(LyraManager.getInstance().getConnectedDevice().getDeviceId())
                    .message(updateMessage).flags(2).tag("UPDATE_SUBSCREEN_APPS").build());
        } else {
            // Retries a failed send up to three times, one second apart.
            MessageManager.SendCallback sendCallback = new MessageManager.SendCallback() {
                // Shared by every resend because the same callback instance is passed each time,
                // so the count covers the whole chain: one first attempt plus at most three
                // retries.
                public int retryCount = 0;

                @Override
                public void onException(RemoteDevice device, Throwable throwable) {
                    MirrorLogger.error3("RelayAppLocalHelperForCar", "send subscreen apps failed, retryCount=" + retryCount);
                    if (retryCount >= 3) {
                        return;
                    }
                    retryCount++;
                    // The resend goes to the device reported in the failure, not to a terminal
                    // looked up again.
                    Mirror.getApp().getMainHandler().postDelayed(() -> {
                        MessageManager.SendCallback callback = this;
                        MessageManagerImpl.get().send(updateMessage, device, callback);
                    }, 1000);
                }

                @Override
                public void onReply(RemoteDevice device, Message message) {
                }
            };

            MessageManagerImpl.get().send(updateMessage, ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.IS_SHARE_TERMINAL), sendCallback);
        }
    }

    public void resetHideIconState() {
        // Only the hide state is cleared, so the next hidden app sent through sendAppInfo is not
        // skipped; lastIsHomeApp keeps its value.
        lastHideIcon = false;
    }
}
