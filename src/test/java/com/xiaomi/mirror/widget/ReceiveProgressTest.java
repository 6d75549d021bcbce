/*
 * Drives DownloadingUiHelper the way a receive would. prepareDialog returns an id, updateDialog
 * reports the bytes received under that id, and the dialog and notification are then read back
 * through Robolectric's shadows. The main looper runs for a second after each step so the posted
 * UI work has happened.
 */
package com.xiaomi.mirror.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.mirror.notice.DownloadingUiHelper;

/**
 * The file-receive progress that a receive (ShareFileReceiver) drives: the dialog shows the
 * title and the share of bytes received, and "background" moves it to a progress notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveProgressTest {

    @Test
    public void progressDialogFollowsTheReceiveAndMovesToTheBackground() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        DownloadingUiHelper helper = app.getDownloadingUiHelper();
        // "Photos" is the title checked below, 200 is the byte total that progress is measured
        // against, and 42 is the id the progress notification is later looked up by.
        int id = helper.prepareDialog("Photos", 200, 0, true, 42, true, null);
        // 100 of the 200 bytes received gives the 50 expected on the progress bar below.
        helper.updateDialog(id, 100, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Photos", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // 100 / 200 = 0.5, shown as 50 on the bar.
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());

        // The positive button is the "background" action. It must close the dialog and leave a
        // notification under id 42.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(42));
    }
}
