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

    /**
     * The fallbacks are the platform's literal action and extra strings.
     */
    public static String ACTION_USER_SWITCHED = getIntentString("ACTION_USER_SWITCHED", "android.intent.action.USER_SWITCHED");
    public static String EXTRA_USER_HANDLE = getIntentString("EXTRA_USER_HANDLE", "android.intent.extra.user_handle");

    /**
     * When the current user cannot be read, the user is treated as the owner.
     */
    public static boolean isCurrentUserOwner() {
        Integer num = (Integer) ReflectionUtils.invokeStaticMethod(ActivityManager.class, "getCurrentUser", (Class[]) null);
        Log.i("MultiUserUtils", "myUserId: " + num);
        if (num == null) {
            return true;
        }
        return num.intValue() == USER_OWNER;
    }

    /**
     * Any exception during the reflective read returns the fallback str2.
     */
    public static String getIntentString(String str, String str2) {
        String str3;
        try {
            str3 = (String) ReflectionUtils.getStaticFieldValueTyped(Intent.class, str, Integer.TYPE);
        } catch (Exception e) {
            Log.d("MultiUserUtils", str, e);
            str3 = str2;
        }
        return str3;
    }

    /**
     * Any exception returns the given default i, so the static fields above never fail class
     * loading.
     */
    public static int getUserHandleInt(String str, int i) {
        try {
            return ((Integer) ReflectionUtils.getStaticFieldValueTyped(UserHandle.class, str, Integer.TYPE)).intValue();
        } catch (Exception e) {
            Log.d("MultiUserUtils", str, e);
            return i;
        }
    }
}
