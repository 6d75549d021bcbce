/*
 * Chooses frame rate, bitrate and the adaptive-bitrate switch for mirror displays from the active
 * display count, a temperature reading and the camera-casting flag, then applies them to each
 * display held by DisplayManagerImpl. scheduleUpdate does its work on the main handler. While
 * displays are active it starts listening to ThermalStateManager, and StateListener then posts a
 * fresh computation whenever casting or temperature changes. With no active displays it applies
 * one last update and then stops listening. The started flag makes repeated start or stop calls
 * add or remove the listener only once.
 */
package mirror.display;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import encoder.ChangeReason;

public class AdaptiveEncodeStrategy {
    /**
     * Guards start and stop so the thermal listener is registered at most once per start/stop
     * cycle.
     */
    public boolean started = false;
    public ThermalStateManager.ThermalListener mStateListener;

    public AdaptiveEncodeStrategy() {

    }

    public void scheduleUpdate() {
        Mirror.getApp().getMainHandler().post(() -> {
            int activeDisplayCount = DisplayUtils.countActiveScreens();
            int curTemperatureState = ThermalStateManager.getInstance().getTemperature();
            boolean isCastingWithCamera = ThermalStateManager.getInstance().isInCasting();

            // With active displays, listening starts before parameters are applied. With none, the
            // final update runs first and listening stops afterwards.
            if (activeDisplayCount > 0) {
                start();
                updateEncodeParams(activeDisplayCount, curTemperatureState, isCastingWithCamera, ChangeReason.FROM_DISPLAY_STATE_CHANGED);
            } else {
                updateEncodeParams(activeDisplayCount, curTemperatureState, isCastingWithCamera, ChangeReason.FROM_DISPLAY_STATE_CHANGED);
                stop();
            }
        });
    }

    public void registerListener() {
        // Each call builds a new StateListener and overwrites the reference, so unregisterListener
        // removes only the most recently registered one.
        mStateListener = new StateListener(this);
        ThermalStateManager.getInstance().addListener(mStateListener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        MirrorLogger.info3("AdaptiveEncodeStrategy", "start");
        registerListener();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        MirrorLogger.info3("AdaptiveEncodeStrategy", "stop");
        unregisterListener();
    }

    public void unregisterListener() {
        // If no listener was ever registered, nothing happens.
        if (mStateListener != null) {
            ThermalStateManager.getInstance().removeListener(mStateListener);
        }
    }

    public class StateListener implements ThermalStateManager.ThermalListener {
        final private AdaptiveEncodeStrategy strategy;

        public StateListener(AdaptiveEncodeStrategy strategy) {
            this.strategy = strategy;
        }

        @Override
        public void onCastingChanged(boolean isCasting) {
            // Uses the isCasting argument instead of querying ThermalStateManager, then refreshes
            // displays after the parameters are applied.
            Mirror.getApp().getMainHandler().post(() -> {
                int activeDisplayCount = DisplayUtils.countActiveScreens();
                int curTemperatureState = ThermalStateManager.getInstance().getTemperature();
                strategy.updateEncodeParams(activeDisplayCount, curTemperatureState, isCasting, ChangeReason.FROM_CAMERA_STATE_CHANGED);
                DisplayManagerImpl.getInstance().refreshDisplays();
            });
        }

        /**
         * Status strings are ignored; only numeric temperature and casting changes trigger
         * recomputation.
         */
        @Override
        public void onThermalStateChanged(String status) {
        }

        @Override
        public void onTemperatureChanged(int temperature) {
            Mirror.getApp().getMainHandler().post(() -> {
                int activeDisplayCount = DisplayUtils.countActiveScreens();
                boolean isCastingWithCamera = ThermalStateManager.getInstance().isInCasting();
                // The reported temperature is passed straight through rather than read back from
                // ThermalStateManager.
                strategy.updateEncodeParams(activeDisplayCount, temperature, isCastingWithCamera, ChangeReason.FROM_TEMPERATURE_CHANGED);
            });
        }
    }

    public void updateEncodeParams(int displayCount, int curTemperatureState, boolean isCastingWithCamera, ChangeReason reason) {
        MirrorLogger.info3("AdaptiveEncodeStrategy", "updateEncodeParams active display count: " +
                displayCount + ", temp: " + curTemperatureState + ", isCastingWithCamera: " + isCastingWithCamera + ", reason:" + reason);
        // Encode level is used as the frame rate, with bitrate 0, for remote displays that are in
        // background mode or not ready to encode.
        int freeFreeFps = DisplayManagerImpl.getInstance().getEncodeLevel();

        int targetFps;
        int targetBitrate;
        boolean enableAdaptiveBitrate;
        // Camera casting overrides temperature: 24 fps, 5,000,000 bps, adaptive off.
        if (isCastingWithCamera) {
            targetFps = 24;
            targetBitrate = 5 * 1000 * 1000;
            enableAdaptiveBitrate = false;
        } else {
            // Below 42000, configured values apply with adaptive on. Otherwise frame rate is
            // halved with a floor of 30, so 90 gives 45 and 50 gives 30, and bitrate is halved, so
            // 20,000,000 gives 10,000,000.
            if (curTemperatureState < 42000) {
                targetFps = DisplayManagerImpl.getInstance().getEncodeFrameRate();

                targetBitrate = DisplayManagerImpl.getInstance().getEncodeBitrate();

                enableAdaptiveBitrate = true;
            } else {
                targetFps = Math.max(DisplayManagerImpl.getInstance().getEncodeFrameRate() / 2, 30);
                targetBitrate = DisplayManagerImpl.getInstance().getEncodeBitrate() / 2;
                enableAdaptiveBitrate = false;
            }
        }
        for (MirrorDisplay display: DisplayManagerImpl.getInstance().getDisplayMap().values()) {
            // Local-only and PC displays only get the adaptive flag; their frame rate and bitrate
            // are left untouched whatever their state.
            if (display.isLocalOnly() || display.isPcDevice()) {
                display.setAdaptiveStrategy(enableAdaptiveBitrate);
            } else {
                // only displays in state 2 get new encode parameters
                if (display.getState2() != 2) {
                    continue;
                }
                // Background or not-yet-ready displays get the encode level as fps, zero bitrate
                // and adaptive off, instead of the computed targets.
                if (display.getConfig().isBackgroundMode() || !display.isEncodeReady()) {
                    display.setFpsBitrateAndAdaptive(freeFreeFps, 0, false, reason);
                    continue;
                }
                display.setFpsBitrateAndAdaptive(targetFps, targetBitrate, enableAdaptiveBitrate, reason);
            }
        }
    }
}
