package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Job 1: the launcher opens the settings home, which shows the phone home page (this host is no
 * pad), and its entries open the pages their code names.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHomeActivityTest {

    @Test
    public void launcherShowsPhoneHomeWhoseEntriesOpenTheirPages() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(SettingsHomeActivity.class.getName(), launchers.get(0).activityInfo.name);

        SettingsHomeActivity activity = Robolectric.buildActivity(SettingsHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof SettingsHomeFragment);
        SettingsHomeFragment home = (SettingsHomeFragment) page;

        home.onPreferenceClick(home.findPreference(SettingsHomeFragment.KEY_PC_TRUSTED));
        assertEquals(SettingsTrustedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.onPreferenceClick(home.findPreference(SettingsHomeFragment.KEY_PC_HISTORY));
        assertEquals(SettingsHistoryActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.onPreferenceClick(home.findPreference(SettingsHomeFragment.KEY_PC_USE));
        assertEquals(SettingsFeatureActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
