/*
 * Posts the text-extract notification through NotificationUtils, then inflates its custom content
 * view to check that the icon slot holds the drawable resource given in the data, and cancels the
 * notification at the end.
 */
package app.mirror.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.notification.CustomNotificationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The text-extract notification shows its own view: the device's icon, the title and the text.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    @Test
    public void textExtractNotificationShowsDeviceIcon() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        CustomNotificationData data = new CustomNotificationData();
        data.setTitle("Got text from Desk PC");
        data.setContent("call 555 0100");
        data.setIconRes(R.drawable.ic_class_pc);
        NotificationUtils.showTextExtractNotification(app, data);

        // The notification is looked up under id 13, so the test fails if
        // showTextExtractNotification posts under another id.
        Notification notification = shadowOf(app.getNotificationManager()).getNotification(13);
        // Applying the RemoteViews into a throwaway FrameLayout parent builds a real view tree
        // whose children can be looked up.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        ImageView icon = view.findViewById(R.id.icon);
        assertEquals(R.drawable.ic_class_pc, shadowOf(icon.getDrawable()).getCreatedFromResId());
        NotificationUtils.cancelTextExtractNotification(app);
        // Idling the main looper runs any work the cancel posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
