package app.statusbar;

import java.util.Objects;

public class DeviceType {
    /**
     * Indexed by the deviceType number, from 0 "unknown" to 8 "sound_box_group".
     */
    public static final String[] TYPE_NAMES;
    public final String deviceId;
    public final String deviceName;
    public final int deviceType;
    public final String deviceTypeName;
    public final int status;
    public final String tag;

    static {
        String[] strArr = new String[9];
        TYPE_NAMES = strArr;
        strArr[0] = "unknown";
        strArr[1] = "phone";
        strArr[2] = "pad";
        strArr[3] = "tv";
        strArr[4] = "pc";
        strArr[5] = "car";
        strArr[6] = "wireless_headset";
        strArr[7] = "sound_box";
        strArr[8] = "sound_box_group";
    }

    /**
     * The four strings must be non-null. deviceType and status are stored unchecked, so deviceType
     * may lie outside TYPE_NAMES.
     */
    public DeviceType(String deviceId, String deviceName, int deviceType, String deviceTypeName, int status, String tag) {
        this.deviceId = deviceId;
        Objects.requireNonNull(this.deviceId);
        this.deviceName = deviceName;
        Objects.requireNonNull(this.deviceName);
        this.deviceTypeName = deviceTypeName;
        Objects.requireNonNull(this.deviceTypeName);
        this.tag = tag;
        Objects.requireNonNull(this.tag);
        this.deviceType = deviceType;
        this.status = status;
    }

    /**
     * Out-of-range values map to "unknown": nameOf(9) and nameOf(-1) both return it.
     */
    public static String nameOf(int i) {
        return (i < 0 || i > 8) ? TYPE_NAMES[0] : TYPE_NAMES[i];
    }
}
