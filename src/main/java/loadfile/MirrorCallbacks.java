package loadfile;

import android.content.ClipData;
import android.os.IBinder;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.SynergyDeviceInfo;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.lyra2.ChannelBinding;
import app.message3.LyraUtils;
import cast.control.DeviceRegistry;

/**
 * The remote photo pick as CallProvider reaches it (takePhotoFromSynergy, takePhotoCancel,
 * isTakingPhoto, registerTakingPhone), and on the picking side which peers have the picker open
 * here (LoadFileRemoteHelper).
 */
public final class MirrorCallbacks {
    private static final MirrorCallbacks INSTANCE = new MirrorCallbacks();
    private final Set<String> pickingDevices = ConcurrentHashMap.newKeySet();
    private final Set<String> takingIds = ConcurrentHashMap.newKeySet();
    private final Set<IBinder> takingPhotoWatchers = ConcurrentHashMap.newKeySet();

    private MirrorCallbacks() {
    }

    public static MirrorCallbacks getInstance() {
        return INSTANCE;
    }

    /** Blocks until the peer sends the photo back or gives up; id is the peer's device id. */
    public ClipData takePhoto(String callingPackage, int displayId, String id) {
        takingIds.add(String.valueOf(id));
        try {
            return LoadFileLocalHelper.getInstance().takeRemotePhoto(callingPackage, displayId, id);
        } finally {
            takingIds.remove(String.valueOf(id));
        }
    }

    public void cancelTakePhoto(String callingPackage, int displayId, String id) {
        LoadFileLocalHelper.getInstance().cancelForCaller(callingPackage, displayId, id);
    }

    public boolean isTakingPhoto(String id) {
        return takingIds.contains(String.valueOf(id));
    }

    /** The caller's token, held while it waits for a photo. */
    public void registerTakingPhoto(IBinder callback) {
        if (callback != null) {
            takingPhotoWatchers.add(callback);
        }
    }

    public void unregisterTakingPhoto(IBinder callback) {
        if (callback != null) {
            takingPhotoWatchers.remove(callback);
        }
    }

    public void setPicking(String deviceId, boolean picking) {
        if (picking) {
            pickingDevices.add(deviceId);
        } else if (deviceId == null) {
            // A cancel with no device (an account change) ends every pick.
            pickingDevices.clear();
        } else {
            pickingDevices.remove(deviceId);
        }
    }

    public boolean isPicking(String deviceId) {
        return pickingDevices.contains(deviceId);
    }

    /**
     * The connected Lyra phones and pads that takePhoto can ask, each as deviceId, deviceName and
     * deviceType.
     */
    public ArrayList<SynergyDeviceInfo> getSynergyDevices() {
        ArrayList<SynergyDeviceInfo> devices = new ArrayList<>();
        for (String deviceId : LyraUtils.getConnectedDeviceIds()) {
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            TrustedDeviceInfo info = binding != null ? binding.getTrustedDevice() : null;
            if (info == null || !(LyraUtils.isAndroidPhone(info) || LyraUtils.isAndroidPad(info))) {
                continue;
            }
            SynergyDeviceInfo device = new SynergyDeviceInfo();
            device.getBundle().putString("deviceId", deviceId);
            device.getBundle().putString("deviceName", info.getDeviceName());
            device.getBundle().putInt("deviceType", info.getDeviceType());
            devices.add(device);
        }
        return devices;
    }

    /**
     * A connected Android peer terminal can take the photo; with includeLyra a Lyra phone or pad
     * counts too.
     */
    public boolean isSupportTakePhoto(boolean includeLyra) {
        if (ConnectionManagerImpl.getInstance().findPcGroupTerminal() != null) {
            return true;
        }
        return includeLyra && !getSynergyDevices().isEmpty();
    }
}
