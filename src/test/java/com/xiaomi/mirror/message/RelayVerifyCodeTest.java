package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.xiaomi.mirror.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Verification-code relay: a peer's code notification reaches the system code catcher as a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RelayVerifyCodeTest {

    @Test
    public void codeNotificationFromPeerIsBroadcastToCatcher() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo catcher = new PackageInfo();
        catcher.packageName = "com.miui.contentcatcher";
        catcher.applicationInfo = new ApplicationInfo();
        catcher.applicationInfo.packageName = catcher.packageName;
        catcher.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(catcher);

        NotificationPostMessage post = new NotificationPostMessage();
        post.relayStyle = 2;
        post.relayMessage = "482913";
        new MessageHandlerImpl().handleMessage(Terminal.forId("phone-code"), post);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent code = sent.get(sent.size() - 1);
        assertEquals("miui.intent.action.MIRROR_VERIFY_CODE", code.getAction());
        assertEquals("com.miui.contentcatcher", code.getPackage());
        assertEquals("482913", code.getStringExtra("verify_code"));
    }
}
