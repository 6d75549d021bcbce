/*
 * Reads hidden UserHandle and Intent constants reflectively when the class loads, keeping
 * hardcoded fallbacks when a read fails. It also checks whether the current foreground user is the
 * owner.
 */
package app.mirror.util;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

public abstract class MultiUserUtils {
    //int型的userCurrent、NULL、OWNER：-2为当前用户，-10000为空用户，0为机主
    public static int userCurrent = getUserHandleInt("USER_CURRENT", -2);
    public static int USER_NULL = getUserHandleInt("USER_NULL", -10000);
    public static int USER_OWNER = getUserHandleInt("USER_OWNER", 0);

    public static String ACTION_USER_SWITCHED = getIntentString("ACTION_USER_SWITCHED", "android.intent.action.USER_SWITCHED");
    public static String EXTRA_USER_HANDLE = getIntentString("EXTRA_USER_HANDLE", "android.intent.extra.user_handle");

    public static boolean isCurrentUserOwner() {
        // A null parameter-type array selects the no-argument getCurrentUser.
        Integer currentUser = (Integer) ReflectionUtils.invokeStaticMethod(ActivityManager.class, "getCurrentUser", (Class[]) null);
        Log.i("MultiUserUtils", "myUserId: " + currentUser);
        if (currentUser == null) {
            // A null result from the reflective call counts as the owner.
            return true;
        }
        // USER_OWNER is 0 unless the reflective read gave another value.
        return currentUser.intValue() == USER_OWNER;
    }

    /**
     * Any exception during the reflective read returns the fallback defaultValue.
     */
    public static String getIntentString(String fieldName, String defaultValue) {
        String value;
        try {
            value = (String) ReflectionUtils.getStaticFieldValueTyped(Intent.class, fieldName, Integer.TYPE);
        } catch (Exception e) {
            // Failures are logged at debug level with the field name as the message.
            Log.d("MultiUserUtils", fieldName, e);
            value = defaultValue;
        }
        return value;
    }

    /**
     * Any exception returns the given defaultValue, so the static fields above never fail class
     * loading.
     */
    public static int getUserHandleInt(String fieldName, int defaultValue) {
        try {
            // A null field value makes intValue throw, which is caught, so the default is
            // returned.
            return ((Integer) ReflectionUtils.getStaticFieldValueTyped(UserHandle.class, fieldName, Integer.TYPE)).intValue();
        } catch (Exception e) {
            Log.d("MultiUserUtils", fieldName, e);
            return defaultValue;
        }
    }
}
