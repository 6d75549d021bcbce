/*
 * Shares a keyboard with a peer by opening a local virtual HID device and keeping a static flag
 * for whether sharing is active. openVirtualHid builds the device with a callback and hands it to
 * HidManager. The open and error callbacks answer the peer on the channel, using one response
 * object set to SUCCESS or FAILED. The open and close callbacks also update the flag and a secure
 * setting. Both close methods do nothing unless HidManager holds a device; otherwise they close it
 * and send a share request with false, one over a channel and one by device id.
 */
package cast.control;

import android.provider.Settings;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.ShareKeyboardRequestMessage;
import com.xiaomi.mirror.message.ShareKeyboardResponseMessage;
import com.xiaomi.mirror.message.proto.ShareKeyboard;

import app.mirror.share.KeyboardShareController;

import app.mirror.util.FusionUtils;

import app.lyra3.LyraManager;

public abstract class HidKeyboardManager {

    /**
     * Set by the device callbacks through setKeyboardShared. An open error leaves it unchanged.
     */
    public static boolean keyboardShared = false;

    /**
     * Returns the value it was given, so a caller can set the flag and test it in one expression.
     */
    public static boolean setKeyboardShared(boolean keyboardShared) {
        HidKeyboardManager.keyboardShared = keyboardShared;
        return keyboardShared;
    }

    public static void closeVirtualHid(Channel channel) {
        Device device = HidManager.getInstance().getDevice();
        if (device != null) {
            device.close();
            ShareKeyboardRequestMessage request = ShareKeyboardRequestMessage.create(false);
            LyraManager.getInstance().sendMessage(channel, request);
        }
    }

    public static void closeVirtualHidForDevice(String deviceId) {
        Device device = HidManager.getInstance().getDevice();
        if (device != null) {
            device.close();
            ShareKeyboardRequestMessage request = ShareKeyboardRequestMessage.create(false);
            FusionUtils.sendMessage(request, deviceId);
        }
    }

    public static void openVirtualHid(Channel channel) {
        ShareKeyboardResponseMessage response = ShareKeyboardResponseMessage.create();
        // The numeric constructor arguments are passed as they stand. setDevice below hands the
        // device to HidManager, and this method sends no response itself.
        Device device = new Device(2, "Virtual HID", 10007, 25719, 6, KeyboardShareController.hidReportDescriptor, null, null, null, new Device.ShareDeviceCallback() {
            @Override
            public void onDeviceOpen() {
                MirrorLogger.debug3("HidKeyBoradSharedManager", "Device Open success!");
                setKeyboardShared(true);
                response.setResult(ShareKeyboard.KeyboardResponse.Result.SUCCESS);
                LyraManager.getInstance().sendMessage(channel, response);
                // If the soft keyboard is set to show alongside a hardware keyboard, that setting
                // is turned off. mirror_hid_device_opened is then set to 1 as a marker.
                if (Settings.Secure.getInt(Mirror.getApp().getContentResolver(), "show_ime_with_hard_keyboard", 0) == 1) {
                    Settings.Secure.putInt(Mirror.getApp().getContentResolver(), "show_ime_with_hard_keyboard", 0);
                }
                Settings.Secure.putInt(Mirror.getApp().getContentResolver(), "mirror_hid_device_opened", 1);
            }

            @Override
            public void onDeviceClose() {
                // Closing clears the flag and the marker setting but sends nothing to the peer.
                MirrorLogger.debug3("HidKeyBoradSharedManager", "Device closed!");
                setKeyboardShared(false);
                Settings.Secure.putInt(Mirror.getApp().getContentResolver(), "mirror_hid_device_opened", 0);
            }

            @Override
            public void onDeviceError() {
                // An error answers the peer with FAILED but leaves keyboardShared as it was.
                MirrorLogger.debug3("HidKeyBoradSharedManager", "Device Open error!");
                response.setResult(ShareKeyboard.KeyboardResponse.Result.FAILED);
                LyraManager.getInstance().sendMessage(channel, response);
            }
        });

        HidManager.getInstance().setDevice(device);
    }

    public static boolean isKeyboardShared() {
        return keyboardShared;
    }

}
