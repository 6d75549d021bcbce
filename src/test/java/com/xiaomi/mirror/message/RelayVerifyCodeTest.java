/*
 * Checks the verification-code relay end to end: a package named as the code catcher and flagged
 * as a system app is installed in the shadow package manager, and a PC joined through PeerFixture
 * sends a verify-code notification. The test then waits for a broadcast with the mirror
 * verify-code action and checks that it targets the catcher package and carries the code as an
 * extra.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.xiaomi.mirror.connection.PeerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Verification-code relay: a PC's code notification, sent over its link, reaches the system code catcher as a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RelayVerifyCodeTest {

    @Test
    public void codeNotificationFromPeerIsBroadcastToCatcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo catcher = new PackageInfo();
        catcher.packageName = "com.miui.contentcatcher";
        catcher.applicationInfo = new ApplicationInfo();
        catcher.applicationInfo.packageName = catcher.packageName;
        // Marks the installed catcher as a system app.
        catcher.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(catcher);

        // The fixture closes when the block ends, after the broadcast has been seen.
        try (PeerFixture pc = PeerFixture.joinPc("pc-code", "Code PC", true)) {
            pc.send(new NotificationPostMessage.Builder().setId("code-1").setAppName("Messages")
                    .setRelayStyle(NotificationPostMessage.STYLE_RELAY_VERIFY_CODE).setRelayMessage("482913").build());
            // Polls until a broadcast with the verify-code action appears.
            PeerFixture.await("the code broadcast", () -> codeBroadcast(app) != null);
        }
        Intent code = codeBroadcast(app);
        assertEquals("com.miui.contentcatcher", code.getPackage());
        assertEquals("482913", code.getStringExtra("verify_code"));
    }

    /**
     * Scans every broadcast sent so far and returns the first with the verify-code action, or null
     * if none matches.
     */
    private static Intent codeBroadcast(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "miui.intent.action.MIRROR_VERIFY_CODE".equals(i.getAction())).findFirst().orElse(null);
    }
}
