/*
 * DeviceDisplay variant that reshapes its display config when the top activity or the device
 * configuration changes, then notifies the remote side and resizes the encoder. onActivityChanged
 * chooses landscape, portrait or sub-display placement from the task orientation and session
 * state. onConfigurationChanged runs only in state 2: for mirror configs it follows the device
 * metrics, or a scaled-down size while sharing is active. Both return early when the values they
 * compare are unchanged. lowResEnabled carries the sharing state from one configuration pass to
 * the next.
 */
package mirror.display;

import android.content.ComponentName;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import app.audio.AudioChannel3;
import app.mirror.util.DeviceCompat;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiplayUtils;
import app.mirror.util.SystemUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import encoder.ChangeReason;

import app.message3.DeviceStatusGenerator;

import session.SessionStore;

public class MacDisplay extends DeviceDisplay {

    public MacDisplay(int screenId, DisplayConfig config, String deviceId,
               AudioChannel3.AudioChannelFactory audioFactory, MirrorDisplay.StateListener stateListener) {
        super(screenId, config, deviceId, audioFactory, stateListener);
    }

    @Override
    public String getTagPrefix() {
        return "MacDeviceDisplay";
    }

    @Override
    public void onActivityChanged(int taskId, ComponentName topActivity, boolean isRetrying) {
        // The base class handles the change first; the checks below then bail out one by one
        // before any resize.
        super.onActivityChanged(taskId, topActivity, isRetrying);

        MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged taskId = " + taskId
                + ", topActivity = " + topActivity + ", isRetrying = " + isRetrying);
        if (detectMirror == null) {
            MirrorLogger.error3("MacDeviceDisplay", "onActivityOrientationChanged mScreenEncoder == null");
            return;
        }

        long now = SystemClock.uptimeMillis();
        long justResized = now - detectMirror.getLastResizeTime();
        // Changes within 1000 ms of the encoder's last resize are skipped, so 400 ms after is
        // ignored and 1500 ms after proceeds.
        if (justResized < 1000) {
            MirrorLogger.info3(logTag, "onActivityOrientationChanged just resized, return");
            return;
        }

        if (virtualDisplay == null) {
            MirrorLogger.error3("MacDeviceDisplay", "onActivityOrientationChanged mVirtualDisplay == null");
            return;
        }

        if (deviceKey == null) {
            MirrorLogger.error3("MacDeviceDisplay", "onActivityOrientationChanged mDeviceId == null");
            return;
        }

        final DisplayConfig oldConfig = getConfig();
        // Mirror configs are not reshaped here; onConfigurationChanged handles them.
        if (oldConfig.isMirror()) {
            MirrorLogger.error3("MacDeviceDisplay", "onActivityOrientationChanged is main screen mirroring");
            return;
        }

        ComponentName taskTopActivity = SystemUtils.getTaskTopActivity(getState(), taskId);
        // Drops events whose activity is no longer the top of the task, so stale events cause no
        // resize.
        if (!topActivity.equals(taskTopActivity)) {
            MirrorLogger.error3("MacDeviceDisplay", "onActivityOrientationChanged current topActivity not equals taskTopActivity");
            return;
        }

