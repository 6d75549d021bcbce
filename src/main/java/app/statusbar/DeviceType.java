/*
 * Holds one device's connection-status record, which StatusBarHelper writes to a content provider.
 * It also maps a numeric device type to a fixed name.
 */
package app.statusbar;

import java.util.Objects;

public class DeviceType {
    public static final String[] TYPE_NAMES;
    public final String deviceId;
    public final String deviceName;
    public final int deviceType;
    public final String deviceTypeName;
    public final int status;
    public final String tag;

    static {
        // The array index is the type code: 0 "unknown" up to 8 "sound_box_group".
        String[] names = new String[9];
        TYPE_NAMES = names;
        names[0] = "unknown";
        names[1] = "phone";
        names[2] = "pad";
        names[3] = "tv";
        names[4] = "pc";
        names[5] = "car";
        names[6] = "wireless_headset";
        names[7] = "sound_box";
        names[8] = "sound_box_group";
    }

    public DeviceType(String deviceId, String deviceName, int deviceType, String deviceTypeName, int status, String tag) {
        this.deviceId = deviceId;
        // The constructor throws if any string field is null. The type and status ints are not
        // checked.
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
     * A type outside 0 to 8 gives "unknown". For example, 5 gives "car" and 9 gives "unknown".
     */
    public static String nameOf(int type) {
        return (type < 0 || type > 8) ? TYPE_NAMES[0] : TYPE_NAMES[type];
    }
}
