/*
 * Runs four independent checks of messages a peer hands to MessageHandlerImpl after
 * app.createServices. A low-battery status posts notification 14, and sending the power-save
 * broadcast must then send SwitchPowerSaveModeMessage to the phone and remove it. An app search is
 * answered from launcher activities loaded into ThirdAppManager. A clipboard message sets the
 * primary clip and shows a toast naming the peer's model. An invisible-mode tip shows a dialog
 * whose positive button opens a settings activity.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.relay.AppSearchHelper;

import app.remote.ResourceManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/** A peer's app search, low-battery notice, clipboard and invisible-mode tips, each from the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class RelayPeerNoticesTest {
    private Mirror app;
    private SentMessages out;
    /**
     * A peer made with Terminal.forId without joining. The search, clipboard and tip tests use it,
     * and the search reply must be addressed to it.
     */
    private final Terminal peer = Terminal.forId("peer-notice");

    @Before
    public void start() {
        app = Mirror.getApp();
        app.createServices();
        out = new SentMessages(app);
    }

    @Test
    public void lowBatteryNoticeButtonAsksPeerToSavePower() {
        Terminal phone = SentMessages.joinPeer("phone-battery", "AndroidPhone", "");
        LowBatteryStatusMessage status = new LowBatteryStatusMessage();
        status.showNotification = true;
        status.lowBatteryThreshold = 20;
        new MessageHandlerImpl().handleMessage(phone, status);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 14 is the low-battery notice, and the same id must be gone once the
        // power-save broadcast is handled.
        assertNotNull(shadowOf(nm).getNotification(14));

        // The test sends the enable broadcast directly instead of pressing the notification
        // button.
        app.sendBroadcast(new Intent("com.xiaomi.mirror.action.ENABLE_REMOTE_POWER_SAVE_MODE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(out.last(SwitchPowerSaveModeMessage.class).enablePowerSaveMode);
        assertEquals(phone, out.targets.get(out.targets.size() - 1));
        assertNull(shadowOf(nm).getNotification(14));
    }

    @Test
    public void appSearchRepliesWithMatchingApp() {
        ActivityInfo main = new ActivityInfo();
        main.packageName = "com.example.notes";
        main.name = "com.example.notes.Main";
        main.nonLocalizedLabel = "Notes";
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = main.packageName;
        UserHandle user = Process.myUserHandle();
        // LauncherActivityInfo is built through ReflectionHelpers from the app context and an
        // internal info whose incremental state is not loading, with progress 1.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(main, new IncrementalStatesInfo(false, 1f, 0), user)));
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(user, info);
        // reloadAppInfos runs after the activity is added, so the Notes app is loaded before the
        // search is handled.
        ThirdAppManager.getInstance().reloadAppInfos();

        SearchAppMessage search = new SearchAppMessage();
        search.sessionId = 7;
        // The keyword has spaces around it. The reply must echo it unchanged, and the match must
        // still find com.example.notes.
        search.keyword = " notes ";
        new MessageHandlerImpl().handleMessage(peer, search);
        // The search runs on AppSearchHelper's handler looper, which is drained before the reply
        // is read from out.
        shadowOf(AppSearchHelper.getInstance().handler.getLooper()).idle();

        SearchAppResponseMessage reply = out.last(SearchAppResponseMessage.class);
        assertEquals(7, reply.sessionId);
        assertEquals(" notes ", reply.keyword);
        ArrayList<String> ids = new ArrayList<>();
        // The reply's app ids are gathered into a list so a failing contains check prints all of
        // them.
        reply.appDataList.forEach(d -> ids.add(d.id));
        assertEquals(peer, out.targets.get(out.targets.size() - 1));
        assertTrue(ids.toString(), ids.contains("com.example.notes"));
    }

    @Test
    public void clipboardFromPeerIsSetAndTipped() {
        ClipDataMessage.Data text = new ClipDataMessage.Data();
        text.type = 0;
        // The clip has one data item with UTF-8 content, and it is read back as text from the
        // primary clip's first item.
        text.content = ByteString.copyFromUtf8("hello from peer");
        ClipboardMessage clip = new ClipboardMessage();
        clip.data = new ClipDataMessage();
        clip.data.dataList = new ArrayList<>();
        clip.data.dataList.add(text);
        // The model set here is the argument the tip must show through got_content_from_device.
        peer.setModel("Peer Tab");
        new MessageHandlerImpl().handleMessage(peer, clip);

        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("hello from peer", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Both the resource manager's worker looper and the main looper are drained before the
        // toast is read from its title view.
        shadowOf(ResourceManagerImpl.getInstance().workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.got_content_from_device, "Peer Tab"), tip.getText().toString());
    }

    @Test
    public void invisibleModeTipOpensSettings() {
        SimpleEventMessage tip = new SimpleEventMessage(SimpleEventMessage.TYPE_INVISIBLE_MODE_TIPS);
        new MessageHandlerImpl().handleMessage(peer, tip);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start the settings activity named InvisibleModeActivity,
        // checked by its class name.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.miui.permcenter.settings.InvisibleModeActivity", settings.getComponent().getClassName());
    }
}
