/*
 * Shows the lock-password prompt on the application context and presses its positive button. It
 * then checks that a security-settings activity was started and that the dismissal listener ran
 * once.
 */
package app.authui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dialogs other parts show: the sink's "set a lock password" prompt opens the security
 * settings on its positive button and reports its dismissal to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordPromptDialogTest {

    @Test
    public void positiveOpensSecuritySettingsAndDismissIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        // The counter is an AtomicInteger so the lambda below can change it while it stays
        // effectively final.
        AtomicInteger dismissed = new AtomicInteger();
        PasswordPromptDialog prompt = new PasswordPromptDialog();
        prompt.show(app, (dialog, which) -> dismissed.incrementAndGet());
        // Runs what is queued on the main looper, so the prompt is showing before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isShowing());

        ((AlertDialog) prompt.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next activity recorded as started since the test began, which here is the one
        // the positive button launched.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.MiuiSecurityChooseUnlock", started.getComponent().getClassName());
        // Exactly one call means pressing positive reported the dismissal once, not twice.
        assertEquals(1, dismissed.get());
    }
}
