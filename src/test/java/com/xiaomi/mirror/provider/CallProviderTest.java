package com.xiaomi.mirror.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.xiaomi.mirror.IMirrorAdvConnectionCallback;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Other apps call content://com.xiaomi.mirror.callprovider; the call reaches the
 * core's own methods (value store, privacy agreement, keep-alive binder, connect type, device
 * queries) under the caller's uid check, and a stranger's uid is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CallProviderTest {
    private static final Uri URI = Uri.parse("content://com.xiaomi.mirror.callprovider");

    @Test
    public void callReachesCoreMethodsAndRefusesStrangers() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        ContentResolver resolver = app.getContentResolver();
        // Until MainService runs, only the public methods answer.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertNull(resolver.call(URI, "getConnectType", null, null));
        Robolectric.buildService(MainService.class).create();

        // The phone app reads the value store.
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        KVKeeper.getInstance().set("mirror_call_relay_active", "1");
        Bundle get = new Bundle();
        get.putParcelable("uri", CallProvider.buildCallUri("mirror_call_relay_active"));
        assertEquals("1", resolver.call(URI, "get", null, get).getString("value"));

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle agree = new Bundle();
        agree.putBoolean("enable", true);
        resolver.call(URI, "setAgreePrivacy", null, agree);
        assertTrue(resolver.call(URI, "isAgreePrivacy", null, null).getBoolean("enable"));
        assertNotNull(resolver.call(URI, "getAliveBinder", null, null).getBinder("binder"));
        assertTrue(resolver.call(URI, "getConnectType", null, null).containsKey("value"));
        Bundle query = new Bundle();
        assertTrue(resolver.call(URI, "queryRemoteDevices", null, query)
                .getParcelableArrayList("remoteDevices").isEmpty());

        // Relay methods are open to any app; the value store is the phone app's alone.
        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID + 123);
        assertTrue(resolver.call(URI, "isRelayEnable", null, null).containsKey("enable"));
        assertThrows(SecurityException.class, () -> resolver.call(URI, "get", null, get));
    }

    @Test
    public void exitShareAnswersOnceTheShareHasEnded() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle exit = new Bundle();
        exit.putBoolean("isStart", false);
        long start = System.nanoTime();
        // Ending the share tells the share callbacks no device, which answers the call at once.
        assertFalse(app.getContentResolver().call(URI, "startShare", null, exit).getBoolean("enable"));
        assertTrue(System.nanoTime() - start < CallProvider.waitTimeoutMs * 1000000L);
    }

    @Test
    public void advConnectionClientStubHearsOnConnected() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-adv", "Desk PC", true)) {
            ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
            // its advanced link makes the PC the leader that a client registers against
            manager.onTerminalAdvConnected(pc.terminal);
            List<String> heard = new ArrayList<>();
            IMirrorAdvConnectionCallback.Stub callback = new IMirrorAdvConnectionCallback.Stub() {
                @Override
                public void onConnected() {
                    heard.add("connected");
                }
            };
            Bundle extras = new Bundle();
            extras.putBinder("callback", callback);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            assertNotNull(pc.app.getContentResolver().call(URI, "getMirrorAdvConnection", null, extras));

            PeerFixture.idle();
            // a member update from the PC on its basic link alone reaches the client
            pc.terminal.removeFlag(2);
            manager.notifyMemberUpdatedInternal(manager.findGroupOf(pc.terminal), pc.terminal);
            PeerFixture.await("onConnected", () -> !heard.isEmpty());
        }
    }
}
