/*
 * Checks the screen-permission flow for a joined PC: askAndGrant requests a permission from
 * ScreenPermissionRequestController and drains the work handler. It then builds the
 * CheckPermissionActivity that was started and polls until that activity asks the system dialog.
 * After answering the dialog with result 2, it drains the work handler again. The order matters,
 * since each drain lets the next step's work run before it is checked. The test finally waits for
 * the PC to receive a ScreenPermissionMessage whose state is that same 2.
 */
package com.xiaomi.mirror.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ScreenPermissionMessage;

import app.common.ExecutorUtils;
import app.permission.ScreenPermissionRequestController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen-permission request for a peer opens CheckPermissionActivity, which asks
 * the system's device-permission dialog and hands the user's answer back to the request and to the
 * peer.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionActivityTest {

    @Test
    public void asksSystemDialogAndReportsGrant() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-7", "Desk PC", true)) {
            askAndGrant(pc.app, pc.terminal.getId());
            // Both conditions are checked, since any received ScreenPermissionMessage with another
            // state would not mean the grant arrived.
            PeerFixture.await("the grant at the peer", () -> pc.received(ScreenPermissionMessage.class) != null
                    && pc.received(ScreenPermissionMessage.class).permissionState == 2);
        }
    }

    private static void askAndGrant(Mirror app, String deviceId) throws InterruptedException {
        // Collects callback outcomes in order, so the final check fails on any extra or missing
        // call.
        List<String> results = new ArrayList<>();
        ScreenPermissionRequestController.getInstance().requestPermission(deviceId, "Notes",
                new ScreenPermissionRequestController.RequestCallback() {
                    @Override
                    public void onCancel() {
                        results.add("cancel");
                    }

                    @Override
                    public void onSuccess(int result) {
                        results.add("granted " + result);
                    }

                    @Override
                    public void onFailed(int result) {
                        results.add("failed " + result);
                    }
                });
        // The request is handled on the work handler; draining it is what starts the activity.
        shadowOf(ExecutorUtils.getWorkHandler().getLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckPermissionActivity.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through create, start and resume before the dialog is polled
        // for.
        CheckPermissionActivity activity = Robolectric.buildActivity(CheckPermissionActivity.class, started).setup().get();
        ShadowActivity.IntentForResult ask = null;
        // Polls for up to 250 × 20 ms = 5 s, draining the main looper each round.
        for (int i = 0; i < 250 && ask == null; i++) {
            // With no name known for the device, the name lookup runs on a worker first.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ask = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("the system dialog was not asked", ask);
        assertEquals("miui.intent.action.REQUEST_DEVICE_PERMISSIONS", ask.intent.getAction());
        assertEquals(123, ask.requestCode);
        assertEquals(deviceId, ask.intent.getStringExtra("miui.intent.extra.DEVICE_UNIQUE_NAME"));
        assertArrayEquals(new String[]{"com.miui.permission.SCREEN"},
                ask.intent.getStringArrayExtra("miui.intent.extra.REQUEST_PERMISSIONS_NAMES"));

        // One result per requested permission; 2 is the value the callback and the peer must both
        // see.
        Intent answer = new Intent().putExtra("miui.intent.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{2});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        // The answer is passed on via the work handler, so it is drained before the outcome list
        // is checked.
        shadowOf(ExecutorUtils.getWorkHandler().getLooper()).idle();
        // List.of("granted 2") only matches if exactly one callback ran and it was onSuccess(2).
        assertEquals(List.of("granted 2"), results);
    }
}
