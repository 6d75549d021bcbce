/*
 * Checks that a notification is forwarded to a PC peer joined through PeerFixture and then
 * dismissed by it. The notification listener service is created and registered as the bound
 * service for its component. A chat package is installed, and a notification posted to the
 * listener must arrive at the PC as a NotificationPostMessage titled Ann. The PC then sends a
 * delete interaction with that post's id, and the test waits until the listener's
 * activeNotifications no longer has that id.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.notification.MirrorNotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Through a PC peer: a posted notification reaches the PC, and the PC dismisses it again. */
@RunWith(RobolectricTestRunner.class)
public class RelayNotificationPeerTest {

    @Test
    public void postedNotificationReachesPcWhichDismissesIt() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MirrorNotificationListenerService.class);
        MirrorNotificationListenerService listener =
                Robolectric.buildService(MirrorNotificationListenerService.class, bind).create().get();
        // Registering this instance's binder for the listener component means binding to that
        // component inside the app reaches the listener the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorNotificationListenerService.class), listener.onBind(bind));
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // The posting package com.example.chat is installed so the package manager knows it when
        // the notification is handled.
        shadowOf(app.getPackageManager()).installPackage(chat);

        // try-with-resources closes the fixture, so the PC leaves again even when an assertion or
        // wait fails.
        try (PeerFixture pc = PeerFixture.joinPc("pc-notes", "Desk PC", true)) {
            Notification notification = new Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("lunch?").build();
            // The notification has id 7 and is posted under this process's uid and user, with the
            // current time as post time.
            listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                    Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
            // The post is read only after await has seen it arrive at the PC, since delivery to
            // the fixture is not immediate.
            PeerFixture.await("the post at the PC", () -> pc.received(NotificationPostMessage.class) != null);
            NotificationPostMessage post = pc.received(NotificationPostMessage.class);
            assertEquals("Ann", post.title);

            NotificationInteractionMessage press = new NotificationInteractionMessage();
            press.type = NotificationInteractionMessage.TYPE_BUTTON_ACTION;
            press.messageId = post.id;
            press.buttonId = "0";
            NotificationInteractionMessage dismissed = new NotificationInteractionMessage();
            dismissed.type = NotificationInteractionMessage.TYPE_DELETE_MSG;
            // The delete refers to the notification by the id the PC got in the post, the same key
            // the final wait looks up in activeNotifications.
            dismissed.messageId = post.id;
            pc.send(dismissed);
            PeerFixture.await("the dismissal", () -> !listener.activeNotifications.containsKey(post.id));
        }
    }
}
