/*
 * Drives TrustSdk through initialize, bindService and a run of calls on one device id, and checks
 * each answer as soon as the call returns. The bind listener sees protocol version 2, and the
 * first support status reports nothing bound. An auth before bind fails with code 2. After bind
 * and verify, the next auth succeeds and a second status reports bind ready with method 3.
 */
package trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import trust2.BindListener;
import trust2.SupportStatus;

/**
 * The trust service leg that the locked side's bind, verify and auth actions rest on: TrustSdk, as
 * Mirror.onCreate initialises and binds it, reaches the trust service and reads its answers back as
 * support status, bind, risk-verify and auth codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustSdkTest {

    @Test
    public void bindThenAuthAnswersFromTheTrustService() {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("persist.trust.password", "2468");
        TrustSdk sdk = TrustSdk.getInstance();
        sdk.initialize(app);
        List<Integer> connected = new ArrayList<>();
        sdk.bindService(new BindListener() {
            @Override
            public void onServiceConnected(int protocolVersion) {
                connected.add(protocolVersion);
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // Runs the main looper's queued work before the listener's record is checked, since the
        // connection callback is expected to arrive there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2), connected);

        List<SupportStatus> statuses = new ArrayList<>();
        sdk.getSupportStatus("tablet-7", false, statuses::add);
        assertEquals(0, statuses.get(0).code);
        assertEquals(0, statuses.get(0).localKeyguardStatus);
        assertFalse(statuses.get(0).authStatus.isBindReady());
        assertEquals(3, statuses.get(0).passwordStatus.method);

        List<String> results = new ArrayList<>();
        // An auth before any bind or verify is expected to fail with code 2 and false; the same
        // call after them is expected to give 0 and true.
        sdk.callRemoteAuth("tablet-7", 3, 1, false, null, (code, ok) -> results.add("auth " + code + " " + ok));
        sdk.bind("tablet-7", false, "title", "subtitle", code -> results.add("bind " + code));
        sdk.verify("tablet-7", false, "title", "subtitle", code -> results.add("verify " + code));
        sdk.callRemoteAuth("tablet-7", 3, 1, false, null, (code, ok) -> results.add("auth " + code + " " + ok));
        assertEquals(List.of("auth 2 false", "bind 0", "verify 0", "auth 0 true"), results);

        // A second status read is appended at index 1, and it now shows bind ready.
        sdk.getSupportStatus("tablet-7", false, statuses::add);
        assertTrue(statuses.get(1).authStatus.isBindReady());
        assertEquals(3, statuses.get(1).authStatus.methods.get(0).method);
    }
}
