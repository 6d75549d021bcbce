package app.mirror.util;

import android.content.ComponentName;
import android.content.Context;

public abstract class ComponentSwitcher {
    public static void disableComponent(Context context, String className) {
        setComponentEnabled(context, className, false);
    }

    public static void enableComponent(Context context, String className) {
        setComponentEnabled(context, className, true);
    }

    /**
     * The string is a class name in this app's package. States 1 and 2 mean enabled and disabled;
     * flag 1 keeps the app process from being killed.
     */
    public static void setComponentEnabled(Context context, String className, boolean enabled) {
        Context applicationContext = context.getApplicationContext();
        ComponentName componentName = new ComponentName(applicationContext, className);
        applicationContext.getPackageManager().setComponentEnabledSetting(componentName, enabled ? 1 : 2, 1);
    }
}
