package com.xiaomi.mirror.sink;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.Screen;

import app.message3.LyraUtils;
import business.BusinessManager;
import cast.control.CastServiceInfos;
import continuity.PeerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A phone's notification opened here (its relayed notification, through CallProvider): the app's
 * sub screen opens for the phone, which tells over its cast channel the app the notification opens
 * (event 42) and its UI mode (event 43); the sub screen asks the phone for that app's display and
 * takes the phone's dark mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayNotificationSinkTest {
    private static final String PHONE = "phone-notice";

    /** This app's businesses stop with it, so a later app's stop doesn't meet this app's receivers. */
    @After
    public void stopBusinesses() {
        BusinessManager.getInstance().stopAndUninit();
        PeerFixture.endOwnLyra();
    }

    @Test
    public void phonesNotificationOpensItsAppOnTheSubScreenInThePhonesUiMode() throws Exception {
        SystemProperties.set("ro.miui.build.region", "cn");
        SystemProperties.set("persist.continuity.type." + PHONE, "1");
        // Lyra starts again for this app (an earlier test's app keeps its cast server).
        PeerFixture.ownLyra((Mirror) RuntimeEnvironment.getApplication());
        Mirror app = PeerFixture.startApp();
        BusinessManager.getInstance().initAndStart();
        try (PeerDevice phone = new PeerDevice(PHONE)) {
            phone.offerService(CastServiceInfos.createServiceName());
            phone.attachTo(app);
            PeerDevice.PeerChannel cast = PeerFixture.openChannel(phone, app, CastServiceInfos.createServiceName(), 1, 32);

            Bundle open = new Bundle();
            open.putString("deviceId", PHONE);
            open.putString("package", "com.example.chat");
            MirrorController mirrors = MirrorController.getInstance();
            app.getContentResolver().call(Uri.parse("content://com.xiaomi.mirror.callprovider"),
                    "launchAppFromPendingIntentSink", null, open);
            if (!mirrors.getShowMirrorBeans().isEmpty()) {
                // An earlier session's sub screen was open: the request waits for its release.
                mirrors.removeCache(null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<PhoneSubScreenMirrorActivity> controller = Robolectric.buildActivity(
                    PhoneSubScreenMirrorActivity.class, shadowOf(app).getNextStartedActivity()).setup();

            SimpleEventMessage notice = new SimpleEventMessage(42);
            notice.strValue = "{\"app_id\":\"com.example.chat\"}";
            cast.send(LyraUtils.buildPacket(notice));
            SimpleEventMessage uiMode = new SimpleEventMessage(43);
            uiMode.strValue = "{\"ui_mode\":\"dark\",\"notch_height\":80}";
            cast.send(LyraUtils.buildPacket(uiMode));
            PeerFixture.await("the display request", () -> {
                ScreenActionMessage asked = PeerFixture.receivedOnChannel(phone, ScreenActionMessage.class);
                return asked != null && asked.action == Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN
                        && "com.example.chat".equals(asked.packageName);
            });
            PeerFixture.await("the phone's UI mode", () -> controller.get().mDarkTheme);
            controller.pause().stop().destroy();
            cast.close();
        }
    }
}
