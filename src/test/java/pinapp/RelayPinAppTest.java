package pinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Pinned apps: PinAppManager adds, lists and removes pins in its SQLite store and broadcasts the change. */
@RunWith(RobolectricTestRunner.class)
public class RelayPinAppTest {

    @Test
    public void addListRemoveBroadcastsChange() {
        Application app = RuntimeEnvironment.getApplication();
        PinAppManager manager = PinAppManager.getInstance();
        PinAppInfo pin = new PinAppInfo("pc1", "com.xiaomi.dist.handoff.demo", "Demo", "content://icon");
        manager.add(app, pin);
        manager.add(app, new PinAppInfo("pc1", "not.supported.app", "No", "u"));

        List<PinAppInfo> all = manager.getAll(app);
        assertEquals(1, all.size());
        assertEquals(pin, all.get(0));

        manager.removePinApp(app, "pc1", "com.xiaomi.dist.handoff.demo");
        assertTrue(manager.getAll(app).isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("miui.intent.action.PIN_APP_CHANGED", changed.getAction());
        assertEquals(2, changed.getIntExtra("extra_pin_app_change_action", 0));
        assertEquals("com.xiaomi.dist.handoff.demo", changed.getStringExtra("extra_pin_app_change_app_package_name"));
    }
}
