/*
 * Requests the P2P connection lock through ConnectionLock and waits up to 5 s for its acquired
 * callback. It then looks up the same kit lock under another tag and checks that the current
 * holder's tag is "mirror".
 */
package app.lyra2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariro.kit.lock.DrariRoLockCallback;
import com.drariro.kit.lock.LockProviderFacade;

import app.context.PageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A request for the P2P connection lock is acknowledged once the kit lock grants it, and the
 * lock is then held under this module's tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLockTest {

    @Test
    public void requestAcquiresTheP2pLock() throws Exception {
        // The app's start hands its context to PageCache (Mirror.onCreate).
        PageCache.getInstance().attach(RuntimeEnvironment.getApplication());
        // The latch counts one acquisition; await returns false on timeout, so the assertion fails
        // when no acquire arrives.
        CountDownLatch acquired = new CountDownLatch(1);
        // Only onAcquired matters here; granted, denied and released are left empty, so they do
        // not affect the outcome.
        ConnectionLock.getInstance().requestLock("peer", new ConnectionLock.LockCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onAcquired(ConnectionLock.LockRequest request) {
                acquired.countDown();
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void onReleased() {
            }
        });
        assertTrue(acquired.await(5, TimeUnit.SECONDS));

        // A second callback, needed only to call requireLock. It refuses every unlock request by
        // returning false from onAcceptUnlock.
        DrariRoLockCallback other = new DrariRoLockCallback() {
            @Override
            public void onRequestLockDenied(String lockId, String tag) {
            }

            @Override
            public void onLockGranted(String lockId, String tag) {
            }

            @Override
            public void onLockRevoked(String lockId, String tag) {
            }

            @Override
            public boolean onAcceptUnlock(String lockId, String requesterTag, String holderTag) {
                return false;
            }
        };
        // Looks up the P2P lock under the tag "other" and reads who holds it now. The holder's tag
        // must still be "mirror", the tag of the request made above.
        assertEquals("mirror", LockProviderFacade.requireLock(RuntimeEnvironment.getApplication(),
                "urn:mi-lock:local-device:P2P", "other", other).getCurrentLockHolder().tag());
    }
}
