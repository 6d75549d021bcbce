/*
 * Exercises pages shown while a PC peer is joined through PeerFixture. Each test holds the fixture
 * in try-with-resources, so close() exits the group and settles the app's threads before the next
 * test. The first test checks that the permission notice names the PC and that its positive button
 * finishes the page. The second starts DisconnectActivity and waits for the connection helper to
 * report no switchable device. The third sends a ClipboardMessage from the peer and waits for both
 * the system clipboard text and a toast naming the PC.
 */
package com.xiaomi.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * With a PC joined: the screen-permission notice and disconnect page, and the clip tip
 * for the clipboard the PC sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPagesTest {

    @Test
    public void permissionNoticeNamesThePcAndRetryCloses() throws Exception {
        // With answerHandshake true, joinPc waits until the peer's handshake made the terminal
        // mirror-enabled, so the PC's name is known before the page is built.
        try (PeerFixture pc = PeerFixture.joinPc("pc-9", "Desk PC", true)) {
            PermissionDialogActivity page = Robolectric.buildActivity(PermissionDialogActivity.class,
                    PermissionDialogActivity.createIntent(pc.terminal.getId(), 1)).setup().get();
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(notice.isShowing());
            assertTrue(shadowOf(notice).getMessage().toString().contains("Desk PC"));
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles the main looper so the click's handling has run before isFinishing is checked.
            PeerFixture.idle();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void disconnectLeavesThePcGroup() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-8", "Desk PC", true)) {
            // Precondition: the joined PC counts as a switchable device, so the later wait shows
            // that the disconnect changed it.
            assertTrue(ConnectionHelper.getInstance().hasSwitchableDevice());
            // No synergy client holds the connection, so the page leaves at once without asking.
            DisconnectActivity page = Robolectric.buildActivity(DisconnectActivity.class).setup().get();
            assertTrue(page.isFinishing());
            // The exit is awaited rather than asserted at once; await idles the main looper in 20
            // ms steps for up to 10 s.
            PeerFixture.await("PC group exit", () -> !ConnectionHelper.getInstance().hasSwitchableDevice());
        }
    }

    @Test
    public void clipboardFromThePcIsSetAndTipped() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-7", "Desk PC", true)) {
            ClipDataMessage.Data text = new ClipDataMessage.Data();
            text.type = ClipDataMessage.Data.TEXT;
            text.content = ByteString.copyFromUtf8("hello from the PC");
            // Size is the UTF-8 byte count of the content, which is 17 for this ASCII text.
            text.size = text.content.size();
            ClipboardMessage clip = new ClipboardMessage();
            clip.data = new ClipDataMessage();
            clip.data.dataList.add(text);
            // The message goes over the peer's IDM link, and the app handles it on its main
            // looper, which the waits below idle.
            pc.send(clip);
            ClipboardManager clipboard = pc.app.getSystemService(ClipboardManager.class);
            PeerFixture.await("clipboard set", () -> clipboard.hasPrimaryClip()
                    && "hello from the PC".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
            PeerFixture.await("clip tip", () -> ShadowToast.getLatestToast() != null);
            // The toast carries its own view, and the text is read from its android.R.id.title
            // child and compared with got_content_from_device formatted with the PC's name.
            TextView tip = ShadowToast.getLatestToast().getView().findViewById(android.R.id.title);
            assertEquals(pc.app.getString(R.string.got_content_from_device, "Desk PC"), tip.getText().toString());
        }
    }
}
