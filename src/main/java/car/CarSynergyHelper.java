/*
 * Provides car-facing operations through a lazily created singleton: pinning apps on a car,
 * reading pinned apps, enabling mirroring and starting, stopping or setting the volume of media
 * relay. Most operations first require FusionUtils.isDirectDevice for the id and return an error
 * value otherwise. addPinAppToCar and getSavedPinAppsOnCar send a PinAppMessage through
 * CarAdapter, then block the calling thread for up to 5000 ms on a one-slot array until the send
 * callback stores a reply and calls notify. The other methods hand off directly to display,
 * feature, device-control and audio singletons.
 */
package car;

import pkg.PackageUtil;

import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.PinAppMessage;

import java.util.ArrayList;
import java.util.Arrays;

import app.mirror.util.FusionUtils;
import app.mirror.util.MirrorUtils;

import app.mirror.notice.ScreenFlowUi;

import app.synergy4.DeviceCtrlHandler;
import app.synergy4.FeatureManager;

import mirror.display.DisplayManagerImpl;

import app.audio.channel.AudioChannelCompat;

public class CarSynergyHelper {
    /**
     * volatile so that a thread seeing a non-null reference in the unlocked first check of
     * getInstance also sees the fully constructed object.
     */
    public static volatile CarSynergyHelper instance;

    /**
     * Each single-slot array is both the reply holder and the monitor that the waiting caller and
     * the callbacks lock. There is one slot per helper, shared by every call of the same method,
     * except that addPinAppToCar uses its own slot for each call.
     */
    public final ArrayList[] replyApps = new ArrayList[1];
    public final int[] replyResult = new int[1];

    /**
     * The anonymous callbacks reach the helper's slot through CarSynergyHelper.this with these
     * accessors; they return the same array the instance methods lock on and read.
     */
    public static ArrayList[] getReplyApps(CarSynergyHelper helper) {
        return helper.replyApps;
    }

    public static int[] getReplyResult(CarSynergyHelper helper) {
        return helper.replyResult;
    }

