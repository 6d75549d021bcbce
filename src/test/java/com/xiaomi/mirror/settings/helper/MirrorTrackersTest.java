/*
 * The settings screens react to app-wide broadcasts sent through the application context.
 * MirrorUtils.sendMirrorStatusBroadcast drives the feature page's scanner visibility, and
 * DeviceNameTracker.sendDeviceNameChanged drives the PC name on the home page. Each activity is
 * set up before its broadcast is sent. The main looper is then idled so the registered receivers
 * run before any view is checked.
 */
package com.xiaomi.mirror.settings.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.settings.SettingsFeatureActivity;
import com.xiaomi.mirror.settings.SettingsHomeActivity;
import com.xiaomi.mirror.settings.SettingsHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mirror.DeviceNameTracker;
import app.mirror.util.MirrorUtils;

/** The settings pages follow the mirror state and device name broadcasts that the app sends. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTrackersTest {

    @Test
    public void mirrorStateHidesTheScannerWhileConnected() {
        // The activity is set up first so that its receiver is registered before any broadcast
        // goes out.
        SettingsFeatureActivity activity = Robolectric.buildActivity(SettingsFeatureActivity.class).setup().get();
        View scanner = activity.findViewById(R.id.ll_scanner);
        MirrorUtils.sendMirrorStatusBroadcast(RuntimeEnvironment.getApplication(), 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, scanner.getVisibility());
        // The same status broadcast with false must show the scanner again, so one activity covers
        // both directions.
        MirrorUtils.sendMirrorStatusBroadcast(RuntimeEnvironment.getApplication(), 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scanner.getVisibility());
    }

    @Test
    public void deviceNameChangeRenamesThePcOnTheHomePage() {
        SettingsHomeActivity activity = Robolectric.buildActivity(SettingsHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The home fragment is looked up in android.R.id.content, where the activity places it.
        SettingsHomeFragment home = (SettingsHomeFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        DeviceNameTracker.sendDeviceNameChanged(RuntimeEnvironment.getApplication(), "Studio PC");
        shadowOf(Looper.getMainLooper()).idle();
        // The new name reaches the fragment's device preference layout rather than the activity's
        // title.
        assertEquals("Studio PC", home.mDevicePreferenceLayout.mBossName.toString());
    }
}
