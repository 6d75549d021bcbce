package app.mirror.util;

import android.content.ComponentName;
import android.content.Context;

public abstract class ComponentSwitcher {
    public static void disableComponent(Context context, String str) {
        setComponentEnabled(context, str, false);
    }

    public static void enableComponent(Context context, String str) {
        setComponentEnabled(context, str, true);
    }

    /**
     * The string is a class name in this app's package. States 1 and 2 mean enabled and disabled;
     * flag 1 keeps the app process from being killed.
     */
    public static void setComponentEnabled(Context context, String str, boolean z) {
        Context applicationContext = context.getApplicationContext();
        ComponentName componentName = new ComponentName(applicationContext, str);
        applicationContext.getPackageManager().setComponentEnabledSetting(componentName, z ? 1 : 2, 1);
    }
}
