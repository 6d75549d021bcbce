/*
 * Covers relaying an app from a phone peer as the launcher sees it through the call provider.
 * Setup installs a home package whose metadata flags a relay dock, starts MainService and joins
 * the phone. It then calls getAliveBinder and waits until the relay icon manager's delegate is a
 * RelayIconImpl, and it clears mirror and tap state left by earlier runs. Each test sends a
 * RelayAppMessage through MessageHandlerImpl or opens the sink window, then checks one of three
 * outcomes: the request and opened page, the started mirror activity, or the result read back with
 * getRelayResult. The mirrored device id is put back after every test.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.relay.RelayIconHelper;
import com.xiaomi.mirror.relay.RelayIconManager;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.PhoneSubScreenMirrorActivity;
import com.xiaomi.mirror.sink.SinkViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

import app.mirror.util.ImageUtils;

/** A peer offers its top app, the launcher shows the relay icon, a tap asks for its data and opens it here, or mirrors an app that cannot relay; the launcher reads how each relay ended. */
@RunWith(RobolectricTestRunner.class)
public class RelayHandoffTest {
    /**
     * Every launcher call in these tests goes to this provider, and the relay result URI is built
     * on it too.
     */
    private static final Uri CALLS = Uri.parse("content://com.xiaomi.mirror.callprovider");

    private Mirror app;
    private SentMessages out;
    private Terminal phone;
    private ContentResolver launcher;
    /**
     * Keeps the mirror controller's earlier last device id, so the value start overwrites can be
     * restored afterwards.
     */
    private String lastMirroredDevice;

    /** A phone peer is joined and the launcher, whose dock shows the relay icon, keeps the relay alive. */
    @Before
    public void start() throws Exception {
        app = Mirror.getApp();
        // The version property is overridden before MainService is created, so startup reads the
        // overridden value.
        ShadowSystemProperties.override("ro.mi.os.version.code", "2");
        PackageInfo home = new PackageInfo();
        home.packageName = "com.miui.home";
        home.applicationInfo = new ApplicationInfo();
        home.applicationInfo.packageName = home.packageName;
        home.applicationInfo.metaData = new Bundle();
        home.applicationInfo.metaData.putBoolean("com.xiaomi.mirror.relay_dock", true);
        // The home package is installed with relay_dock set to true in its application metadata,
        // so a metadata lookup on it finds the flag.
        shadowOf(app.getPackageManager()).installPackage(home);
        Robolectric.buildService(MainService.class).create();
        out = new SentMessages(app);
        phone = SentMessages.joinPeer("phone-relay", "AndroidPhone", "");
        launcher = app.getContentResolver();
        // The returned bundle is ignored; only the call's effect matters, and the loop below waits
        // on it.
        launcher.call(CALLS, "getAliveBinder", null, new Bundle());
        RelayIconManager icons = RelayAppRemoteHelper.getInstance().getAppIconManager();
        // Idles the main looper up to 100 times, 10 ms apart, until the delegate is a
        // RelayIconImpl, and gives up after about one second without failing.
        for (int i = 0; i < 100 && !(icons.delegate instanceof RelayIconManager.RelayIconImpl); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No mirror window or mirrored app of an earlier session is open on this side, and no tap
        // came in the last half second (the icon's double-tap guard).
        SinkViewController.getInstance().sinkView = null;
        lastMirroredDevice = MirrorController.getInstance().lastDeviceId;
        MirrorController.getInstance().lastDeviceId = "";
        RelayIconHelper.getInstance().lastClickTime = 0;
    }

    @After
    public void restoreMirroredDevice() {
        // Puts back the value saved in start, so the blank id set there does not carry over past
        // this test.
        MirrorController.getInstance().lastDeviceId = lastMirroredDevice;
    }

    @Test
    public void offeredAppShowsIconAndTapOpensItsPage() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // The browser activity gets an https VIEW filter with the default category, so a VIEW
        // intent for an https page can resolve to this package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);

        RelayAppMessage offer = new RelayAppMessage();
        offer.processName = "com.example.browser";
        offer.appName = "Browser";
        // isRelay true marks the app as one that can relay; the game offer leaves it unset and
        // ends up mirrored instead.
        offer.isRelay = true;
        // An 8 by 8 ARGB bitmap encoded as PNG gives the offer real icon bytes.
        offer.appIcon = ImageUtils.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new MessageHandlerImpl().handleMessage(phone, offer);
        Bundle which = new Bundle();
        // getUpdateIcon is told by URI which update is meant, and the reply names the offered
        // package under value and the offering peer under remote_device_id.
        which.putParcelable("uri", Uri.parse("content://com.xiaomi.mirror.callprovider/mirror_relay_icon_update"));
        Bundle icon = launcher.call(CALLS, "getUpdateIcon", null, which);
        assertEquals("com.example.browser", icon.getString("value"));
        assertEquals("phone-relay", icon.getString("remote_device_id"));

        Bundle tap = new Bundle();
        tap.putString("extra", "com.example.browser");
        launcher.call(CALLS, "performRelayIconClick", null, tap);
        // The tap is handled on the looper of RelayAppRemoteHelper's handler, so that looper is
        // drained before the sync request is read from out.
        shadowOf(RelayAppRemoteHelper.getInstance().handler.getLooper()).idle();
        SimpleEventMessage ask = out.last(SimpleEventMessage.class);
        assertEquals(SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE, ask.event);
        assertEquals(phone, out.targets.get(out.targets.size() - 1));

        RelayBrowserMessage page = new RelayBrowserMessage();
        page.url = "https://example.com/page";
        page.packageName = "com.example.browser";
        page.targetPkgs.add("com.example.browser");
        // Replying through out.lastCallback delivers the page as the phone's answer to the sync
        // request, and its url and package then make up the started VIEW intent.
        out.lastCallback.onReply(phone, page);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/page", opened.getDataString());
        assertEquals("com.example.browser", opened.getPackage());
        // The launcher hears that the relay's result changed and reads it: relayed here (type 1).
        assertRelayResult(1);
    }

