// Stand-in for the OS vendor framework's themed app icons (miui.content.res.IconCustomizer): no theme,
// so the customized icon is the app's own icon from the package manager.
package miui.content.res;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class IconCustomizer {
    public static Drawable getCustomizedIcon(Context context, String packageName, String activityName, Drawable original) {
        if (original != null) {
            return original;
        }
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
