/*
 * Robolectric test driving P2pLockServiceImpl through a helper that turns the listener callbacks
 * into a result code. Two businesses ask for the same P2P channel resource in turn: both are
 * granted with code 0, the first holder's lock callback records who preempted it, and the second
 * releases with 0. A request for the WLAN channel resource is refused with code 1.
 */
package resource.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.resource.lock.AllocationResult;
import app.resource.lock.ResourceLockCallback;
import com.xiaomi.resource.lock.common.Resource;
import resource.lock.client.ResourceRequest;
import resource.lock.client.ResourceResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The local P2P lock grants the P2P channel resource, lets a later business preempt the holder
 * (the holder hears it lost the resource), and refuses resources that are not P2P.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pLockServiceImplTest {

    /**
     * Stores the result code from whichever callback fires; the start value -1 comes back if
     * neither fires before requireResource returns, so the helper relies on the callbacks running
     * synchronously.
     */
    private static int require(P2pLockServiceImpl service, ResourceRequest request) {
        int[] code = {-1};
        service.requireResource(request, new ResourceResultListener() {
            @Override
            public void onGranted(AllocationResult result) {
                code[0] = result.getResultCode();
            }

            @Override
            public void onRejected(AllocationResult result) {
                code[0] = result.getResultCode();
            }
        });
        return code[0];
    }

    @Test
    public void grantsPreemptsAndRefuses() {
        Application app = RuntimeEnvironment.getApplication();
        P2pLockServiceImpl service = P2pLockServiceImpl.getInstance(app);
        List<String> lost = new ArrayList<>();
        ResourceLockCallback holderListener = (biz, preemptedBy, resource, result) ->
                lost.add(biz + "->" + preemptedBy + ":" + result);
        ResourceRequest first = new ResourceRequest.Builder(app, "cast").setTag("cast")
                .setResource(new Resource("res:channel_p2p")).setListener(holderListener).build();
        ResourceRequest second = new ResourceRequest.Builder(app, "share").setTag("share")
                .setResource(new Resource("res:channel_p2p")).setListener((a, b, c, d) -> { }).build();

        assertEquals(0, require(service, first));
        // The second request on the same resource is granted too, by preempting cast, which hears
        // of it through its listener.
        assertEquals(0, require(service, second));
        assertEquals(List.of("cast->share:res:channel_p2p"), lost);
        assertEquals(0, service.releaseResource(second));

        ResourceRequest wlan = new ResourceRequest.Builder(app, "files")
                .setResource(new Resource("res:channel_wlan")).build();
        assertEquals(1, require(service, wlan));
    }
}
