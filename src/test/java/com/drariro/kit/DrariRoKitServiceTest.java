/*
 * Installs two packages under their own uids in the shadow package manager, one plain and one
 * flagged FLAG_SYSTEM, then calls the kit service's binder startForegroundService once as each
 * uid. The plain caller gets StatusCodes.NO_PERMISSION and no start is recorded; the system caller
 * gets 0 and the helper intent is recorded as started.
 */
package com.drariro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import internal.core.base.status.StatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The kit service starts a helper process for a trusted caller (a system app) and refuses an
 * ordinary app without this app's signature.
 */
@RunWith(RobolectricTestRunner.class)
public class DrariRoKitServiceTest {

    @Test
    public void startsHelperOnlyForTrustedCallers() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.stranger", 10077, 0);
        install(app, "com.system.caller", 10078, ApplicationInfo.FLAG_SYSTEM);
        DrariRoKitService service = Robolectric.buildService(DrariRoKitService.class).create().get();
        DrariRoKitService.ServiceBinder binder = (DrariRoKitService.ServiceBinder) service.onBind(new Intent());
        Intent helper = new Intent().setComponent(new ComponentName(app, DrariRoKitService.class))
                .setData(Uri.parse("kit://" + app.getPackageName() + ":helper"));

        // Binder.getCallingUid now reports 10077, which install mapped to com.stranger, so the
        // binder judges that package.
        ShadowBinder.setCallingUid(10077);
        assertEquals(StatusCodes.NO_PERMISSION, binder.startForegroundService(helper));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowBinder.setCallingUid(10078);
        assertEquals(0, binder.startForegroundService(helper));
        assertEquals(helper, shadowOf(app).getNextStartedService());
    }

    /**
     * Both steps are needed: installPackage makes the package and its flags known, and
     * setPackagesForUid lets a lookup by calling uid find the package name.
     */
    private static void install(Application app, String packageName, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }
}
