package mirror.display;

import android.content.Context;
import android.os.PowerManager;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

/**
 * The service-wide side of a mirror session: the wake lock that keeps this screen on while a peer
 * shows it. DisplayManagerImpl holds one; the device status manager of MainService hears of the
 * main display and of display state changes.
 */
public class MirrorSession {
    private static final String TAG = "MirrorSession";

    public final ScreenController screenController;
    public final MirrorRouter mirrorRouter = new MirrorRouter();

    public MirrorSession(Context context) {
        this.screenController = new ScreenController(context);
    }

    public ScreenController getScreenController() {
        return screenController;
    }

    public MirrorRouter getMirrorRouter() {
        return mirrorRouter;
    }

    public void onDisplayTurnedOn() {
        MirrorLogger.debug3(TAG, "onDisplayTurnedOn");
    }

    public void onDisplayStateUpdated() {
        MainService service = Mirror.getMainService();
        if (service != null && service.getDeviceStatusManager() != null) {
            service.getDeviceStatusManager().resendScreenStatus();
        }
    }

    public void onMainDisplayReady() {
        MirrorLogger.debug3(TAG, "onMainDisplayReady");
        MainService service = Mirror.getMainService();
        if (service != null && service.getDeviceStatusManager() != null) {
            service.getDeviceStatusManager().onMainDisplayOpened();
        }
    }

    /** Keeps this device's screen on while it is mirrored. */
    public static class ScreenController {
        public final PowerManager.WakeLock wakeLock;

        public ScreenController(Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Mirror:screen");
            wakeLock.setReferenceCounted(false);
        }

        public void setScreenOn(boolean on) {
            MirrorLogger.debug3(TAG, "setScreenOn " + on);
            if (on) {
                wakeLock.acquire();
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Marks in the log whether the main screen is mirrored; DisplayManagerImpl.isMainScreenActive
     * answers it.
     */
    public static class MirrorRouter {
        public void setMainScreenActive(boolean active) {
            MirrorLogger.debug3(TAG, "setMainScreenActive " + active);
        }
    }
}
