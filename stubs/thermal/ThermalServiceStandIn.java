// Stand-in for the power keeper's thermal service (com.miui.powerkeeper/.thermal.ThermalService): keeps
// the thermal state, the temperature and whether a cast runs with the camera (initially from system
// properties "persist.thermal.state", "persist.thermal.temperature", "persist.thermal.casting_camera");
// the setters, called by a run or a test, tell the registered listeners.
package thermal;

import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThermalServiceStandIn extends IThermalService.Stub {
    public static final String PACKAGE = "com.miui.powerkeeper";
    public static final String CLASS = "com.miui.powerkeeper.thermal.ThermalService";
    private static ThermalServiceStandIn instance;

    private final List<IThermalListener> listeners = new CopyOnWriteArrayList<>();
    private String state = SystemProperties.get("persist.thermal.state", "normal");
    private int temperature = SystemProperties.getInt("persist.thermal.temperature", 35);
    private int castingWithCamera = SystemProperties.getInt("persist.thermal.casting_camera", 0);

    public static synchronized ThermalServiceStandIn get() {
        if (instance == null) {
            instance = new ThermalServiceStandIn();
        }
        return instance;
    }

    @Override
    public int isInCastingWithCamera() {
        return castingWithCamera;
    }

    @Override
    public void registerThermalListener(int[] types, IThermalListener listener) {
        listeners.add(listener);
    }

    public void setCastingWithCamera(int state) {
        castingWithCamera = state;
    }

    public void setThermalState(String newState) throws RemoteException {
        state = newState;
        for (IThermalListener l : listeners) {
            l.onThermalStateChanged(newState);
        }
    }

    public void setTemperature(int newTemperature) throws RemoteException {
        temperature = newTemperature;
        for (IThermalListener l : listeners) {
            l.onTemperatureChanged(newTemperature);
        }
    }

    public String getThermalState() {
        return state;
    }

    public int getTemperature() {
        return temperature;
    }
}
