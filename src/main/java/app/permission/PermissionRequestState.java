/*
 * Tracks in a static flag whether a screen permission request has started, and closes the
 * permission UI on demand. closeActivity relaunches CheckPermissionActivity with an exit marker
 * only while the flag is set, and then, whether or not it is set, asks PermissionUtils to dismiss
 * the guide dialog.
 */
package app.permission;

import android.content.Intent;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.activity.PermissionDataInfo;
import com.xiaomi.mirror.permission.CheckPermissionActivity;

public abstract class PermissionRequestState {
    public static boolean requesting;

    public static void markRequesting() {
        requesting = true;
    }

    public static void clearRequesting() {
        MirrorLogger.debug3("CheckPermissionInfo", "clearRequesting");
        requesting = false;
    }

    public static void closeActivity() {
        // The flag is not cleared here, so clearRequesting must be called separately.
        if (requesting) {
            MirrorLogger.debug3("CheckPermissionInfo", "try to close CheckPermissionActivity");
            Intent intent = new Intent(Mirror.getApp(), CheckPermissionActivity.class);
            PermissionDataInfo dataInfo = new PermissionDataInfo.Builder().setExit(true).build();
            intent.putExtra("extra_key_data", dataInfo);
            // CLEAR_TOP reuses the running activity instead of stacking a new one, and NEW_TASK is
            // needed because the start comes from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Mirror.getApp().startActivity(intent);
        }
        PermissionUtils.dismissDialog();
    }
}
