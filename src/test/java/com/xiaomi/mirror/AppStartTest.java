package com.xiaomi.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4, job 1: the manifest's Application starts, init starts MainService, whose onCreate fills the managers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsInitAndMainServiceCreatesManagers() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        assertSame(app, Mirror.instance);
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("init did not run", app.initialized);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("init started no service", started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());

        MainService service = Robolectric.buildService(MainService.class, started).create().get();
        assertSame(service, Mirror.getMainService());
        assertNotNull(ConnectionManagerImpl.getInstance());
        assertNotNull(app.deviceManager);
        assertNotNull(app.sessionManager);
        assertNotNull(app.messageManager);
    }
}
