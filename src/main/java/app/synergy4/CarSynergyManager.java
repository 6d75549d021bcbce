/*
 * Decides whether synergy mode runs while a car is connected and issues the begin or end call.
 * Each setter stores one volatile flag and calls updateSynergy. updateSynergy reads all flags
 * under the object lock, passes them to shouldEnableSynergy and begins or ends synergy. A camera
 * wake lock keeps the screen bright while synergy is off for camera use; it is released when
 * synergy begins, when the driver leaves or when reset runs.
 */
package app.synergy4;

import android.content.Context;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import control.input.InputController;

import app.mirror.util.DeviceUtils2;

import car.CarAdapter;

public class CarSynergyManager {
    public final PowerManager mPowerManager;
    /**
     * Turns the screen on and keeps it bright. It is made non-reference-counted below, so repeated
     * acquires need only one release.
     */
    public final PowerManager.WakeLock mCameraWakeLock;
    /**
     * Stays reference-counted but is only acquired with a 1000 ms timeout, so it always expires on
     * its own.
     */
    public final PowerManager.WakeLock mTmpCameraWakeLock;
    public volatile boolean isKeyguard;
    public volatile boolean isOccluded;
    public volatile boolean isBindingOrVerifying;
    public volatile boolean driverLeftCar;

    public volatile boolean isMirrorForeground;
    public volatile boolean usingCamera;

