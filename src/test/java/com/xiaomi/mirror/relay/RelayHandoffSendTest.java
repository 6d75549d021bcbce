/*
 * Drives the sending side of relay handoff under Robolectric. It installs a package whose manifest
 * metadata carries a relay version, joins a simulated PC peer, then moves that package to the top
 * of the task list and waits until the peer receives a relay offer naming it. The top-activity
 * value in HostShadows.TaskList is static, so it is set before the join and reset to null in
 * finally.
 */
package com.xiaomi.mirror.relay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.RelayAppMessage;

import miui.process.ProcessManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending side: with a PC joined, an app that supports relay comes on top and the PC is offered it. */
@RunWith(RobolectricTestRunner.class)
public class RelayHandoffSendTest {

    @Test
    public void relayAppOnTopIsOfferedToPeer() throws Exception {
        Mirror app = PeerFixture.startApp();
        // The user has the connectivity service on; notes declares relay version 14.
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.miui.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.metaData = new Bundle();
        notes.applicationInfo.metaData.putInt("com.xiaomi.mirror.relay_version", 14);
        shadowOf(app.getPackageManager()).installPackage(notes);
        // A top activity with no relay metadata is in place before the join, so moving the notes
        // activity to the top afterwards is a change the started listener has to notice.
        HostShadows.TaskList.top = new ComponentName("com.android.settings", "com.android.settings.Settings");
        try (PeerFixture f = PeerFixture.joinPc("pc-handoff", "Handoff PC", true)) {
            assertTrue(RelayAppLocalHelper.getInstance().topAppListenerStarted);
            HostShadows.TaskList.top = new ComponentName("com.miui.notes", "com.miui.notes.Edit");
            ProcessManager.setForegroundInfo("com.miui.notes", 10123, 0);
            // received returns null until a message of that class arrives, so the null check comes
            // before the process-name comparison; only an offer for the notes package ends the
            // wait.
            PeerFixture.await("relay offer", () -> f.received(RelayAppMessage.class) != null
                    && "com.miui.notes".equals(f.received(RelayAppMessage.class).processName));
            RelayAppMessage offer = f.received(RelayAppMessage.class);
            assertTrue(offer.isRelay);
            assertNotNull(offer.appName);
        } finally {
            // Clears the static top activity so later tests in the same process start without one.
            HostShadows.TaskList.top = null;
        }
    }
}
