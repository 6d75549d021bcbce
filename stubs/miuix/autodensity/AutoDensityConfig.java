// Stand-in for the OS vendor UI library's auto-density setup (miuix.autodensity.AutoDensityConfig):
// remembers whether the application asked for density adaption; the display density stays as it is.
package miuix.autodensity;

import android.app.Application;

public class AutoDensityConfig {
    private static boolean adapting;

    public static void init(Application application) {
        adapting = application instanceof IDensity && ((IDensity) application).shouldAdaptAutoDensity();
    }

    public static boolean isAdapting() {
        return adapting;
    }
}
