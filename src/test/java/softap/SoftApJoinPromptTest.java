package softap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.idm.code.VerifyStatus;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.relay.HostShadows;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import idm.IdmManager;

import miui.process.ProcessManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The soft-AP join prompt. On a pad with the top-app listener on (a PC's join starts
 * it) and a joined phone that tells its hotspot (SoftApInfoMessage), an app that uses the internet
 * coming on top while Wi-Fi is on without a network prompts to join the phone's hotspot. "Not
 * connect" keeps it quiet for a day; a network coming up closes the prompt and its connectivity
 * receiver; "connect" asks the phone's IDM service (which the pad's client found and linked to) for a
 * soft-AP link: a refusal shows the failure toast, an accepted link tells the callback it connected,
 * and the phone leaving ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftApJoinPromptTest {
    private static final String BROWSER = "com.example.browser";
    private static final String SETTINGS = "com.android.settings";

    /** The device is a phone again, with nothing on top. */
    @After
    public void backToPhone() {
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        HostShadows.TaskList.top = null;
        RelayAppLocalHelper.getInstance().stopTopAppListener();
        SynergyNetworkHelper.getInstance().setSoftApInfoMessage(null);
    }

    @Test
    public void padOffersThePhonesHotspotWhenAnInternetAppComesOnTopWithoutNetwork() throws Exception {
        Mirror app = PeerFixture.startApp();
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = BROWSER;
        browser.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(browser);
        HostShadows.TaskList.top = new ComponentName(SETTINGS, SETTINGS + ".Settings");
        IdmManager idm = ConnectionManagerImpl.getInstance().getIdmConnection();
        try (PeerFixture phone = PeerFixture.join("phone-softap", "SoftAp Phone", 1, PeerFixture.PC_CLIENT, 0, false)) {
            // A PC joined beside the phone would start the top-app listener; the IDM stand-in serves one
            // such peer at a time (a second is refused as another PC group), so it is started as that join does.
            RelayAppLocalHelper.getInstance().startTopAppListener();
            phone.send(SoftApInfoMessage.generateSoftApInfoMessage("PhoneAP", 80, true, 1));
            PeerFixture.await("phone's hotspot", () -> SynergyNetworkHelper.getInstance().getSoftApInfo() != null);
            // A pad from here on (DeviceUtils2.isPad); the local terminal's platform stays the process's.
            ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
            // The phone offers its IDM service; told of a verified endpoint, the pad's client finds it and
            // links to it at the basic level.
            phone.link.offerService(IdmManager.SERVICE_TYPE, new byte[]{11});
            app.sendBroadcast(new Intent("com.xiaomi.mi_connect_service.mi_mirror_endpoint_found")
                    .putExtra("verifystatus", VerifyStatus.VERIFIED_SUCCEED.getCode()));
            PeerFixture.await("basic client link", () -> phone.link.getServiceStatus(1) == 0
                    && idm.findClientConnection(phone.terminal) != null);
            ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            SoftApManager softAp = SoftApManager.getInstance();

            bringToTop(BROWSER);
            PeerFixture.await("prompt", () -> softAp.dialog != null && softAp.dialog.isShowing());
            assertEquals(app.getString(R.string.unblockdialog_softap_connect_title, "PhoneAP"),
                    shadowOf(softAp.dialog).getTitle().toString());
            softAp.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            PeerFixture.idle();
            assertNull(softAp.dialog);
            assertTrue(SharedPreferencesUtils.getLastSoftApNotificationTime(app) > 0);
            // Declined: the browser coming on top again within the day prompts nothing.
            bringToTop(SETTINGS);
            bringToTop(BROWSER);
            assertNull(softAp.dialog);
            assertFalse(softAp.connecting);

            // A day later it prompts again, and a network coming up closes the prompt.
            SharedPreferencesUtils.setLastSoftApNotificationTime(app, System.currentTimeMillis() - 86400001L);
            bringToTop(SETTINGS);
            bringToTop(BROWSER);
            PeerFixture.await("prompt again", () -> softAp.dialog != null && softAp.dialog.isShowing());
            SoftApManager.ConnectivityReceiver receiver = softAp.receiver;
            assertNotNull(receiver);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            PeerFixture.idle();
            assertNull(softAp.dialog);
            assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver));

            // Without a network again: "connect" asks the phone's service for a soft-AP link; the phone
            // refuses, so the failure toast shows and a later connect may try again.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            phone.link.setConnectAnswer(-3);
            connect();
            PeerFixture.await("refusal", () -> phone.link.getServiceStatus(2) == -3 && ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unblockdialog_softap_connect_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, idm.getSoftApState());
            assertNull(SynergyNetworkHelper.getInstance().callbacks.get("com.xiaomi.mirror"));

            // The phone accepts: the soft-AP link connects and the callback hears it (no toast).
            phone.link.setConnectAnswer(0);
            ShadowToast.reset();
            connect();
            PeerFixture.await("soft-AP link", () -> SynergyNetworkHelper.getInstance().callbacks.get("com.xiaomi.mirror") == null);
            assertEquals(0, phone.link.getServiceStatus(2));
            assertEquals(2, idm.getSoftApState());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            shadowOf(app.getPackageManager()).deletePackage(BROWSER);
        }
        // The phone leaving ends the soft-AP link.
        PeerFixture.await("soft-AP link ended", () -> idm.getSoftApState() == 0);
    }

    /** The browser comes on top again and "connect" is pressed on the prompt. */
    private static void connect() throws InterruptedException {
        SoftApManager softAp = SoftApManager.getInstance();
        bringToTop(SETTINGS);
        bringToTop(BROWSER);
        PeerFixture.await("prompt to connect", () -> softAp.dialog != null && softAp.dialog.isShowing());
        softAp.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PeerFixture.idle();
        assertEquals("com.xiaomi.mirror", softAp.callingPackage);
    }

    /** The package comes on top of the main display, as the foreground service tells it. */
    private static void bringToTop(String pkg) {
        HostShadows.TaskList.top = new ComponentName(pkg, pkg + ".Main");
        ProcessManager.setForegroundInfo(pkg, 10123, 0);
        PeerFixture.idle();
    }
}
