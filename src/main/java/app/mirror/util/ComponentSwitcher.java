/*
 * Turns one component of this app on or off in the package manager, looked up by its class name.
 */
package app.mirror.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class ComponentSwitcher {
    public static void disableComponent(Context context, String className) {
        setComponentEnabled(context, className, false);
    }

    public static void enableComponent(Context context, String className) {
        setComponentEnabled(context, className, true);
    }

    public static void setComponentEnabled(Context context, String className, boolean enabled) {
        // Built from the application context, so the ComponentName always names this app's own
        // package.
        Context applicationContext = context.getApplicationContext();
        ComponentName componentName = new ComponentName(applicationContext, className);
        // The explicit enabled or disabled state overrides the manifest setting, and DONT_KILL_APP
        // keeps the app's process running while it changes.
        applicationContext.getPackageManager().setComponentEnabledSetting(componentName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
