/*
 * Applies control commands from the paired device and reports local state back through CarAdapter.
 * Outgoing state messages use the same type codes as incoming commands. Volume is scaled to 0 to
 * 10000 over the local min to max range in both directions, so each side maps it onto its own
 * range. syncDeviceState picks what to report by device kind: pads send volume and lock state,
 * other devices send their do-not-disturb filter.
 */
package app.synergy4;

import android.media.AudioManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.message.CtrlMessage;
import com.xiaomi.mirror.message.CtrlStateMessage;

import app.audio.AudioChannelManager;
import app.audio.AudioInfoManager;

import app.mirror.util.NotificationUtils;
import app.mirror.util.DeviceUtils2;

import app.audio.channel.AudioChannelCompat;
import app.audio3.CarAudioChannelManager;

import car.CarAdapter;

public class DeviceCtrlHandler {
    private static final String TAG = "DeviceCtrlHandler";

    public static final DeviceCtrlHandler INSTANCE = new DeviceCtrlHandler();

    public static DeviceCtrlHandler getInstance() {
        return INSTANCE;
    }

    // ctrlType: 0 dnd, 1 volume, 2 lock screen, 3 paper mode
    public void handleCtrlMessage(CtrlMessage msg) {
        switch (msg.ctrlType) {
            case 0:
                MirrorLogger.info3(TAG, "change dnd to " + msg.value);
                NotificationUtils.setInterruptionFilter(msg.value);
                break;

            case 1:
                // value is scaled to 0~10000 over the volume range
                int maxLevel = AudioInfoManager.getInstance().getMaxVolume();
                int minLevel = AudioInfoManager.getInstance().getMinVolume();
                // Example: min 0, max 15 and value 5000 give 0 + (int)(0.5 × 15) = 7; the cast
                // truncates, so results round down.
                int combine = minLevel + (int) (((double) msg.value / 10000.0) * (maxLevel - minLevel));
                MirrorLogger.verbose2(TAG, "change volume to " + combine);
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, combine);
                break;

            case 2:
                MirrorLogger.info3(TAG, "lock screen: " + msg.value);
                // Only positive values act; zero or less never unlocks the screen.
                if (msg.value > 0) {
                    Mirror.getMainService().getScreenLockController().lockScreen();
                }
                break;
            case 3:
                MirrorLogger.info3(TAG, "set screen paper mode: " + msg.value);
                DeviceUtils2.setPaperModeEnabled(Mirror.getApp(), msg.value > 0 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only volume state (type 1) from pad-car terminals. The relay volume goes to the
     * multi-channel manager when multi-channel audio is on, otherwise to the single-channel one,
     * and the value is passed through unscaled.
     */
    public void handleCtrlState(String terminalId, CtrlStateMessage msg) {
        if (msg.ctrlType == 1) {
            Terminal terminal = Terminal.forId(terminalId);
            if (terminal.isPadCar()) {
                if(AudioChannelCompat.getInstance().isMultiChannelEnabled()) {
                    CarAudioChannelManager.getInstance().setMediaRelayVolume(terminal, msg.value);
                } else {
                    AudioChannelManager.getInstance().setMediaRelayVolume(terminal, msg.value);
                }
            }
        }
    }

    public void syncDeviceState() {
        if (DeviceUtils2.isPad()) {
            int currentAudioVolume = 0;
            try {
                currentAudioVolume = Mirror.getApp().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            } catch (NullPointerException e) {
                e.printStackTrace();
                MirrorLogger.error3(TAG, "getVolume error: " + e);
            }
            sendVolumeState(currentAudioVolume);
            sendLockState(Mirror.getMainService().getScreenLockController().isScreenLocked() ? 1 : 0);
        } else {
            sendDndState(NotificationUtils.getInterruptionFilter());
        }
    }

    public void sendDndState(int value) {
        CtrlStateMessage msg = new CtrlStateMessage();
        msg.ctrlType = 0;
        msg.value = value;
        CarAdapter.sendMessage(msg, null, null);
    }

    public void sendVolumeState(int value) {
        CtrlStateMessage msg = new CtrlStateMessage();
        msg.ctrlType = 1;
        // This reverses the scaling in handleCtrlMessage; with min 0 and max 15, volume 7 becomes
        // (int)(7 / 15 × 10000) = 4666.
        msg.value = (int)(((double)(value - AudioInfoManager.getInstance().getMinVolume())/(AudioInfoManager.getInstance().getMaxVolume() - 
        AudioInfoManager.getInstance().getMinVolume())) * 10000.0);
        CarAdapter.sendMessage(msg, null, null);
    }

    public void sendLockState(int value) {
        CtrlStateMessage msg = new CtrlStateMessage();
        msg.ctrlType = 2;
        msg.value = value;
        CarAdapter.sendMessage(msg, null, null);
    }

    public void sendPaperModeState(int value) {
        CtrlStateMessage msg = new CtrlStateMessage();
        msg.ctrlType = 3;
        msg.value = value;
        CarAdapter.sendMessage(msg, null, null);
    }

    /**
     * Sends a volume command, not a state report, and the value goes out as given without the 0 to
     * 10000 scaling.
     */
    public void sendVolumeMessage(int value) {
        CtrlMessage msg = new CtrlMessage();
        msg.ctrlType = 1;
        msg.value = value;
        CarAdapter.sendMessage(msg, null, null);
    }
}
