/*
 * Sends status bar requests on behalf of the app. showToastWithIntent packs a category, a
 * duration, JSON params and an optional intent into a Bundle and hands it to a StatusBarManager
 * method found by reflection. updateConnectionStatus writes a DeviceType's fields to a content
 * provider, sending the shared TOKEN binder as an extra. Both ignore failures.
 */
package app.statusbar;

import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.Objects;

public class StatusBarHelper {
    /**
     * One binder is shared by every instance and sent as the "token" extra on each status update.
     */
    public static final IBinder TOKEN = new Binder();
    public final Context context;
    public final StatusBarManager statusBarManager;

    public StatusBarHelper(Context context) {
        Objects.requireNonNull(context);
        // Keeps the application context, so the helper does not hold an Activity.
        this.context = context.getApplicationContext();
        statusBarManager = (StatusBarManager) context.getSystemService("statusbar");
    }

    public void showToast(String category, StatusBarParams params, long duration) {
        showToastWithIntent(category, params, null, duration);
    }

    public void showToastWithIntent(String category, StatusBarParams params, PendingIntent pendingIntent, long duration) {
        Objects.requireNonNull(category);
        Objects.requireNonNull(params);

        Bundle bundle = new Bundle();
        bundle.putString("strong_toast_category", category);
        if (pendingIntent != null) {
            bundle.putParcelable("target", pendingIntent);
        }
        // A duration of zero or less becomes 10000. For example, passing 0 stores 10000.
        if (duration <= 0) duration = 10000L;
        bundle.putLong("duration", duration);
        // StatusBarParams.toString gives the JSON form, with "left" and "right" keys.
        bundle.putString("param", params.toString());
        bundle.putString("package_name", this.context.getPackageName());
        bundle.putString("status_bar_strong_toast", "show_custom_strong_toast");

        // setStatus is not in the public SDK, so it is looked up reflectively
        try {
            Method method = StatusBarManager.class.getMethod("setStatus", int.class, String.class, Bundle.class);
            // Any exception, including a missing method, is swallowed, so no toast appears and the
            // caller is not told.
            method.invoke(statusBarManager, 1, "strong_toast_action", bundle);
        } catch (Exception e) {
            // ignore
        }
    }

    public void updateConnectionStatus(DeviceType deviceType) {
        Objects.requireNonNull(deviceType);

        Uri uri = Uri.parse("content://com.xiaomi.lyra/conn_status");
        ContentValues values = new ContentValues();
        values.put("device_id", deviceType.deviceId);
        values.put("device_name", deviceType.deviceName);
        values.put("device_type", deviceType.deviceType);
        values.put("device_type_name", deviceType.deviceTypeName);
        values.put("status", deviceType.status);
        values.put("tag", deviceType.tag);

        Bundle extras = new Bundle();
        extras.putBinder("token", TOKEN);
        try {
            // Uses the ContentResolver update overload that takes a Bundle of extras.
            // NullPointerException and IllegalArgumentException are ignored, so the status write
            // may be dropped without notice.
            context.getContentResolver().update(uri, values, extras);
        } catch (NullPointerException | IllegalArgumentException e) {
            // ignore
        }
    }
}