    public CarSynergyManager(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mCameraWakeLock = mPowerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "mirror:camera");
        mTmpCameraWakeLock = mPowerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "mirror:tmp-camera");
        mCameraWakeLock.setReferenceCounted(false);
    }

    public void beginSynergy() {
        Mirror.getApp().getMirrorManagerInterface().beginSynergy(Mirror.getApp());
    }

    public void endSynergy() {
        Mirror.getApp().getMirrorManagerInterface().endSynergy(Mirror.getApp());
    }

    public void stopSynergyAndWake() {
        // Screen state is sampled before endSynergy so the delayed check can tell whether the
        // screen came on afterwards.
        boolean screenOn = DeviceUtils2.isScreenInteractive(mPowerManager);
        endSynergy();
        if (!screenOn) {
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                // 按封面唤醒pad后会重新开启synergy, 检查pad的屏幕状态按power键熄屏
                if (DeviceUtils2.isScreenInteractive(mPowerManager)) {
                    // A key-down followed by a key-up forms one full power press, which turns the
                    // screen back off.
                    InputController.getInstance().injectKey(true, KeyEvent.KEYCODE_POWER, 0, 0);
                    InputController.getInstance().injectKey(false, KeyEvent.KEYCODE_POWER, 0, 0);
                }
            }, 100);
        }
    }

    public void setBindingOrVerifying(boolean isBindingOrVerifying) {
        this.isBindingOrVerifying = isBindingOrVerifying;
        updateSynergy("onBindingOrVerifyingChanged:" + isBindingOrVerifying);
    }

    /**
     * Clears every flag except isKeyguard and isOccluded and drops the camera lock without calling
     * updateSynergy, so synergy keeps its current state until the next setter runs.
     */
    public void reset() {
        driverLeftCar = false;
        isMirrorForeground = false;
        usingCamera = false;
        isBindingOrVerifying = false;
        if (mCameraWakeLock.isHeld()) {
            MirrorLogger.info3("CarSynergyManager", "release camera wake lock");
            mCameraWakeLock.release();
        }
    }

    public void setDriverLeftCar(boolean leftCar) {
        driverLeftCar = leftCar;
        if (driverLeftCar) {
            MirrorLogger.debug3("CarSynergyManager", "Driver left the car, stop synergy mode.");
            // Pads are skipped in both branches. On other devices, leaving the car ends synergy
            // through stopSynergyAndWake, not updateSynergy, and the camera lock is released here
            // because that path does not release it.
            if (!DeviceUtils2.isPad()) {
                stopSynergyAndWake();
                if (mCameraWakeLock.isHeld()) {
                    MirrorLogger.info3("CarSynergyManager", "release camera wake lock");
                    mCameraWakeLock.release();
                }
            }
        } else {
            MirrorLogger.debug3("CarSynergyManager", "Driver returned the car, resume synergy mode.");
            if (!DeviceUtils2.isPad()) {
                updateSynergy("returnToCar");
            }
        }
    }

    public void setKeyguard(boolean keyguardNew) {
        isKeyguard = keyguardNew;
        updateSynergy("onKeyguardChanged:" + keyguardNew);
    }

    public void setMirrorForeground(boolean foreground) {
        isMirrorForeground = foreground;
        updateSynergy("onMirrorForegroundChanged:" + foreground);
    }

    public void setOccluded(boolean occludedNew) {
        isOccluded = occludedNew;
        updateSynergy("onOccludedChanged:" + occludedNew);
    }

    public void setUsingCamera(boolean isUsingCamera) {
        usingCamera = isUsingCamera;
        updateSynergy("onUsingCameraChanged:" + isUsingCamera);
    }

    /**
     * Order matters. The first parameter receives driverLeftCar from updateSynergy and overrides
     * everything, then binding or verifying does. An unoccluded keyguard or a foreground mirror
     * enables synergy even while the camera is in use. Example: keyguard true, occluded false,
     * usingCamera true gives true; keyguard false, foreground false, usingCamera true gives false;
     * all false gives true.
     */
    public boolean shouldEnableSynergy(boolean isRequestLock, boolean isKeyguard,
                                          boolean isOccluded, boolean isBindingOrVerifying,
                                          boolean isMirrorForeground,
                                          boolean usingCamera) {
        MirrorLogger.info3("CarSynergyManager", "shouldEnableSynergyForCar: isRequestLock="
                + isRequestLock + ", isKeyguard=" + isKeyguard + ", isOccluded=" + isOccluded
                + ", isBindingOrVerifying=" + isBindingOrVerifying + ", isMirrorForeground="
                + isMirrorForeground + ", usingCamera=" + usingCamera);
        if (isRequestLock) {
            return false;
        }
        if (isBindingOrVerifying) {
            return false;
        }
        // 锁屏且未被遮挡时开启synergy
        if (isKeyguard && !isOccluded) {
            return true;
        }
        if (isMirrorForeground) {
            return true;
        }
        if (usingCamera) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing on pads or when no car is employed. Flags are read together under the lock so
     * the decision sees one consistent set. The begin or end call and the wake lock changes run
     * outside the lock, and any exception there is only logged.
     */
    public final void updateSynergy(String scene) {
        MirrorLogger.debug3("CarSynergyManager", "update synergy from " + scene);
        if (DeviceUtils2.isNotPad() && CarAdapter.isCarEmployed()) {
            boolean enableSynergy;
            synchronized (this) {
                enableSynergy = shouldEnableSynergy(driverLeftCar, isKeyguard, isOccluded,
                        isBindingOrVerifying, isMirrorForeground, usingCamera);
            }
            try {
                if (enableSynergy) {
                    MirrorLogger.debug3("CarSynergyManager", "begin synergy");
                    beginSynergy();

                    // synergy开启后, 短暂持有临时wakelock并释放camera wakelock
                    if (mCameraWakeLock.isHeld()) {
                        // The temporary lock is taken before the camera lock is released so the
                        // screen stays held through the handover.
                        mTmpCameraWakeLock.acquire(1000);
                        MirrorLogger.debug3("CarSynergyManager", "release camera wake lock");
                        mCameraWakeLock.release();
                    }
                } else {
                    MirrorLogger.debug3("CarSynergyManager", "end synergy");
                    endSynergy();

                    // 仅在使用camera且驾驶员未离车时获取camera wakelock
                    if (usingCamera && !driverLeftCar && !mCameraWakeLock.isHeld()) {
                        MirrorLogger.debug3("CarSynergyManager", "acquire camera wake lock");
                        // No timeout: held until synergy begins again, the driver leaves or
                        // reset() runs.
                        mCameraWakeLock.acquire();
                    }
                }
            } catch (Exception e) {
                MirrorLogger.error2("CarSynergyManager", "wake lock error: ", e);
            }
        }
    }
}
