// Stand-in for the kit service framework's foreground notice (internal.core.kit.ForegroundNotification):
// a low-importance channel and an ongoing notification for the kit service.
package internal.core.kit;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ForegroundNotification {
    private static final String CHANNEL_ID = "kit_service";
    private static final int ID = 0x4b17;

    private ForegroundNotification() {
    }

    public static int getId() {
        return ID;
    }

    public static Notification create(Application application) {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Kit service",
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(application, CHANNEL_ID)
                .setSmallIcon(application.getApplicationInfo().icon != 0 ? application.getApplicationInfo().icon : android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(application.getApplicationInfo().loadLabel(application.getPackageManager()))
                .setOngoing(true)
                .build();
    }
}
