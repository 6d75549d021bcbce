// Stand-in for the OS vendor framework's settings helpers (android.provider.SystemSettings): the
// user-set device name, from Settings.Global "device_name", else the model.
package android.provider;

import android.content.Context;
import android.os.Build;

public class SystemSettings {
    public static class System {
        public static String getDeviceName(Context context) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return name == null || name.isEmpty() ? Build.MODEL : name;
        }
    }
}