    /**
     * Once the instance exists, the unlocked check skips the lock; the second check inside the
     * class lock keeps two racing first callers from building two instances.
     */
    public static CarSynergyHelper getInstance() {
        if (instance == null) {
            synchronized (CarSynergyHelper.class) {
                if (instance == null) {
                    instance = new CarSynergyHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns -2 when the id is not a direct device, -7 when the pair state is -2, -6 for any
     * other pair state of -1 or below (for example -1 or -3), otherwise the errCode of a type 0
     * PinAppMessage reply, or -1 when no such reply arrives within 5000 ms, the send fails or the
     * wait is interrupted.
     */
    public int addPinAppToCar(String deviceId, String app, int replaceIfFull) {
        MirrorLogger.info3("SynergySdkHelperForCar", "addPinAppToCar to " + deviceId + ", pkg: " + app + ", replaceIfFull: " + replaceIfFull);
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.warn3("SynergySdkHelperForCar", "addPinAppToCar not car, return");
            return -2;
        }
        Terminal terminal = Terminal.forId(deviceId);
        // This test must come before the <= -1 test, since -2 also satisfies that one and would
        // then report -6.
        if (terminal.getPairState() == -2) {
            return -7;
        }
        if (terminal.getPairState() <= -1) {
            return -6;
        }
        PinAppMessage pinAppMessage = new PinAppMessage();
        pinAppMessage.type = 0;
        pinAppMessage.is_response = false;
        pinAppMessage.app = app;
        pinAppMessage.replaceIfFull = replaceIfFull;
        // Each call has its own slot, starting at -1 so that a timeout or exception reports -1
        // instead of another call's result.
        final int[] result = new int[]{-1};
        CarAdapter.sendMessage(pinAppMessage, new MessageManager.SendCallback() {
            @Override
            public void onException(RemoteDevice remoteDevice, Throwable throwable) {
                MirrorLogger.info2("SynergySdkHelperForCar", "addPinAppToCar onException", throwable);
                // Wakes the caller without writing the slot, so it returns the initial -1.
                synchronized (result) {
                    result.notify();
                }
            }

            @Override
            public void onReply(RemoteDevice remoteDevice, Message message) {
                if (message instanceof PinAppMessage) {
                    PinAppMessage pinAppMessage = (PinAppMessage) message;
                    // Only a type 0 reply carries the pin result; a reply of another type still
                    // wakes the caller, which then returns -1.
                    if (pinAppMessage.type == 0) {
                        result[0] = pinAppMessage.errCode;
                    }
                }
                synchronized (result) {
                    result.notify();
                }
            }
        }, null);
        // wait needs the monitor held; when it returns by notify or by timeout the slot is read,
        // so a reply written before the wait began is still returned once the 5000 ms pass.
        try {
            synchronized (result) {
                result.wait(5000);
            }
        } catch (InterruptedException ignored) {
        }
        MirrorLogger.info3("SynergySdkHelperForCar", "addPinAppToCar to " + deviceId + ", pkg: " + app + ", replaceIfFull: " + replaceIfFull + ", result: " + result[0]);
        return result[0];
    }

    /**
     * Accepts only reasons 7 and -7; any other value is logged and ignored.
     */
    public void enableMirror(String deviceId, int enableWithReason) {
        MirrorLogger.info3("SynergySdkHelperForCar", "enableMirror deviceId: " + deviceId + ", enableWithReason: " + enableWithReason);
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.warn3("SynergySdkHelperForCar", "enableMirror not car");
            return;
        }
        Terminal terminal = Terminal.forId(deviceId);
        if (enableWithReason != 7 && enableWithReason != -7) {
            MirrorLogger.warn3("SynergySdkHelperForCar", "enableMirror invalid enableWithReason: " + enableWithReason);
            return;
        }
        // For 7 on a restricted, non-exempt device, a mirror-devices broadcast with value 1 and
        // the share dialog replace the feature message, which is then not sent at all.
        if (enableWithReason == 7 && PackageUtil.isRestricted(deviceId) && !PackageUtil.isExempt(deviceId)) {
            MirrorLogger.info3("SynergySdkHelperForCar", "enableMirror local setting off, turn on first");
            MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 1);
            ScreenFlowUi.getInstance().showOneHopShareDialog();
            return;
        }
        // The feature message goes out only when the terminal's enable-mirror state is exactly 1.
        if (terminal.getEnableMirrorState() != 1) {
            MirrorLogger.warn3("SynergySdkHelperForCar", "enableMirror but not support");
            return;
        }
        FeatureManager.getInstance().sendFeatureMessage(enableWithReason);
    }

    /**
     * Returns null for a null or empty id or a missing display manager; otherwise the manager's
     * list for the device, with no message sent to the car.
     */
    public ArrayList getPinApps(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        DisplayManagerImpl displayManagerImpl = DisplayManagerImpl.getInstance();
        if (displayManagerImpl == null) {
            return null;
        }
        return displayManagerImpl.getFlaggedSourceIds(deviceId);
    }

    /**
     * Same guards as getPinApps, but reads the manager's app names instead of its source ids.
     */
    public ArrayList getCachedPinApps(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        DisplayManagerImpl displayManagerImpl = DisplayManagerImpl.getInstance();
        if (displayManagerImpl == null) {
            return null;
        }
        return displayManagerImpl.getFlaggedAppNames(deviceId);
    }

    /**
     * Returns the apps of a type 1 reply, or null when the id is not a direct device, no type 1
     * reply arrives within 5000 ms, the send fails or the wait is interrupted.
     */
    public ArrayList getSavedPinAppsOnCar(String deviceId) {
        MirrorLogger.info3("SynergySdkHelperForCar", "getSavedPinAppsOnCar " + deviceId);
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.warn3("SynergySdkHelperForCar", "getSavedPinAppsOnCar not car, return");
            return null;
        }
        PinAppMessage pinAppMessage = new PinAppMessage();
        pinAppMessage.type = 1;
        pinAppMessage.is_response = false;
        // Clears the shared slot so a list left by an earlier call is not returned when this call
        // gets no reply.
        replyApps[0] = null;
        CarAdapter.sendMessage(pinAppMessage, new MessageManager.SendCallback() {
            @Override
            public void onException(RemoteDevice remoteDevice, Throwable throwable) {
                MirrorLogger.info2("SynergySdkHelperForCar", "getSavedPinAppsOnCar onException", throwable);
                synchronized (getReplyApps(CarSynergyHelper.this)) {
                    getReplyApps(CarSynergyHelper.this).notify();
                }
            }

            @Override
            public void onReply(RemoteDevice remoteDevice, Message message) {
                // A reply that is not a PinAppMessage does not notify, so the caller then waits
                // the full 5000 ms.
                if (message instanceof PinAppMessage) {
                    PinAppMessage pinAppMessage = (PinAppMessage) message;
                    if (pinAppMessage.type == 1) {
                        getReplyApps(CarSynergyHelper.this)[0] = pinAppMessage.apps;
                    }
                    synchronized (getReplyApps(CarSynergyHelper.this)) {
                        getReplyApps(CarSynergyHelper.this).notify();
                    }
                }
            }
        }, null);
        try {
            synchronized (replyApps) {
                replyApps.wait(5000);
            }
        } catch (InterruptedException ignored) {
        }
        ArrayList savedApps = replyApps[0];
        MirrorLogger.info3("SynergySdkHelperForCar", "getSavedPinAppsOnCar " + deviceId + ", result: " + (savedApps != null ? Arrays.toString(savedApps.toArray()) : null));
        return savedApps;
    }

