/*
 * Starts the app and its MainService before each test, then opens the consent, permission, scan
 * and channel consent pages with the intents their starters would send. Pages that ask another
 * activity for a result get the answer fed back through the Robolectric shadow, and each test then
 * checks what the answer changed: the stored consent flag, a permission callback, the connection
 * groups or a created channel. The app field is set in @Before, and the static preferences are
 * cleared in @After. Work that does not run on the test thread is awaited with bounded
 * sleep-and-poll loops or blocking-queue timeouts.
 */
package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.permission.CheckPermissionActivity;
import com.xiaomi.mirror.sharepc.CtaActivity;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.permission.ScreenPermissionRequestController;
import continuity.LoopbackConnectionService;
import idm.IdmPcGroupInfo;

/** The consent and permission pages, started as their starters start them. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndPermissionTest {
    /**
     * Set in startApp before every test and used as the Context for intents, settings and the
     * package manager.
     */
    private Mirror app;

    /**
     * Idling the main looper after init runs whatever init posted before the next started-service
     * intent is taken and used to create MainService.
     */
    @Before
    public void startApp() {
        app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** The app keeps its preferences in a static; the next test's app starts from its own. */
    @After
    public void forgetPreferences() {
        SharedPreferencesUtils.sSp = null;
    }

    @Test
    public void privacyRefusalLeavesConsentOffAndAgreeStartsTheMirror() {
        // The OS security center shows the consent dialog.
        ComponentName consent = new ComponentName("com.miui.securitycenter", "PermissionDeclare");
        // Adding the component and a filter for this action lets an intent with that action
        // resolve to an activity in the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consent);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(consent,
                new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE"));
        // The same start intent builds both pages below, so they differ only in the result each
        // receives.
        Intent start = new Intent(app, PrivacyActivity.class).putExtra("startMirrorReason", 0);

        // The first page's start-for-result intent is answered with result code 0, and the page
        // finishes with consent still off.
        PrivacyActivity refused = Robolectric.buildActivity(PrivacyActivity.class, start).setup().get();
        Intent asked = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(asked, 0, null);
        assertTrue(refused.isFinishing());
        assertFalse(SharedPreferencesUtils.isCTAAgreed(app));

        // The second page receives result code 1 in the same way, and the consent flag it sets
        // lives in the same preferences the first check read.
        PrivacyActivity agreed = Robolectric.buildActivity(PrivacyActivity.class, start).setup().get();
        shadowOf(agreed).receiveResult(shadowOf(agreed).getNextStartedActivityForResult().intent, 1, null);
        assertTrue(agreed.isFinishing());
        assertTrue(SharedPreferencesUtils.isCTAAgreed(app));
        // The mirror start ran and stopped at its first check: the desktop switch is off here.
        assertEquals(app.getString(R.string.mirror_cop_switch_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenPermissionGrantReachesTheRequester() throws Exception {
        // onSuccess records the code as it is and onFailed records it negated, so a failure with
        // code 3 shows as -3 and a success with code 0 shows as 0.
        List<Integer> results = new ArrayList<>();
        ScreenPermissionRequestController.getInstance().requestPermission("peer-1", "Gallery",
                new ScreenPermissionRequestController.RequestCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess(int result) {
                        results.add(result);
                    }

                    @Override
                    public void onFailed(int result) {
                        results.add(-result);
                    }
                });
        // Polls for up to 50 rounds of 20 ms, draining every started activity each round and
        // keeping the one whose component is CheckPermissionActivity, in case the start comes
        // after requestPermission returns.
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null
                        && CheckPermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
                    started = next;
                }
            }
        }
        // The page is built from the very intent the controller sent, so any extras it carries
        // reach the activity.
        CheckPermissionActivity activity = Robolectric.buildActivity(CheckPermissionActivity.class, started).setup().get();
        Intent ask = null;
        // Each round idles the main looper, drains all start-for-result intents and keeps the one
        // with the device-permission action, for up to 50 rounds of 50 ms.
        for (int i = 0; i < 50 && ask == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
                if ("miui.intent.action.REQUEST_DEVICE_PERMISSIONS".equals(next.getAction())) {
                    ask = next;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull(ask);
        // RESULT_OK with a results array of {0} is the answer whose outcome the final assertions
        // expect.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra("miui.intent.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        // The callback can come after receiveResult returns, so this waits up to 50 rounds of 20
        // ms for the first entry.
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        // Exactly one entry of 0 must have been recorded.
        assertEquals(List.of(0), results);
    }

    @Test
    public void scannedLinkJoinsItsGroupAndAMalformedOneDoesNot() {
        // The user has Bluetooth and the connectivity service on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The connectivity service state is stored as 1 in secure settings next to the enabled
        // Bluetooth adapter.
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        // This baseline group count is compared after the malformed scan and again after the
        // cancel.
        int before = ConnectionManagerImpl.getInstance().getGroups().size();
        // The data parameter is not JSON, so the page finishes during setup and the group count
        // stays unchanged.
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/connect?data=not-json"));
        assertTrue(Robolectric.buildActivity(ScanQRCodeActivity.class, bad).setup().get().isFinishing());
        assertEquals(before, ConnectionManagerImpl.getInstance().getGroups().size());

        // The JSON is URL-encoded into the data parameter and names the PC by its connectInfo
        // value "pc-7".
        Intent scan = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/connect?data="
                + Uri.encode("{\"connectInfo\":\"pc-7\",\"port\":1,\"v\":3,\"pc_v\":3}")));
        Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup();
        shadowOf(Looper.getMainLooper()).idle();
        boolean joined = false;
        // The |= keeps joined true once any group holds an IdmPcGroupInfo connection whose data is
        // "pc-7".
        for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
            joined |= group.getConnection() instanceof IdmPcGroupInfo
                    && "pc-7".equals(((IdmPcGroupInfo) group.getConnection()).getData());
        }
        assertTrue(joined);

        // The connecting dialog shows while the PC answers; its cancel drops the group.
        AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button cancels, and idling lets its posted work run before the count goes
        // back to the baseline.
        assertTrue(connecting.isShowing());
        connecting.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ConnectionManagerImpl.getInstance().getGroups().size());
    }

    @Test
    public void ctaAgreementConfirmsTheChannelOfTheLatestRequest() throws Exception {
        // This is the same security-center registration as the privacy test, so the consent page's
        // start-for-result resolves.
        ComponentName consent = new ComponentName("com.miui.securitycenter", "PermissionDeclare");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consent);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(consent,
                new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE"));
        // A peer asks for a channel that waits for this device's consent.
        LoopbackConnectionService service = LoopbackConnectionService.get(app);
        // The peer named "peer" points at this service's own host and port, so the channel request
        // loops back to this device.
        service.addPeer("peer", service.getHost(), service.getLocalPort());
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance(app);
        ServiceName name = new ServiceName(app.getPackageName(), "cta_test");
        // Channel ids from onChannelConfirm and Channel objects from onChannelCreateSuccess land
        // here in arrival order, and the one recorder serves both the server and the client side.
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        ChannelListener recorder = new ChannelListener() {
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo info) {
                events.add(channelId);
            }

            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
            }

            public void onChannelCreateSuccess(Channel channel) {
                events.add(channel);
            }

            public void onChannelReceive(Channel channel, Packet packet) {
            }

            public void onChannelRelease(Channel channel, int reason) {
            }

            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
            }
        };
        // Runnable::run delivers the callbacks on whatever thread the proxy calls them from.
        proxy.registerChannelListener(name, new ServerChannelOptions(0), recorder, Runnable::run);
        ClientChannelOptions options = new ClientChannelOptions();
        options.setPackageName(app.getPackageName());
        proxy.createChannel("peer", name, options, recorder, Runnable::run);
        // The first event is expected to be the confirm's channel id; if the wait times out, poll
        // returns null and unboxing it throws.
        int channelId = (Integer) events.poll(10, TimeUnit.SECONDS);

        // The consent page, open for a request without a channel, is reused for the channel's; the user agrees.
        ActivityController<CtaActivity> page = Robolectric.buildActivity(CtaActivity.class).setup();
        // newIntent hands the channel id to the page that setup already created, so that page, not
        // a new one, serves this request.
        page.newIntent(new Intent(app, CtaActivity.class).putExtra("channel_id", channelId));
        // The page's pending start-for-result is answered with RESULT_FIRST_USER, the agree result
        // the consent page returned in the other test.
        shadowOf(page.get()).receiveResult(shadowOf(page.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_FIRST_USER, null);
        Object created = events.poll(10, TimeUnit.SECONDS);
        // Unregistering comes before the assertion, so the listener is removed even if the check
        // fails.
        proxy.unregisterChannelListener(name);
        assertTrue(created instanceof Channel);
        // Destroying the channel by its id stops it from outliving this test.
        proxy.destroyChannel(((Channel) created).getChannelId());
    }
}
