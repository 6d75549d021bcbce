/*
 * Switches temperature-driven encoding control on and off and pushes frame-rate and bitrate
 * settings to mirror displays. The mirror-source, temperature, display, camera and limit callbacks
 * post their work to the app's main handler. startDetection and stopDetection register and
 * unregister this object with the temperature controller. notifyMirrorControlLimit applies the
 * per-screen limits that the controller reports back. The single instance is created lazily
 * through the holder class.
 */
package mirror.display;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirrorcontrol.MirrorControlTemperature;
import com.xiaomi.mirrorcontrol.utils.MirrorControlLimits;
import com.xiaomi.mirrorcontrol.utils.MirrorControlTemperatureCallback;

import java.util.List;

import encoder.ChangeReason;

public class DetectMirrorState implements MirrorControlTemperatureCallback {
    private static final String TAG = "DetectMirrorState";

    /**
     * True between startDetection and stopDetection. It blocks double registration and gates
     * forwarding of temperature and source info.
     */
    public boolean registered = false;

    /**
     * The last camera state that was applied. updateEncodeParams acts only when its argument
     * differs from this value.
     */
    public boolean castingWithCamera = false;

    public static DetectMirrorState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public abstract static class InstanceHolder {
        public static final DetectMirrorState INSTANCE = new DetectMirrorState();
    }

    /**
     * Can start detection but never stops it. In this class only onActiveDisplayChanged calls
     * stopDetection, when no screens are active.
     */
    public void onMirrorSourceChanged(boolean hasMirror, int mirrorPid, int mirrorType) {
        Mirror.getApp().getMainHandler().post(() -> {
            if (hasMirror) {
                startDetection();
            }
            if (registered) {
                MirrorControlTemperature.Get().refreshMirrorSourceInfo(mirrorPid, mirrorType);
            }
        });
    }

    public void onTemperatureChanged(boolean hasMirror, int temperature) {
        Mirror.getApp().getMainHandler().post(() -> {
            if (hasMirror) {
                startDetection();
            }
            if (registered) {
                updateEncodeParams(DisplayManagerImpl.getInstance().countActiveScreens(), temperature,
                        ThermalStateManager.getInstance().isInCasting(), ChangeReason.FROM_TEMPERATURE_CHANGED);
                // The integer temperature is divided by 1000 as a double, so 42500 becomes 42.5.
                MirrorControlTemperature.Get().refreshTemperature((double) temperature / 1000);
            }
        });
    }

    public void onActiveDisplayChanged() {
        MirrorLogger.debug3(TAG, "DetectMirror onActiveDisplayChanged");
        Mirror.getApp().getMainHandler().post(() -> {
            int activeDisplayCount = DisplayManagerImpl.getInstance().countActiveScreens();
            MirrorLogger.debug3(TAG, "DetectMirror onActiveDisplayChanged getActiveDisplayCount:" + activeDisplayCount);
            if (activeDisplayCount > 0) {
                startDetection();
            } else {
                stopDetection();
            }
        });
    }

    /**
     * The limits are applied before the new state is stored. updateEncodeParams reconfigures
     * displays only when the stored state differs, so storing first would turn the update into a
     * no-op.
     */
    public void onCameraStateChanged(boolean isInCasting) {
        Mirror.getApp().getMainHandler().post(() -> {
            updateEncodeParams(DisplayManagerImpl.getInstance().countActiveScreens(),
                    ThermalStateManager.getInstance().getTemperature(), isInCasting,
                    ChangeReason.FROM_CAMERA_STATE_CHANGED);
            this.castingWithCamera = isInCasting;
            DisplayManagerImpl.getInstance().refreshDisplays();
        });
    }

    /**
     * Pushes the current temperature right after registering, so the controller has a starting
     * value before any change event arrives.
     */
    public void startDetection() {
        if (registered) {
            return;
        }
        registered = true;

        MirrorLogger.info3(TAG, "DetectMirror registerDetection");
        MirrorControlTemperature.Get().registerTemperatureCallback(this);
        double startTemp = (double) ThermalStateManager.getInstance().getTemperature() / 1000;
        MirrorControlTemperature.Get().refreshTemperature(startTemp);
    }

