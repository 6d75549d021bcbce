/*
 * Runs a file request from a PC peer through to its reply under Robolectric. A request note with
 * session 42 goes through MessageHandlerImpl, which must start LoadFileBridgeActivity. The test
 * creates that activity from the started intent, and the activity must launch a chooser for a
 * result. The test then returns a picked file as that result. After the main looper drains, the
 * last NoteMessage read from out must be a ready note for the same session, sent to the same peer,
 * that names the file and gives its byte size.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.activity.LoadFileBridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A peer asks for a file; the bridge activity opens the picker and the picked file goes back as a ready note. */
@RunWith(RobolectricTestRunner.class)
public class RelayFilePickTest {

    @Test
    public void pickedFileGoesBackToPeer() throws Exception {
        Mirror app = Mirror.getApp();
        app.createServices();
        SentMessages out = new SentMessages(app);
        Terminal pc = SentMessages.joinPeer("pc-pick", "Windows", "dsktp_display");

        NoteMessage request = NoteMessage.generateRequestNoteMessage(0, 0);
        // Session 42 is what the ready reply must carry back, checked later through
        // out.lastSessionId.
        request.setSessionId(42);
        new MessageHandlerImpl().handleMessage(pc, request);
        Intent bridge = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadFileBridgeActivity.class.getName(), bridge.getComponent().getClassName());

        LoadFileBridgeActivity activity = Robolectric.buildActivity(LoadFileBridgeActivity.class, bridge).create().get();
        // The bridge activity is only created, not resumed, so onCreate must already have asked
        // for the chooser result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        File photo = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream fos = new FileOutputStream(photo)) {
            // Writing 123 zero bytes gives the file a known length, which the reply's size field
            // must match.
            fos.write(new byte[123]);
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The picked URI list goes in under pick-result-data, and receiveResult delivers it as if
        // the chooser had returned RESULT_OK.
        Intent result = new Intent().putParcelableArrayListExtra("pick-result-data", picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Draining the main looper lets posted work run before the reply is read, including the
        // code that builds and sends the ready note.
        shadowOf(Looper.getMainLooper()).idle();

        NoteMessage ready = out.last(NoteMessage.class);
        assertEquals(NoteMessage.ACTION_READY, ready.action);
        assertEquals(42, out.lastSessionId);
        assertEquals(pc, out.targets.get(out.targets.size() - 1));
        // The name is the last path segment of the picked file, without the cache directory in
        // front of it.
        assertEquals("picked.jpg", ready.data.fileList.get(0).name);
        assertEquals(123, ready.data.fileList.get(0).size);
    }
}
