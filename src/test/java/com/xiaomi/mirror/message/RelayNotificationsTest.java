/*
 * Covers notification traffic between this side and a PC joined through SentMessages, plus the
 * broadcasts for custom notifications and the call that continues on a pad. Setup creates and
 * binds the listener service, starts MainService, joins the PC and installs the chat package.
 * Three tests post StatusBarNotifications to the listener, read the resulting
 * NotificationPostMessage from out, and send an interaction with that post's id back through
 * MessageHandlerImpl, then check the started activity. The other two drive broadcasts or a
 * call-provider method and check the started activity, the exit dialog or the message sent to the
 * pad.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.notification.MirrorNotificationListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Posted notifications reach the PC and its clicks (button, body, open on a new PC screen) come back; the custom-notification actions run. */
@RunWith(RobolectricTestRunner.class)
public class RelayNotificationsTest {
    private Mirror app;
    private SentMessages out;
    private Terminal pc;
    private MirrorNotificationListenerService listener;

    @Before
    public void start() {
        app = Mirror.getApp();
        Intent bind = new Intent(app, MirrorNotificationListenerService.class);
        listener = Robolectric.buildService(MirrorNotificationListenerService.class, bind).create().get();
        // Binding to the listener component returns this instance's binder, so the app binds to
        // the same listener whose onNotificationPosted the tests call.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorNotificationListenerService.class), listener.onBind(bind));
        Robolectric.buildService(MainService.class).create();
        // The main looper is drained after MainService is created, so work it posts at startup has
        // run before the PC joins.
        shadowOf(Looper.getMainLooper()).idle();
        out = new SentMessages(app);
        pc = SentMessages.joinPeer("pc-notes", "Windows", "");
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // Every notification below is posted under com.example.chat, which is installed here so
        // the package manager knows it.
        shadowOf(app.getPackageManager()).installPackage(chat);
    }

    @Test
    public void postedNotificationReachesPcAndItsButtonRunsBack() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("chat://thread/7")).setPackage("com.example.chat");
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle("Ann").setContentText("lunch?")
                .addAction(new Notification.Action.Builder(null, "Open",
                        PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE)).build())
                .build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);

        // The post id comes from the message sent to the PC, not from the notification id 7, and
        // the interactions below must use it.
        NotificationPostMessage post = out.last(NotificationPostMessage.class);
        assertEquals("Ann", post.title);
        assertEquals(pc, out.targets.get(out.targets.size() - 1));

        NotificationInteractionMessage click = new NotificationInteractionMessage();
        click.type = NotificationInteractionMessage.TYPE_BUTTON_ACTION;
        click.messageId = post.id;
        click.buttonId = "0";
        new MessageHandlerImpl().handleMessage(pc, click);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("chat://thread/7", started.getDataString());
    }

    @Test
    public void bodyTapOnPcOpensTheContentIntent() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("chat://thread/8")).setPackage("com.example.chat");
        // tapOnPc posts notification 8 whose content intent is open, then sends a body click for
        // its post id.
        tapOnPc(NotificationInteractionMessage.TYPE_MSG_CLICK, 8, open);
        assertEquals("chat://thread/8", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newScreenTapOpensTheContentOnANewPcScreen() throws Exception {
        ComponentName thread = new ComponentName("com.example.chat", "com.example.chat.Thread");
        // The explicit Thread component is registered first so the content intent can resolve and
        // be started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(thread);
        tapOnPc(NotificationInteractionMessage.TYPE_MSG_NEW_SCREEN, 9, new Intent().setComponent(thread));
        ShadowActivity.IntentForResult started = null;
        // Opening on a new PC screen happens later. The loop advances the main looper 20 ms and
        // sleeps 20 ms per round, for up to 250 rounds, until an activity started for result shows
        // up.
        for (int i = 0; i < 250 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivityForResult();
        }
        assertEquals(thread, started.intent.getComponent());
        // A launch display id above 0 means the activity was sent to a display other than the
        // default display 0.
        assertTrue(ActivityOptions.fromBundle(started.options).getLaunchDisplayId() > 0);
        ScreenConfigurationChangedMessage screen = out.last(ScreenConfigurationChangedMessage.class);
        // The target is looked up at the screen message's own index in out.sent, because other
        // messages may have been sent after it.
        assertEquals(pc, out.targets.get(out.sent.lastIndexOf(screen)));
    }

    @Test
    public void customNotificationRunsItsIntentAndStateAsksToExitShare() {
        CustomNotificationData data = new CustomNotificationData();
        data.setType(0);
        // NEW_TASK is set because an activity started from a non-activity context needs it.
        data.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The broadcast carries notification id 13 and the data. After the looper drains, the
        // intent inside the data must be the next started activity.
        app.sendBroadcast(new Intent("miui.intent.action.MIRROR_CUSTOM_NOTIFICATION")
                .putExtra("notification_id", 13).putExtra("notification_data", data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());

        // The state broadcast has no extras. It must show an exit dialog, whose negative button
        // sends a ShareExitMessage to the PC.
        app.sendBroadcast(new Intent("miui.intent.action.MIRROR_CUSTOM_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((AlertDialog) exit).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(out.last(ShareExitMessage.class));
        assertEquals(pc, out.targets.get(out.targets.size() - 1));
    }

    @Test
    public void continueOnPadSendsTheNotificationsAppToIt() {
        Terminal pad = SentMessages.joinPeer("pad-continue", "AndroidPad", "");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("chat://thread/9")).setPackage("com.example.chat");
        Bundle extras = new Bundle();
        extras.putString("deviceId", "pad-continue");
        extras.putString("package", "com.example.chat");
        // The PendingIntent goes in under pendingIntent, together with the target deviceId and the
        // package name.
        extras.putParcelable("pendingIntent", PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The call only has to return a non-null bundle; the message sent to the pad is what shows
        // the app was handed over.
        Bundle result = app.getContentResolver().call(Uri.parse("content://com.xiaomi.mirror.callprovider"),
                "launchAppFromPendingIntent", null, extras);
        assertNotNull(result);

        SimpleEventMessage received = out.last(SimpleEventMessage.class);
        assertEquals(SimpleEventMessage.TYPE_REMOTE_NOTIFICATION_RECEIVED, received.event);
        // The string value must mention the package, and passing it as the assertion message
        // prints it when the check fails.
        assertTrue(received.strValue, received.strValue.contains("com.example.chat"));
        assertEquals(pad, out.targets.get(out.targets.size() - 1));
    }

    /** A chat notification that opens this intent is posted, and the PC sends this interaction with it. */
    private void tapOnPc(int type, int id, Intent open) {
        // The notification has a content intent but no actions, so body and new-screen taps have
        // something to open.
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Bo").setContentText("call me")
                .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE)).build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        NotificationInteractionMessage tap = new NotificationInteractionMessage();
        tap.type = type;
        // The interaction uses the id of the post just sent, so it matches this notification and
        // not one posted earlier in the same test.
        tap.messageId = out.last(NotificationPostMessage.class).id;
        new MessageHandlerImpl().handleMessage(pc, tap);
    }
}