    public void stopDetection() {
        if (!registered) {
            return;
        }
        registered = false;
        MirrorLogger.info3(TAG, "DetectMirror unregisterDetection");
        MirrorControlTemperature.Get().unregisterTemperatureCallback();
    }

    /**
     * Camera casting forces the values 24 and 5000000 and keeps adaptive off. Otherwise the
     * display manager's frame rate and bitrate are used, and adaptive is on only below 42000:
     * 41999 gives true, 42000 gives false.
     */
    public void updateEncodeParams(int activeDisplayCount, int temperature, boolean isCastingWithCamera,
            ChangeReason from) {
        MirrorLogger.info3(TAG, "DetectMirror updateEncodeParams active display count: " + activeDisplayCount +
                ", temp: " + temperature + ", isCastingWithCamera: " + isCastingWithCamera + ", reason:" + from);

        int countA = DisplayManagerImpl.getInstance().getEncodeLevel();
        int countC = 0;
        int countD = 0;
        boolean isBest = false;
        if (isCastingWithCamera) {
            countD = 24;
            countC = 5000000;
        } else {
            countD = DisplayManagerImpl.getInstance().getEncodeFrameRate();
            countC = DisplayManagerImpl.getInstance().getEncodeBitrate();
            if (temperature < 42000) {
                isBest = true;
            }
        }

        for (MirrorDisplay d : DisplayManagerImpl.getInstance().getDisplayMap().values()) {
            // Only displays that are local-only or PC devices are touched.
            if (!d.isLocalOnly() && !d.isPcDevice()) {
                continue;
            }

            d.setAdaptiveStrategy(isBest);
            // The camera limit and rates are reapplied only when the camera state changes. A
            // temperature-triggered call with an unchanged camera state only updates the adaptive
            // strategy.
            if (castingWithCamera != isCastingWithCamera) {
                d.setCameraLimit(isCastingWithCamera, countD, countC);
                // Displays whose getState2 is not 2 keep the new camera limit but get no rate
                // change.
                if (d.getState2() != 2) {
                    continue;
                }
                // Hidden or not-ready displays fall back to countA with a zero second
                // value and adaptive off.
                if (d.getConfig().isHidden()
                        || !d.isEncodeReady()) {
                    d.setFpsBitrateAndAdaptive(countA, 0, false, from);
                } else {
                    d.setFpsBitrateAndAdaptive(countD, countC, isBest, from);
                }
            }
        }
    }

    @Override
    public void notifyMirrorControlLimit(List infoList) {
        // Each entry's mIndex is used as a display-map key. Missing displays, and displays that
        // are neither local-only nor PC devices, are skipped. The temperature-limit flag passed to
        // updateTemperatureLimit is true at 33000 and above.
        Mirror.getApp().getMainHandler().post(() -> {
            List<MirrorControlLimits> listInfo = (List<MirrorControlLimits>) infoList;
            for (MirrorControlLimits eachItem : listInfo) {
                MirrorLogger.debug3(TAG, "DetectMirror notifyMirrorControlLimit " + eachItem.toString());
                MirrorDisplay display = DisplayManagerImpl.getInstance().getDisplayMap().get(eachItem.mIndex);
                if (display == null || !(display.isLocalOnly() || display.isPcDevice())) {
                    continue;
                }
                MirrorLogger.debug3(TAG, "DetectMirror setFpsAndBitrate ScreenId:" + display.getScreenId());
                display.updateTemperatureLimit(
                        ThermalStateManager.getInstance().getTemperature() >= 33000,
                        eachItem.mFpsLimit, eachItem.mBpsLimit);

                display.setFpsAndBitrate(eachItem.mFpsLimit, eachItem.mBpsLimit, ChangeReason.FROM_TEMPERATURE_CHANGED);
            }
        });
    }

    /**
     * Returns the constant 0.0. Temperatures reach the controller through refreshTemperature calls
     * instead.
     */
    @Override
    public double getDeviceTemperature() {
        return 0.0;
    }
}
