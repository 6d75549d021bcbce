package com.xiaomi.continuity.netbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.PeerFixture;

import continuity.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The device-info query of the connection service (netbus DeviceManager): the
 * sharing-state notification's tap for a device (CustomNotificationReceiver, device_id) asks the
 * service for that device's info and names it in the exit dialog; a device the service doesn't
 * know is named as unknown.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoQueryTest {

    @Test
    public void sharingStateTapNamesTheDeviceTheServiceReports() throws Exception {
        Mirror app = PeerFixture.startApp();
        ShadowSystemProperties.override("persist.continuity.name.pad-ni", "Study Pad");
        try (PeerDevice pad = new PeerDevice("pad-ni")) {
            pad.attachTo(app);
            assertEquals(app.getString(R.string.share_pc_exit_dialog_message, "Study Pad"), exitDialogFor(app, "pad-ni"));
            assertEquals(app.getString(R.string.share_pc_exit_dialog_message, "未知"), exitDialogFor(app, "pad-gone"));
        }
    }

    @Test
    public void aQueryAfterARefusedBindBindsAgain() throws Exception {
        Mirror app = PeerFixture.startApp();
        ShadowSystemProperties.override("persist.continuity.name.pad-ni", "Study Pad");
        // a connector that has not bound yet, so the tap's query binds
        DeviceManager.instance = null;
        try (PeerDevice pad = new PeerDevice("pad-ni")) {
            pad.attachTo(app);
            shadowOf(app).setThrowInBindService(new SecurityException("service not exported"));
            assertEquals(app.getString(R.string.share_pc_exit_dialog_message, "未知"), exitDialogFor(app, "pad-ni"));
            shadowOf(app).setThrowInBindService(null);
            assertEquals(app.getString(R.string.share_pc_exit_dialog_message, "Study Pad"), exitDialogFor(app, "pad-ni"));
        }
    }

    /** Taps the sharing-state notification of this device; the message of the exit dialog it brings up. */
    private static String exitDialogFor(Mirror app, String deviceId) throws InterruptedException {
        ShadowAlertDialog.reset();
        app.sendBroadcast(new Intent("miui.intent.action.MIRROR_CUSTOM_STATE").setPackage(app.getPackageName())
                .putExtra("device_id", deviceId));
        PeerFixture.await("exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }
}
