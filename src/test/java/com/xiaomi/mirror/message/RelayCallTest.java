/*
 * Drives the call relay through MessageHandlerImpl with SimpleEventMessages sent as if from a
 * phone, then checks CallRelayService's fields. The call key must be handled first, so that the
 * service holds a shared ECDH key before the start events. Start and sink-start events open the
 * audio source and sink, and stop closes them. Both tests use the same terminal id and the
 * singleton service.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.notification.CallNotificationReceiver;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.EcdhKeyExchanger;
import com.xiaomi.mirror.relay.KeyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone's call relay reaches the pad through SimpleEvents 23 (key), 24 (start), 31 (sink port) and 25 (stop). */
@RunWith(RobolectricTestRunner.class)
public class RelayCallTest {

    /**
     * Builds a SimpleEventMessage from the type, string and int given and hands it to a new
     * MessageHandlerImpl as if `from` had sent it.
     */
    private static void event(Terminal from, int type, String strValue, int value) {
        SimpleEventMessage msg = new SimpleEventMessage(type);
        msg.strValue = strValue;
        msg.intValue = value;
        new MessageHandlerImpl().handleMessage(from, msg);
    }

    @Test
    public void keyStartSinkStopRunTheAudioRelay() throws Exception {
        Mirror.getApp().createServices();
        String localName = Terminal.local().getName();
        // Saves the local name so the last line can restore it once the test's pad name has served
        // its purpose.
        Terminal.local().setName("AndroidPad");
        Terminal phone = Terminal.forId("phone-call");
        phone.setName("AndroidPhone");
        CallRelayService calls = CallRelayService.getInstance();
        // The phone is made the service's opposite terminal before any of its events arrive.
        calls.onOppositeTerminalConnected(phone);

        EcdhKeyExchanger phoneKeys = sendCallKey(phone, calls);
        assertNotNull(calls.key);
        // Each side derives the same secret, so the phone's private key combined with the
        // service's public key must equal the key the service stored.
        assertArrayEquals(phoneKeys.deriveSharedSecret(calls.keyExchanger.getPublicKeyEncoded()), calls.key);

        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_START, "", 0);
        // The sink-start event carries the sink port in intValue and no string.
        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START, null, 7108);
        // Runs the work queued on the main looper, so the relay state is checked only after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isCallRelaying());
        assertTrue(calls.audioSourceOpen && calls.audioSinkOpen);
        assertNotNull(calls.audioEngine.audioSource);
        assertNotNull(calls.audioEngine.audioSink);

        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_STOP, "", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.isCallRelaying());
        assertNull(calls.audioEngine.audioSource);
        assertNull(calls.audioEngine.audioSink);

        // The call warning's action (CallNotificationReceiver) takes a relayed call back to the phone.
        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_START, "", 0);
        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START, null, 7108);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isCallRelaying());
        // The explicit component sends the intent straight to CallNotificationReceiver, whose
        // handling on the main looper ends the relay.
        Mirror.getApp().sendBroadcast(new Intent("com.mirror.intent.action.CallNotificationReceiver")
                .setComponent(new ComponentName(Mirror.getApp(), CallNotificationReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.isCallRelaying());
        Terminal.local().setName(localName);
    }

    /** A phone that sends no sink port (no port negotiation): the sink starts with the source and stops with it. */
    @Test
    public void stopEndsTheSinkStartedWithTheSource() throws Exception {
        Mirror.getApp().createServices();
        Terminal phone = Terminal.forId("phone-call");
        CallRelayService calls = CallRelayService.getInstance();
        calls.onOppositeTerminalConnected(phone);
        // The key is sent again in this test, so a call start here has a key to use.
        sendCallKey(phone, calls);

        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_START, "", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No sink-start event was sent, yet the sink is already open once the call starts.
        assertNotNull(calls.audioEngine.audioSink);
        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_STOP, "", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(calls.audioEngine.audioSink);
    }

    /** The phone sends its call key (its public key, P2P address and port); returns the phone's keys once it is handled. */
    private static EcdhKeyExchanger sendCallKey(Terminal phone, CallRelayService calls) throws Exception {
        EcdhKeyExchanger phoneKeys = new EcdhKeyExchanger();
        phoneKeys.generateKeyPair();
        KeyData key = new KeyData();
        key.keyBytes = phoneKeys.getPublicKeyEncoded();
        key.p2pIp = "127.0.0.1";
        key.port = 7105;
        event(phone, SimpleEventMessage.TYPE_MIRROR_CALL_KEY, new Gson().toJson(key), 0);
        // Blocks until an empty task submitted to the service's executor has finished, so the
        // caller goes on only after the executor has reached it.
        calls.executor.submit(() -> { }).get();
        return phoneKeys;
    }
}
