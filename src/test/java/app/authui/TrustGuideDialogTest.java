/*
 * Makes the shared RemoteTrustManager valid and bindable by dispatching a peer status for
 * "phone-2". It then shows the trust guide for that device and confirms it, which must run the
 * caller's listener. A second guide for the same device must not show, and no new AlertDialog may
 * appear.
 */
package app.authui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustRoleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import com.xiaomi.mirror.message.TrustMessage;
import trust2.AuthStatus;

/**
 * Once a peer phone says it can be bound for unlock, the sink's first unlock shows the
 * "enable trust unlock?" guide once per device; its confirm runs the caller's action.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustGuideDialogTest {

    @Test
    public void guideShowsOncePerBindablePeerAndConfirmRunsTheAction() throws Exception {
        // Clears the static instance so the status and the validity checks below start from a
        // fresh manager, not one an earlier test used.
        TrustRoleManager.instance = null;
        TrustRoleManager roles = TrustRoleManager.getInstance();
        RemoteTrustManager remote = roles.getTrustManager();
        TrustMessage.StatusEventMessage status = new TrustMessage.StatusEventMessage();
        status.authFeatures = new ArrayList<>(List.of(1));
        status.authStatus = new AuthStatus();
        status.authStatus.supportVersion = 2;
        status.authStatus.bindStatus = 1;
        status.localKeyguardStatus = 0;
        roles.dispatchMessage("phone-2", status);
        // Waits up to 200 rounds of 10 ms for the dispatched status to mark the manager valid. The
        // canBind assertion only means something after that.
        for (int i = 0; i < 200 && !remote.isValid; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(remote.canBind());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> confirmed = new ArrayList<>();
        TrustGuideDialog guide = new TrustGuideDialog();
        guide.show(activity, "phone-2", (dialog, which) -> confirmed.add("confirm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.isShowing());
        // Keeps the dialog that was actually shown, so the second attempt below can be compared
        // against it by identity.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm"), confirmed);

        // A new TrustGuideDialog for the same device and the same activity. It must stay hidden
        // because the guide already showed once for "phone-2".
        TrustGuideDialog again = new TrustGuideDialog();
        again.show(activity, "phone-2", (dialog, which) -> confirmed.add("again"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        // The latest AlertDialog is still the first one, so the second show built no dialog at
        // all, not merely one that was hidden.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
