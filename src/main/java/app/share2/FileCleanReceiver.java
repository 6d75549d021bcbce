/*
 * Keeps a wake-up alarm that fires about a day later, plus a random extra of up to one hour. A
 * receiver registered at runtime takes that alarm, clears cache directory 3 only when no screen is
 * open and no cross-device share is active, then arms the next alarm. start and stop do anything
 * only when DeviceUtils2.isNotPad is true. Each start arms the alarm again with the same
 * PendingIntent, which replaces any pending alarm and so pushes the next run a day further out.
 */
package app.share2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import app.common.SdkCompatUtils;
import app.mirror.util.DeviceUtils2;
import app.common.ExecutorUtils;
import app.mirror.util.CacheDirUtils;

import mirror.display.DisplayManagerImpl;

/**
 * 当灭屏且没有分享在进行时，每隔24小时检查并清理本地文件。
 */
public class FileCleanReceiver extends BroadcastReceiver {
    private static final String FILE_CLEAN_ACTION = "com.xiaomi.mirror.file_share.FILE_CLEAN";
    /**
     * Kept so cancelAlarm can cancel the alarm. Request code 0 with the same intent and
     * FLAG_UPDATE_CURRENT makes every schedule reuse one PendingIntent.
     */
    public static PendingIntent pendingIntent;
    public static FileCleanReceiver instance;

    public static void scheduleAlarm(Context context) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        pendingIntent = PendingIntent.getBroadcast(context, 0, createCleanIntent(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 每隔24小时加1小时随机间隔
        long intervalMillis = ThreadLocalRandom.current().nextLong(TimeUnit.HOURS.toMillis(1));
        // For example, a random extra of 1,800,000 ms schedules the alarm 86,400,000 + 1,800,000 =
        // 88,200,000 ms from now, in wall-clock time, and it may fire while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1) + intervalMillis,
                pendingIntent);
    }

    public static void registerReceiver(Context context) {
        MirrorLogger.debug3("FileCleanBroadcastReceiver", "registerFileCleanReceiver");
        // The static instance makes repeated registration a no-op until unregisterReceiver clears
        // it.
        if (instance != null) {
            return;
        }
        instance = new FileCleanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FILE_CLEAN_ACTION);
        SdkCompatUtils.registerReceiverCompat(context, instance, filter, null, null, 2);
    }

    public static void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) Mirror.getApp().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            pendingIntent = null;
        }
    }

    public static void unregisterReceiver(Context context) {
        MirrorLogger.debug3("FileCleanBroadcastReceiver", "unregisterFileCleanReceiver");
        if (context == null) {
            return;
        }
        if (instance != null) {
            context.unregisterReceiver(instance);
            instance = null;
        }
    }

    /**
     * Called on every received share. Registration happens only once, but the alarm is armed again
     * on each call.
     */
    public static void start() {
        if (!DeviceUtils2.isNotPad()) return;
        registerReceiver(Mirror.getApp());
        scheduleAlarm(Mirror.getApp());
    }

    public static void stop() {
        if (!DeviceUtils2.isNotPad()) return;
        unregisterReceiver(Mirror.getApp());
        cancelAlarm();
    }

    public static Intent createCleanIntent(String targetPackageName) {
        Intent intent = new Intent();
        // The explicit package limits delivery of the alarm broadcast to this app.
        intent.setPackage(targetPackageName);
        intent.setAction(FILE_CLEAN_ACTION);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MirrorLogger.error3("FileCleanBroadcastReceiver", "do clean file:" + intent.getAction());
        if (FILE_CLEAN_ACTION.equals(intent.getAction())) {
            cleanIfIdle();
            // The next alarm is armed whether or not cleaning happens, so the check repeats
            // roughly daily until stop cancels it.
            scheduleAlarm(context);
        }
    }

    /**
     * Runs the check on the shared executor, so the broadcast callback returns without waiting for
     * file deletion.
     */
    public final void cleanIfIdle() {
        ExecutorUtils.getExecutor().execute(() -> {
            // 灭屏 且 cross file share 不在分享则清理文件
            if (DisplayManagerImpl.getInstance().countOpenScreens() == 0 && !CrossFileShareManager.getInstance().hasActiveSession()) {
                CacheDirUtils.clearCache(3);
            }
        });
    }
}
