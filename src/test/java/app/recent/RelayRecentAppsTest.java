/*
 * Installs a launchable package, then drives RecentAppsManager with foreground changes and a
 * removal, comparing its list against the list that existing state gives at the start.
 */
package app.recent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Recent apps: an app that comes to the front heads the list the peer asks for; an uninstalled one leaves it. */
@RunWith(RobolectricTestRunner.class)
public class RelayRecentAppsTest {

    @Test
    public void foregroundAppHeadsListAndRemovalRefills() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // The activity plus a MAIN/LAUNCHER filter makes the package resolve as a launchable app,
        // which the uninstalled name below lacks.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);

        RecentAppsManager manager = RecentAppsManager.getInstance();
        // The starting list is whatever the manager already holds, so the expectations below are
        // built from it rather than fixed.
        List<String> before = manager.getRecentApps();
        manager.onForegroundAppChanged("com.example.notes");
        manager.onForegroundAppChanged("not.installed.app");

        // The list keeps its length: with before = [a, b, c] the expected list is [notes, a, b],
        // the new app at the head and the last entry pushed out.
        List<String> expected = new ArrayList<>(before);
        expected.add(0, "com.example.notes");
        expected.remove(expected.size() - 1);
        assertEquals(expected, manager.getRecentApps());

        // After removal the list equals before again, so the entry pushed out by the new app comes
        // back.
        manager.removeApp("com.example.notes");
        assertEquals(before, manager.getRecentApps());
    }
}
