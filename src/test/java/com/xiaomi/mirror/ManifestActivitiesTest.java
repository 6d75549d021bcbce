package com.xiaomi.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Once the app has started (init and its MainService), every activity that the manifest
 * declares opens by name with its starter's extras, as the start command opens it, and creates.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityCreates() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : declared) {
            // The sink screens' starters name the peer whose screen they show; the others read no extra.
            Intent intent = new Intent().setClassName(app, info.name).putExtra("mirror:device_id", "peer-1");
            try {
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).setup();
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals(List.of(), failed);
    }
}
