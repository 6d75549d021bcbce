package miui.hardware.input;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MiuiInputManager {
    /**
     * Each flag is a distinct bit, so flags combine with OR; SHARE | KEY gives 0x5.
     */
    public static final int DEVICE_SHARE_FLAG_SHARE = 0x1;
    public static final int DEVICE_SHARE_FLAG_CURSOR_POSITION = 0x2;
    public static final int DEVICE_SHARE_FLAG_KEY = 0x4;
    public static final int DEVICE_SHARE_FLAG_MOTION = 0x8;
    public static final int DEVICE_SHARE_FLAG_POINTER_COUNT = 0x10;

    /**
     * Message types are sequential values, not bits; each type's matching flag is 1 << type, so
     * MOTION 3 gives 0x8.
     */
    public static final int DEVICE_SHARE_MESSAGE_TYPE_SHARE = 0x0;
    public static final int DEVICE_SHARE_MESSAGE_TYPE_CURSOR_POSITION = 0x1;
    public static final int DEVICE_SHARE_MESSAGE_TYPE_KEY = 0x2;
    public static final int DEVICE_SHARE_MESSAGE_TYPE_MOTION = 0x3;
    public static final int DEVICE_SHARE_MESSAGE_TYPE_POINTER_COUNT = 0x4;

    /**
     * With source retention, these annotations are discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceShareFlag {
    }
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceShareMessageType{}

    public interface DeviceShareStateChangedListener{
        void onSocketBroken();
    }

    private static final MiuiInputManager INSTANCE = new MiuiInputManager();

    public static MiuiInputManager getInstance() {
        return INSTANCE;
    }

    /**
     * Version 2: a keyboard is shared as a virtual HID device (com.android.commands.hid), which is
     * the one way of sharing this stand-in's host offers.
     */
    public int getDeviceShareVersion() {
        return 2;
    }

    /** The OS pointer isn't modelled on this host: the call succeeds. */
    public boolean setCursorPosition(float x, float y) {
        return true;
    }

    public boolean hideCursor() {
        return true;
    }

    public void setTouchpadButtonState(int flags, boolean touchpadButtonState) { }

    private ParcelFileDescriptor deviceShareSocket;
    private int deviceShareFlags;
    private DeviceShareStateChangedListener deviceShareListener;

    /**
     * Keeps the socket end, flags and listener: the input system writes the pad's own input to that end
     * as records (an int type first, DEVICE_SHARE_MESSAGE_TYPE_*) for the flags set, and tells the
     * listener when the socket breaks. A run plays that part through the getters.
     */
    public void setDeviceShareListener(@Nullable ParcelFileDescriptor serverSocket, int state, @Nullable DeviceShareStateChangedListener listener, @Nullable Handler handler) {
        deviceShareSocket = serverSocket;
        deviceShareFlags = state;
        deviceShareListener = listener;
    }

    public ParcelFileDescriptor getDeviceShareSocket() {
        return deviceShareSocket;
    }

    public int getDeviceShareFlags() {
        return deviceShareFlags;
    }
}
