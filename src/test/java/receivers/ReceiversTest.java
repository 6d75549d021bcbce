/*
 * Robolectric tests that send broadcasts to the app's manifest receivers and check their effects
 * on the Mirror application, the connection manager's local terminal, CapabilityManager, the
 * activity manager and a joined peer. Several tests call init and create MainService first, so the
 * receivers act on a running app. send drains the main looper after each broadcast so that
 * receiver work posted there has run before any assertion. Capabilities are declared by faking the
 * package manager's answer to the QUERY_CAPABILITY intent, and CapabilityManager's initialized
 * flag is cleared before a reinit and after each test because its map outlives a single test.
 */
package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ScreenPermissionMessage;

import app.synergy4.CapabilityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The manifest's receivers get their broadcasts and do what their code says.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @After
    public void forgetLoadedCapabilities() {
        // The capability map is a process-wide singleton; tests after this one load it afresh.
        CapabilityManager.getInstance().initialized = false;
    }

    /**
     * Broadcasts through the application and runs the main looper until idle, so receivers for the
     * intent have handled it before this returns; the app is returned for chained checks.
     */
    private static Mirror send(Intent intent) {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** A package declaring capabilities the way other apps do: a QUERY_CAPABILITY receiver's meta-data. */
    private static void declareCapabilities(Mirror app, String packageName, String capabilities) {
        Intent query = new Intent("com.xiaomi.mirror.action.QUERY_CAPABILITY");
        // Removing this package's earlier entry first makes a second declaration replace the first
        // instead of adding another receiver with the old capabilities.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(query, packageName);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = packageName;
        receiver.activityInfo.name = packageName + ".CapabilityReceiver";
        receiver.activityInfo.metaData = new Bundle();
        // The meta-data value lists the package's capabilities; the tests below separate several
        // with a semicolon, as in edit;share.
        receiver.activityInfo.metaData.putString("com.xiaomi.mirror.capability", capabilities);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, receiver);
    }

    @Test
    public void bootInitializesOnceAnAccountExists() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // With no account present, boot must leave the app uninitialized; after the account below
        // is added, the same broadcast is expected to complete init.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse("init passed the account check", app.initialized);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user", "com.xiaomi"));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(app.initialized);
    }

    @Test
    public void addedXiaomiAccountInitializes() {
        Account account = new Account("user", "com.xiaomi");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        Intent changed = new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
        // Update type 2 with the added account in extra_account is the change the receiver is
        // expected to answer by initializing the app.
        changed.putExtra("extra_update_type", 2);
        changed.putExtra("extra_account", account);
        assertTrue(send(changed).initialized);
    }

    @Test
    public void editedDeviceNameRefreshesLocalTerminal() throws InterruptedException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        // init and MainService run first so the receiver acts on a running app.
        Robolectric.buildService(MainService.class).create();
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Study phone");
        send(new Intent("com.miui.action.edit_device_name"));
        // The new name is awaited by polling every 20 ms for up to 5 s rather than by the looper
        // drain in send, so it may land off the main thread; the assertion after the loop reports
        // the final model if time ran out.
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!"Study phone".equals(ConnectionManagerImpl.getInstance().getLocalTerminal().getModel())
                && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals("Study phone", ConnectionManagerImpl.getInstance().getLocalTerminal().getModel());
    }

    @Test
    public void packageAddedRefreshesItsCapabilities() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The first declaration offers only edit, so share is absent once init has loaded the map.
        declareCapabilities(app, "com.example.sketch", "edit");
        // Another test may have loaded the map already; init loads it afresh only when cleared.
        CapabilityManager.getInstance().initialized = false;
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        assertFalse(CapabilityManager.getInstance().hasCapability("com.example.sketch", "share"));

        declareCapabilities(app, "com.example.sketch", "edit;share");
        // Robolectric's manifest filters hold actions only, so the package-data broadcast goes to
        // the declared receiver by hand.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sketch"));
        // The first receiver matched for the intent must be the manifest's PackageReceiver;
        // calling onReceive directly delivers the intent with its package URI.
        BroadcastReceiver declared = shadowOf(app).getReceiversForIntent(added).get(0);
        assertTrue(declared instanceof PackageReceiver);
        declared.onReceive(app, added);
        assertTrue(CapabilityManager.getInstance().hasCapability("com.example.sketch", "share"));
    }

    @Test
    public void relaySwitchReloadsConnectivityCapabilities() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        // The service first declares relay_app and, after init, switches to share_launcher; the
        // relay-on broadcast is expected to reload its capabilities, so the new one is found
        // without any manual dispatch.
        declareCapabilities(app, "com.drariro.service", "relay_app");
        CapabilityManager.getInstance().initialized = false;
        app.init(true);
        Robolectric.buildService(MainService.class).create();

        declareCapabilities(app, "com.drariro.service", "share_launcher");
        send(new Intent("com.drariro.service.connectivity.RELAY_APP_STATE_CHANGED_ON"));
        assertTrue(CapabilityManager.getInstance().hasCapability("com.drariro.service", "share_launcher"));
    }

    @Test
    public void revokedPrivacyTearsDownAndWipesUserData() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        send(new Intent("com.drariro.service.interconnection.REVOKE_PRIVACY"));
        // idleFor advances the main looper's clock by 200 ms, running work posted with a delay
        // inside that window, before checking that the app's user data was cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }

    @Test
    public void screenPermissionChangeGoesToThePeer() throws Exception {
        // try-with-resources closes the joined PC fixture at the end; the intent names its
        // terminal id as deviceUniqueName.
        try (PeerFixture pc = PeerFixture.joinPc("pc-8", "Desk PC", true)) {
            Intent changed = new Intent("miui.intent.action.DEVICE_PERMISSIONS_CHANGED");
            changed.putExtra("permission", "com.miui.permission.SCREEN");
            changed.putExtra("currentState", 0);
            changed.putExtra("deviceUniqueName", pc.terminal.getId());
            send(changed);
            // The message reaches the peer asynchronously, so await polls until the fixture has
            // received one; its permissionState must match currentState 0.
            PeerFixture.await("the permission message", () -> pc.received(ScreenPermissionMessage.class) != null);
            assertEquals(0, pc.received(ScreenPermissionMessage.class).permissionState);
        }
    }
}
