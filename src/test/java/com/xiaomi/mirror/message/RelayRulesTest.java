/*
 * Covers relay error paths: each test starts MainService and installs a fresh SentMessages in
 * start(), then triggers one failure and checks what was or was not sent. The pick and photo tests
 * join a peer through joinPeer and drive the app through its message handler or its call provider.
 * The call test drives CallRelayService directly, and the search test checks for silence by
 * draining the search handler before looking for a reply.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.activity.LoadFileBridgeActivity;
import com.xiaomi.mirror.relay.AppSearchHelper;
import com.xiaomi.mirror.relay.CallRelayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Error paths the relay jobs rest on: a cancelled pick, a cancelled photo request, call events before the key, an empty search. */
@RunWith(RobolectricTestRunner.class)
public class RelayRulesTest {
    private Mirror app;
    private SentMessages out;

    @Before
    public void start() {
        app = Mirror.getApp();
        Robolectric.buildService(MainService.class).create();
        // Created after MainService so this recorder, not whatever the service sets up, receives
        // the sends.
        out = new SentMessages(app);
    }

    @Test
    public void cancelledPickTellsPeerToStop() {
        Terminal pc = SentMessages.joinPeer("pc-cancel", "Windows", "dsktp_display");
        NoteMessage request = NoteMessage.generateRequestNoteMessage(0, 0);
        // Session 9 is what the cancel must echo back.
        request.setSessionId(9);
        new MessageHandlerImpl().handleMessage(pc, request);
        // Handling the request starts a bridge activity; its intent is replayed into a real
        // LoadFileBridgeActivity so the pick result can be delivered.
        Intent bridge = shadowOf(app).getNextStartedActivity();
        LoadFileBridgeActivity activity = Robolectric.buildActivity(LoadFileBridgeActivity.class, bridge).create().get();
        // The picker the bridge started is answered as cancelled with no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        NoteMessage cancel = out.last(NoteMessage.class);
        assertEquals(NoteMessage.ACTION_CANCEL, cancel.action);
        // Only the session-id overload of send sets lastSessionId, so this also shows the cancel
        // went out through it.
        assertEquals(9, out.lastSessionId);
        assertEquals(pc, out.targets.get(out.targets.size() - 1));
    }

    @Test
    public void cancelledPhotoRequestFreesTheCaller() throws Exception {
        Terminal pc = SentMessages.joinPeer("pc-photo", "Windows", "dsktp_display");
        Uri provider = Uri.parse("content://com.xiaomi.mirror.callprovider");
        Bundle ask = new Bundle();
        ask.putInt("displayId", 0);
        // The provider call is expected to block until answered, so it runs off the test thread.
        Thread caller = new Thread(() -> app.getContentResolver().call(provider, "chooseFileFromSynergy", null, ask));
        caller.start();
        // Polls for up to 500 × 10 ms = 5 s; if nothing is sent, targets stays empty and the next
        // get(-1) throws.
        for (int i = 0; i < 500 && out.last(NoteMessage.class) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(pc, out.targets.get(out.targets.size() - 1));
        Bundle cancel = new Bundle();
        cancel.putInt("displayId", 0);
        cancel.putString("id", pc.getId());
        // The cancel names the same display and the peer the request went to.
        app.getContentResolver().call(provider, "takePhotoCancel", null, cancel);
        caller.join(5000);
        // Waiting at most 5 s; a thread still alive means the blocked call was never released.
        assertFalse(caller.isAlive());
    }

    @Test
    public void callEventsBeforeTheKeyOpenNoAudio() {
        String localName = Terminal.local().getName();
        // The local device and the phone get these names before the relay service sees the phone
        // connect; the local name is restored at the end.
        Terminal.local().setName("AndroidPad");
        Terminal phone = Terminal.forId("phone-nokey");
        phone.setName("AndroidPhone");
        CallRelayService calls = new CallRelayService();
        calls.onOppositeTerminalConnected(phone);
        calls.startAudioSource();
        calls.startAudioSink(7108);
        // Lets any posted start work run before checking that none of it opened audio.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.isCallRelaying());
        assertNull(calls.audioEngine.audioSource);
        Terminal.local().setName(localName);
    }

    @Test
    public void emptySearchGetsNoReply() {
        Terminal pc = SentMessages.joinPeer("pc-search", "Windows", "");
        SearchAppMessage search = new SearchAppMessage();
        search.keyword = "";
        new MessageHandlerImpl().handleMessage(pc, search);
        // Drains the search handler so a reply, if any were made, would already be recorded.
        shadowOf(AppSearchHelper.getInstance().handler.getLooper()).idle();
        assertNull(out.last(SearchAppResponseMessage.class));
    }
}