    /**
     * Volume must lie in 0 to 10000 inclusive; 10001 or -1 gives -1. The id serves only the
     * direct-device check, since sendVolumeMessage receives just the volume, and 0 means the
     * message was handed off, not confirmed.
     */
    public int setMediaRelayVolume(String deviceId, int volume) {
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.info3("SynergySdkHelperForCar", "setMediaRelayVolume not car");
            return -1;
        } else if (volume < 0 || volume > 10000) {
            MirrorLogger.verbose2("SynergySdkHelperForCar", "setMediaRelayVolume invalid volume: " + volume);
            return -1;
        } else {
            DeviceCtrlHandler.getInstance().sendVolumeMessage(volume);
            return 0;
        }
    }

    /**
     * Returns -1 unless the id is a direct device whose terminal has media relay enabled; then
     * starts the audio channel for that terminal and returns 0.
     */
    public int startMediaRelay(String deviceId) {
        MirrorLogger.info3("SynergySdkHelperForCar", "startMediaRelay " + deviceId);
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.info3("SynergySdkHelperForCar", "startMediaRelay not car");
            return -1;
        }
        Terminal terminal = Terminal.forId(deviceId);
        if (!terminal.isMediaRelayEnabled()) {
            MirrorLogger.info3("SynergySdkHelperForCar", "startMediaRelay but not support");
            return -1;
        }
        AudioChannelCompat.getInstance().start(terminal);
        MirrorLogger.info3("SynergySdkHelperForCar", "startMediaRelay SYNERGY_OK");
        return 0;
    }

    /**
     * Same checks and return values as startMediaRelay, then stops the terminal's audio channel.
     */
    public int stopMediaRelay(String deviceId) {
        MirrorLogger.info3("SynergySdkHelperForCar", "stopMediaRelay " + deviceId);
        if (!FusionUtils.isDirectDevice(deviceId)) {
            MirrorLogger.info3("SynergySdkHelperForCar", "stopMediaRelay not car");
            return -1;
        }
        Terminal terminal = Terminal.forId(deviceId);
        if (!terminal.isMediaRelayEnabled()) {
            MirrorLogger.info3("SynergySdkHelperForCar", "stopMediaRelay but not support");
            return -1;
        }
        AudioChannelCompat.getInstance().stop(terminal);
        return 0;
    }
}