    @Test
    public void mirrorWindowFallbackGivesItsOwnResultType() throws Exception {
        // The peer's app opens in the relay sink window instead (as MirrorDisplayHelper.startMirrorDisplay
        // asks for a reason that is no main screen).
        SinkViewController controller = SinkViewController.getInstance();
        // Device phone-relay and 7 are passed straight to showSinkWindow, and the window appears
        // later, so the loop below waits for relaySinkWindow.
        controller.showSinkWindow(false, "phone-relay", 7, false, null);
        // Each round advances the main looper by 100 ms and sleeps 100 ms, for at most 100 rounds,
        // and stops once relaySinkWindow is set.
        for (int i = 0; i < 100 && controller.relaySinkWindow == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Type 2 marks the sink window path, while a relay opened on this side reports type 1.
        assertRelayResult(2);
        // The window is closed with its own close button, and the looper is drained so the close
        // runs before the test ends.
        controller.relaySinkWindow.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the launcher's resolver was notified of the mirror_relay_result URI, then that
     * getRelayResult for that URI returns value true with the expected relay_type.
     */
    private void assertRelayResult(int type) {
        Uri changed = Uri.parse(CALLS + "/mirror_relay_result");
        // Any notification of this exact URI passes, whatever other URIs were notified and in any
        // order.
        assertTrue(shadowOf(launcher).getNotifiedUris().stream().anyMatch(n -> changed.equals(n.uri)));
        Bundle which = new Bundle();
        which.putParcelable("uri", changed);
        Bundle result = launcher.call(CALLS, "getRelayResult", null, which);
        assertTrue(result.getBoolean("value"));
        assertEquals(type, result.getInt("relay_type"));
    }

    @Test
    public void appThatCannotRelayOpensAsMirror() {
        RelayAppMessage offer = new RelayAppMessage();
        offer.processName = "com.example.game";
        offer.appName = "Game";
        offer.appIcon = ImageUtils.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new MessageHandlerImpl().handleMessage(phone, offer);
        Bundle tap = new Bundle();
        tap.putString("extra", "com.example.game");
        launcher.call(CALLS, "performRelayIconClick", null, tap);
        // The helper's looper and then the main looper are drained, so work posted on either has
        // run before the started activity is read.
        shadowOf(RelayAppRemoteHelper.getInstance().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mirror = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneSubScreenMirrorActivity.class.getName(), mirror.getComponent().getClassName());
        // The mirror intent names the offering device and the package, which is the offer's
        // processName.
        assertEquals("phone-relay", mirror.getStringExtra("mirror:device_id"));
        assertEquals("com.example.game", mirror.getStringExtra("mirror:target_pkg"));
    }
}
