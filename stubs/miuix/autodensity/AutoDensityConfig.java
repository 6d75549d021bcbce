// Stand-in for the OS vendor UI library's auto-density setup (miuix.autodensity.AutoDensityConfig):
// the display density stays as it is, whether or not the application asks for density adaption.
package miuix.autodensity;

import android.app.Application;

public class AutoDensityConfig {
    public static void init(Application application) {
    }
}
