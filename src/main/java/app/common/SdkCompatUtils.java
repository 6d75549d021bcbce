/*
 * Wraps two platform calls whose form depends on the running API level; each logs and returns
 * early when given null.
 */
package app.common;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public abstract class SdkCompatUtils {
    private static final String TAG = "SDKCompatUtils";

    /**
     * 注册广播
     *
     * @param context 注册广播的上下文
     * @param receiver 广播接收器
     * @param filter 广播过滤器
     * @param broadcastPermission 权限
     * @param scheduler 处理广播的Handler
     * @param flags 是否对其他app暴露
     */
    public static Intent registerReceiverCompat(Context context,
                                                BroadcastReceiver receiver,
                                                IntentFilter filter,
                                                String broadcastPermission,
                                                Handler scheduler,
                                                int flags) {
        // Null is returned here as well, so callers cannot tell this case from a plain null result
        // of registerReceiver.
        if (context == null) {
            Logger2.error(TAG, "Receiver registering failed. Context is null.");
            return null;
        }
        // On TIRAMISU (API 33) and later, flags such as the exported or not-exported choice are
        // passed through. Older releases lack that overload, so flags is dropped there. The
        // returned Intent is whatever registerReceiver returns, for example a current sticky
        // broadcast or null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags)
                : context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    /**
     * 设置通知后台跳转权限
     *
     * @param options PendingIntent 参数
     */
    public static void setBackgroundActivityStartMode(ActivityOptions options) {
        if (options == null) {
            Logger2.error(TAG, "PendingIntent set activity start mode failed. "
                    + "ActivityOptions is null.");
            return;
        }
        // The background start mode setter exists only from UPSIDE_DOWN_CAKE (API 34); on older
        // releases the options are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
    }
}
