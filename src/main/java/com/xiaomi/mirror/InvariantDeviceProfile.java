/*
 * Reads the real size of the default display once and builds a landscape and a portrait
 * DeviceProfile from it. A later getDeviceProfile call picks one of the two by the current
 * orientation and asks it for a profile adjusted to a SinkConfig.
 */
package com.xiaomi.mirror;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.mirror.sink.SinkConfig;

public class InvariantDeviceProfile {
    public final DeviceProfile landscapeProfile;
    public final int largeSide;
    public final DeviceProfile portraitProfile;
    public final int smallSide;

    public InvariantDeviceProfile(Context context) {
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        // Taking min and max makes both fields independent of the rotation at construction: a 1080
        // by 2400 reading and a 2400 by 1080 reading both give 1080 and 2400.
        this.smallSide = Math.min(realSize.x, realSize.y);
        this.largeSide = Math.max(realSize.x, realSize.y);
        this.landscapeProfile = new DeviceProfile(context, this, this.largeSide, this.smallSide, true, true, false, false, 2.1666667F);
        this.portraitProfile = new DeviceProfile(context, this, this.smallSide, this.largeSide, false, true, false, false, 2.1666667F);
    }

    public DeviceProfile getDeviceProfile(Context context, SinkConfig config) {
        // A value of 2 is Configuration.ORIENTATION_LANDSCAPE; any other value, including
        // undefined, uses the portrait profile.
        if (context.getResources().getConfiguration().orientation == 2) {
            return this.landscapeProfile.getConfigurationDeviceProfile(context, config);
        }
        return this.portraitProfile.getConfigurationDeviceProfile(context, config);
    }
}
