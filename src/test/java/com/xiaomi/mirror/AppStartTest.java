/*
 * Checks how the Mirror application starts under Robolectric: the manifest's Application is
 * Mirror.instance, init(true) sets initialized and records a start of MainService, and building
 * that service fills Mirror.getMainService and the managers. The second test hands a real
 * SynergyService binder to init's bind, then checks the connectivity observer: a change of the
 * connectivity-state secure setting is put back to 0 with one OFF broadcast per
 * PACKAGE_WHITELIST_TAG entry, and once the switch-owner setting names the connectivity app
 * package, the changed value stays.
 */
package com.xiaomi.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import app.mirror.util.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The manifest's Application starts, init starts MainService, whose onCreate fills the managers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsInitAndMainServiceCreatesManagers() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        assertSame(app, Mirror.instance);
        app.init(true);
        // Idling runs whatever init posted to the main looper before initialized and the recorded
        // starts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("init did not run", app.initialized);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("init started no service", started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start; building the service with the recorded intent runs
        // its onCreate, which fills the managers checked below.
        MainService service = Robolectric.buildService(MainService.class, started).create().get();
        assertSame(service, Mirror.getMainService());
        assertNotNull(ConnectionManagerImpl.getInstance());
        assertNotNull(app.deviceManager);
        assertNotNull(app.sessionManager);
        assertNotNull(app.messageManager);
    }

    @Test
    public void initBindsSynergyServiceAndObserverTurnsConnectivityOff() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        SynergyService synergy = Robolectric.buildService(SynergyService.class).create().get();
        Intent bind = new Intent(app, SynergyService.class);
        // The shadow answers any bind whose intent matches with this binder, so init's bind
        // reaches the SynergyService instance built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), synergy.onBind(bind));
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // Drains every recorded start, since init may start more than one service and
        // SynergyService need not come first.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(SynergyService.class.getName()));
        assertSame(synergy, Mirror.getSynergyService());

        // onCreate registers the observer on a display-mode ROM with a new enough connectivity app.
        PackageInfo drariro = new PackageInfo();
        drariro.packageName = "com.drariro.service";
        // The assertion below requires both a display-mode ROM and that isDrariroVersionSupported
        // accepts this version code.
        drariro.setLongVersionCode(150000040L);
        shadowOf(app.getPackageManager()).installPackage(drariro);
        assertTrue(MiscUtils.isDisplayModeRom() && Mirror.isDrariroVersionSupported(app));
        // Calling registerConnectivityObserver directly puts the observer on the resolver before
        // the setting changes below.
        app.registerConnectivityObserver();
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, "pref_key_connectivity_service_state", 1);
        // Notifying the setting's URI delivers the change to the observer, which the next
        // assertion shows writing the value back to 0.
        resolver.notifyChange(Settings.Secure.getUriFor("pref_key_connectivity_service_state"), null);
        assertEquals(0, Settings.Secure.getInt(resolver, "pref_key_connectivity_service_state", -1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expects exactly one OFF broadcast per whitelist entry, counted by action.
        assertEquals(Mirror.PACKAGE_WHITELIST_TAG.size(), sent.stream().filter(i ->
                "com.drariro.service.connectivity.CONNECTION_SERVICE_CHANGED_OFF".equals(i.getAction())).count());

        // Once the switch belongs to the connectivity app, a change leaves it alone.
        Settings.Secure.putString(resolver, "pref_key_package_open_connection_service_switch", "com.drariro.service");
        Settings.Secure.putInt(resolver, "pref_key_connectivity_service_state", 1);
        resolver.notifyChange(Settings.Secure.getUriFor("pref_key_connectivity_service_state"), null);
        // With the owner setting naming the connectivity app, the 1 written above is left as it
        // is.
        assertEquals(1, Settings.Secure.getInt(resolver, "pref_key_connectivity_service_state", -1));
    }
}