        // check if origin orientation is landscape
        Integer taskOrientation = RelayAppLocalHelper.getInstance().getTaskOrientation(taskId, topActivity);
        // A null orientation counts as portrait.
        boolean isLandscape = taskOrientation != null && SystemUtils.isLandscapeOrientation(taskOrientation);
        MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged isLandscape = "
                + isLandscape + ", taskOrientation = " + taskOrientation);

        DisplayConfig.Builder newConfigBuilder = oldConfig.toBuilder();
        if (isLandscape) {
            // change to horizontal
            if (oldConfig.getWidth() < oldConfig.getHeight()) {
                if (DeviceCompat.isCurrentDeviceUnlisted()) {
                    newConfigBuilder.setWidth(3048);
                    newConfigBuilder.setHeight(2032);
                } else {
                    final DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics();
                    newConfigBuilder.setWidth(metrics.heightPixels);
                    newConfigBuilder.setHeight(metrics.widthPixels);
                }
                MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged isLandscape, resize to landscape");
            }
            newConfigBuilder.setDisplayId(0);
        } else if (SessionStore.getInstance().contains(sourceId)) {
            // resize to the vertical mode
            if (DeviceStatusGenerator.hasDesktopMode()) {
                newConfigBuilder.setWidth(1224);
                newConfigBuilder.setHeight(2912);
            } else {
                final DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics();
                // An authorized peer whose old orientation is 1 keeps its old size; other cases
                // take the device metrics unchanged.
                if (FusionUtils.isPeerAuthorized(deviceKey) && oldConfig.getOrientation() == 1) {
                    newConfigBuilder.setWidth(oldConfig.getWidth());
                    newConfigBuilder.setHeight(oldConfig.getHeight());
                    MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged: " + oldConfig);
                    MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged: reuse old w & h");
                } else {
                    newConfigBuilder.setWidth(metrics.widthPixels);
                    newConfigBuilder.setHeight(metrics.heightPixels);
                    MirrorLogger.debug3("MacDeviceDisplay", "onActivityOrientationChanged: update w & h");
                }
            }
            newConfigBuilder.setDisplayId(0);
        } else {
            newConfigBuilder.setDisplayId(1);
        }

        final DisplayConfig newConfig = newConfigBuilder.build();
        // Only width, height and display id are compared, so other builder changes are discarded
        // when these three match.
        if ((oldConfig.getWidth() == newConfig.getWidth()) && (oldConfig.getHeight() == newConfig.getHeight())
                && oldConfig.getDisplayId() == newConfig.getDisplayId()) {
            MirrorLogger.debug3("MacDeviceDisplay", "newConfig is same to the oldConfig!");
            return;
        }

        // The config is stored first, so the low-resolution update, the remote notification and
        // the encoder resize all see it.
        setConfig(newConfig);
        updateLowResolution();
        MessageManagerImpl.get().notifyDisplayChanged(this);
        if (detectMirror != null) {
            detectMirror.resizeDisplay(getConfig(), false);
        }
    }

    @Override
    public void onConfigurationChanged() {
        // Only displays in state 2 react.
        if (state != 2) {
            MirrorLogger.debug3(logTag, "onConfigurationChanged cancel, mScreenId:" + screenId +
                    " isOpen:"+isOpened() + ",mState=" + state);
            return;
        }
        final DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(getState());
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        DisplayConfig displayConfig = getConfig();
        DisplayConfig.Builder builder = displayConfig.toBuilder();
        boolean isOutScreen = DeviceUtils2.isTinyScreen();
        // The out-screen flag alone does not cause an apply, since needResized compares only size.
        builder.setOutScreen(isOutScreen);

        boolean isLowResolution = DisplayManagerImpl.getInstance().isSharingActive();
        if (isLowResolution && displayConfig.isMirror()) {
            // Each axis is divided by 1.5 before rounding, with height from h and width from w: h
            // 2400 gives 1600 and w 1080 gives 720 as inputs to roundUpToEven.
            int x = MiplayUtils.roundUpToEven((int) (h / 1.5));
            int y = MiplayUtils.roundUpToEven((int) (w / 1.5));
            builder.setHeight(x);
            builder.setWidth(y);
        } else {
            // A mirror config follows the device size, and density is refreshed whenever either
            // dimension differs.
            if (displayConfig.isMirror()) {
                if (displayConfig.getWidth() != w) {
                    builder.setWidth(w);
                    builder.setDensity(metrics.densityDpi);
                }
                if (displayConfig.getHeight() != h) {
                    builder.setHeight(h);
                    builder.setDensity(metrics.densityDpi);
                }
            } else {
                // Non-mirror configs return here, before lowResEnabled is updated at the end.
                MirrorLogger.debug3("MacDeviceDisplay", "onConfigurationChanged, sub mirroring on mac, ignore.");
                return;
            }
        }

        final DisplayConfig newConfig = builder.build();
        final boolean needResized = (newConfig.getHeight() != displayConfig.getHeight()) || (newConfig.getWidth() != displayConfig.getWidth());
        if (needResized) {
            displayConfig = newConfig;
            setConfig(displayConfig);
            MirrorLogger.debug3(logTag, "screen " + screenId + " resized to " + config.getWidth() + "w " + config.getHeight() + "h, mIsLowResolution:" + lowResEnabled + ", isLowResolution:" + isLowResolution);
            // Remote notification is skipped only for a mirror config whose sharing state flipped
            // since the last pass on a device for which isSupportMirror is false.
            if (!displayConfig.isMirror() || lowResEnabled == isLowResolution || FusionUtils.isSupportMirror(deviceKey)) {
                MirrorLogger.debug3(logTag, "notify remote size w:" + displayConfig.getWidth() + ", h:" + displayConfig.getHeight());
                updateLowResolution();
                MessageManagerImpl.get().notifyDisplayChanged(this);
            }

            if (detectMirror != null) {
                // PC devices get a new media format; others get a display resize.
                if (isPcDevice()) {
                    detectMirror.postMediaFormat(getConfig(), false, ChangeReason.FROM_SIZE_CHANGED);
                }else {
                    detectMirror.resizeDisplay(getConfig(), false);
                }
            }
        } else {
            // When the size is unchanged and getState() equals the default display, the
            // full-screen flag is synced to adjust-display support and the remote side is told.
            if (getState() == Display.DEFAULT_DISPLAY) {
                boolean isAdjustDisplaySupported = DisplayHelper.isAdjustDisplaySupported();
                if (displayConfig.isFullScreen() != isAdjustDisplaySupported) {
                    builder.setFullScreen(isAdjustDisplaySupported);
                    setConfig(builder.build());
                    MessageManagerImpl.get().notifyFullScreenChanged(this);
                }
            }
        }
        // Kept for comparison on the next configuration pass.
        lowResEnabled = isLowResolution;
        MirrorLogger.debug3(logTag, "onConfigurationChanged=" + getConfig()
                + ", mBitrate:" + ((detectMirror != null) ? detectMirror.getBitrate() : "mScreenEncoder is null"));
    }

    @Override
    public int getCaptureFlags() {
        // Nonzero capture flags apply only when powerVersionSupported is set.
        if (SystemUtils.powerVersionSupported) {
            return 6144;
        }
        return 0;
    }
}
