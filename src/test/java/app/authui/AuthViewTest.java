/*
 * Builds an unlock prompt in a Robolectric activity and binds it to a stub peer that is remote and
 * authenticated. It then sends that peer's status through TrustRoleManager and runs the main
 * looper until a callback fires. The test expects a single "unavailable" report and the prompt
 * hidden.
 */
package app.authui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.TrustRoleManager;
import com.xiaomi.mirror.trust.widget.SubFingerInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import trust2.AuthStatus;

/**
 * The unlock prompt on a sink window (an AuthView) shows while the peer can unlock, and
 * hides and tells its caller once the peer's status says unlock is no longer possible.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthViewTest {

    @Test
    public void promptHidesWhenThePeerCanNoLongerUnlock() throws Exception {
        // Clears the static instance first, so the getInstance call below is not handed a manager
        // that an earlier test in this process left behind.
        TrustRoleManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubFingerInputView prompt = new SubFingerInputView(activity, null);
        List<String> heard = new ArrayList<>();
        prompt.setAuthSource("phone-4", new AuthPeer() {
            public android.content.Context getContext() { return activity; }
            public boolean isRemote() { return true; }
            public String getAuthFromName() { return "Phone"; }
            public boolean isAuthenticated() { return true; }
        });
        // Only success and unavailable are recorded, so the list assertion below also fails if
        // success arrives alongside or instead of unavailable.
        prompt.showAuth(new RemoteTrustEventImpl.AuthCallback() {
            public void onAuthSuccess(AuthPeer peer, TrustMessage.AuthActionMessage msg) { heard.add("success"); }
            public void onAuthRetry() { }
            public void onAuthError() { }
            public void onDowngraded() { }
            public void onAuthAborted() { }
            public void onAuthUnavailable() { heard.add("unavailable"); }
        });
        // The prompt must be visible before the status arrives, so the later GONE check shows a
        // real change.
        assertEquals(View.VISIBLE, prompt.getVisibility());

        TrustMessage.StatusEventMessage status = new TrustMessage.StatusEventMessage();
        status.authFeatures = new ArrayList<>(List.of(1));
        status.authStatus = new AuthStatus();
        status.authStatus.supportVersion = 2;
        status.authCompatibility = 1;
        TrustRoleManager.getInstance().dispatchMessage("phone-4", status);
        // Runs at most 200 rounds of idling the main looper and sleeping 10 ms, which is about 2
        // s. It stops as soon as any outcome is recorded.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(List.of("unavailable"), heard);
        assertEquals(View.GONE, prompt.getVisibility());
    }
}
