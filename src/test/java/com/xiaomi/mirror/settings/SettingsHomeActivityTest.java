/*
 * Checks that the app's launcher entry resolves to SettingsHomeActivity and that the activity
 * hosts SettingsHomeFragment in android.R.id.content. It then checks that clicking the trusted,
 * history and feature rows each starts its matching activity. The row helper finds each
 * preference's on-screen view by adapter position and asserts it is bound and reachable before it
 * is clicked.
 */
package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.mirror.activity.DebugScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The launcher opens the settings home, which shows the phone home page (this host is no
 * pad), and its entries show as it opens and open the pages their code names.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHomeActivityTest {

    @Test
    public void launcherShowsPhoneHomeWhoseEntriesOpenTheirPages() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        // Only the first match is checked, so the home activity must be listed first among the
        // package's launcher activities.
        assertEquals(SettingsHomeActivity.class.getName(), launchers.get(0).activityInfo.name);

        SettingsHomeActivity activity = Robolectric.buildActivity(SettingsHomeActivity.class).setup().get();
        // Drains posted work so the preference list has laid out its rows before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof SettingsHomeFragment);
        SettingsHomeFragment home = (SettingsHomeFragment) page;

        row(home, SettingsHomeFragment.KEY_PC_TRUSTED).performClick();
        assertEquals(SettingsTrustedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(home, SettingsHomeFragment.KEY_PC_HISTORY).performClick();
        assertEquals(SettingsHistoryActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(home, SettingsHomeFragment.KEY_PC_USE).performClick();
        assertEquals(SettingsFeatureActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The preference's row, which shows as the page opens. */
    private static View row(SettingsHomeFragment home, String key) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out;
        // assertNotNull then fails with the key as its message.
        RecyclerView list = home.getListView();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(
                ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key));
        assertNotNull(key, row);
        DebugScreensTest.assertReachable(row.itemView);
        return row.itemView;
    }
}
