/*
 * Robolectric tests for PinAppManager covering a local add, list and remove with its change
 * broadcast, and syncing pins against what a phone offers. PeerData is registered under two
 * authorities and answers both the app-info lookup and the data service's calls, replying to sync
 * with a pin_app entry that lists only app id 7. The sync tests run in a fixed order:
 * connectDataService and a main-looper drain to bind and subscribe, then a change notification for
 * one phone through NotifyService's listener stub, then another drain so the sync reply is applied
 * before the checks.
 */
package pinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.mirror.distdata.NotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Pinned apps: PinAppManager adds, lists and removes pins in its SQLite store and broadcasts the change. */
@RunWith(RobolectricTestRunner.class)
public class RelayPinAppTest {

    /** The peer's dist-data service and app catalog (other apps on the device): the phone offers app id 7, the notes app. */
    public static class PeerData extends ContentProvider {
        /**
         * getAppInfo answers only app id 7, mapped to the notes package, and returns null for any
         * other id; every other method builds the same entity list and returns null from the call
         * itself.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle reply = new Bundle();
            if (method.equals("getAppInfo")) {
                if (extras.getInt("appId") != 7) return null;
                reply.putInt("appId", 7);
                reply.putString("androidPackageName", "com.miui.notes");
                return reply;
            }
            ContentValues phoneApps = new ContentValues();
            // The pin_app value is raw JSON bytes whose single key is the app id the phone offers;
            // a pin whose package does not map to that id is expected to be dropped on sync.
            phoneApps.put("pin_app", "{\"7\":{\"VER\":\"1\"}}".getBytes());
            reply.putParcelable("dist_data_entity_list", phoneApps);
            // Answered through the receiver's binder, as the service's process does: Robolectric's
            // ResultReceiver.send would run only the parcelled copy's own empty onReceiveResult.
            Object receiver = ReflectionHelpers.getField(extras.getParcelable("dist_data_receiver"), "mReceiver");
            // For example, method sync sends code 0 with the reply bundle, any other non-subscribe
            // method sends code 0 with a null bundle, and subscribe gets no answer at all.
            if (!method.equals("subscribe")) ReflectionHelpers.callInstanceMethod(receiver, "send",
                    ClassParameter.from(int.class, 0), ClassParameter.from(Bundle.class, method.equals("sync") ? reply : null));
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void phoneChangeSyncsPinsToItsApps() {
        Application app = RuntimeEnvironment.getApplication();
        // One provider class serves both the data service authority and the app catalog authority,
        // so the same code answers sync and getAppInfo.
        Robolectric.setupContentProvider(PeerData.class, "com.xiaomi.dist.data.service");
        Robolectric.setupContentProvider(PeerData.class, "com.xiaomi.dist.provider.app_meta");
        PinAppManager manager = PinAppManager.getInstance();
        PinAppInfo notes = new PinAppInfo("phone1", "com.miui.notes", "Notes", "u");
        // Two pins from phone1: the notes package, which the phone offers as app 7, and the
        // gallery package, which it does not.
        manager.add(app, notes);
        manager.add(app, new PinAppInfo("phone1", "com.miui.gallery", "Gallery", "u"));

        // A pad's start connects the data service and subscribes; the service then tells it the phone's data changed.
        manager.connectDataService();
        // Draining the main looper lets the connection and the subscribe call run before the
        // change notification arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle change = new Bundle();
        change.putString("dist_data_callback_type", "dist_data_change_callback");
        change.putString("dist_data_remote_device_id", "phone1");
        // The bundle marks a data-change callback for phone1, which is expected to lead to a sync
        // call answered by PeerData.
        Robolectric.buildService(NotifyService.class).create().get().listenerStub.onNotify("YOUR_DIST_DATA_APP_ID", 0, change);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the notes pin survives the sync, and the last broadcast names the gallery package,
        // the pin that was dropped.
        assertEquals(List.of(notes), manager.getAll(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.miui.gallery", sent.get(sent.size() - 1).getStringExtra("extra_pin_app_change_app_package_name"));
    }

    @Test
    public void secondPhoneSyncKeepsFirstPhonesWhitelist() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PeerData.class, "com.xiaomi.dist.data.service");
        Robolectric.setupContentProvider(PeerData.class, "com.xiaomi.dist.provider.app_meta");
        PinAppManager manager = PinAppManager.getInstance();
        manager.connectDataService();
        shadowOf(Looper.getMainLooper()).idle();
        // One NotifyService instance carries both notifications, phoneA's and then phoneB's, each
        // followed by a looper drain so its sync finishes before the next one starts.
        NotifyService notify = Robolectric.buildService(NotifyService.class).create().get();
        for (String phone : List.of("phoneA", "phoneB")) {
            Bundle change = new Bundle();
            change.putString("dist_data_callback_type", "dist_data_change_callback");
            change.putString("dist_data_remote_device_id", phone);
            notify.listenerStub.onNotify("YOUR_DIST_DATA_APP_ID", 0, change);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Phone A offers only the notes app, so its gallery pin stays out.
        List<PinAppInfo> pins = new ArrayList<>(List.of(new PinAppInfo("phoneA", "com.miui.gallery", "Gallery", "u")));
        // sync is expected to remove from the passed list any pin the phone does not offer;
        // phoneA's whitelist must still hold only app 7 after phoneB's sync, so the gallery pin is
        // removed and the list ends empty.
        manager.sync(app, pins);
        assertTrue(pins.isEmpty());
    }

    @Test
    public void addListRemoveBroadcastsChange() {
        Application app = RuntimeEnvironment.getApplication();
        PinAppManager manager = PinAppManager.getInstance();
        PinAppInfo pin = new PinAppInfo("pc1", "com.xiaomi.dist.handoff.demo", "Demo", "content://icon");
        manager.add(app, pin);
        // A package outside the supported set is expected to be ignored by add, so only the demo
        // pin is listed below.
        manager.add(app, new PinAppInfo("pc1", "not.supported.app", "No", "u"));

        List<PinAppInfo> all = manager.getAll(app);
        assertEquals(1, all.size());
        assertEquals(pin, all.get(0));

        manager.removePinApp(app, "pc1", "com.xiaomi.dist.handoff.demo");
        assertTrue(manager.getAll(app).isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("miui.intent.action.PIN_APP_CHANGED", changed.getAction());
        // The removal is reported in the last broadcast with change action 2 and the removed
        // package name.
        assertEquals(2, changed.getIntExtra("extra_pin_app_change_action", 0));
        assertEquals("com.xiaomi.dist.handoff.demo", changed.getStringExtra("extra_pin_app_change_app_package_name"));
    }
}
