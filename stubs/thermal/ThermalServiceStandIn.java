// Stand-in for the power keeper's thermal service (com.miui.powerkeeper/.thermal.ThermalService):
// whether a cast runs with the camera comes from system property "persist.thermal.casting_camera"
// (default 0); the thermal state never changes on this host, so a registered listener is never called.
package thermal;

import android.os.SystemProperties;

public class ThermalServiceStandIn extends IThermalService.Stub {
    public static final String PACKAGE = "com.miui.powerkeeper";
    public static final String CLASS = "com.miui.powerkeeper.thermal.ThermalService";
    private static ThermalServiceStandIn instance;

    public static synchronized ThermalServiceStandIn get() {
        if (instance == null) {
            instance = new ThermalServiceStandIn();
        }
        return instance;
    }

    @Override
    public int isInCastingWithCamera() {
        return SystemProperties.getInt("persist.thermal.casting_camera", 0);
    }

    @Override
    public void registerThermalListener(int[] types, IThermalListener listener) {
    }
}
