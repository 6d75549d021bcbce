/*
 * Drives one channel through its whole life via ChannelManagerProxy against
 * LoopbackConnectionService, which is given a peer called "peer" at its own host and port, so the
 * client's request comes back to this same process. Two Recorder listeners put tagged events on
 * separate server and client queues, and next() takes them in order: server confirm, the test's
 * confirmChannel, server and client success, a packet from client to server, then a server release
 * once the client destroys its channel. The direct executor runs each callback on whatever thread
 * the proxy delivers it from.
 */
package com.xiaomi.continuity.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;

import continuity.LoopbackConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Continuity channels. A server registers for a service name, a client asks for a channel to
 * the peer device (the connection-service stand-in of this machine, reached on its own port), the
 * server confirms, a packet crosses, and destroying the channel releases the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerProxyTest {

    /**
     * Each event is an Object array: slot 0 is the side plus ":" plus the callback kind, slot 1
     * the one value the test needs, e.g. {"server:confirm", channelId}.
     */
    static final class Recorder implements ChannelListener {
        final String side;
        final BlockingQueue<Object[]> events;

        Recorder(String side, BlockingQueue<Object[]> events) {
            this.side = side;
            this.events = events;
        }

        @Override
        public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
            events.add(new Object[]{side + ":confirm", channelId});
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
            events.add(new Object[]{side + ":failed", errorCode});
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
            events.add(new Object[]{side + ":success", channel});
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
            // The bytes are kept rather than the Packet so the test can compare them with
            // assertArrayEquals.
            events.add(new Object[]{side + ":receive", packet.asBytes()});
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
            events.add(new Object[]{side + ":release", channel});
        }

        @Override
        public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        }
    }

    /**
     * Waits up to ten seconds for the next event on that queue; no event, or an event with another
     * tag, fails the test, so the order of events on one queue is checked too.
     */
    private static Object[] next(BlockingQueue<Object[]> events, String expected) throws InterruptedException {
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("no event, expected " + expected, event != null);
        assertEquals(expected, event[0]);
        return event;
    }

    @Test
    public void channelIsConfirmedCarriesAPacketAndIsReleased() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoopbackConnectionService service = LoopbackConnectionService.get(app);
        service.addPeer("peer", service.getHost(), service.getLocalPort());
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance(app);
        ServiceName name = new ServiceName(app.getPackageName(), "channel_test");
        Executor direct = Runnable::run;
        BlockingQueue<Object[]> server = new LinkedBlockingQueue<>();
        BlockingQueue<Object[]> client = new LinkedBlockingQueue<>();

        // 0 is the result the test requires from registration; the server options are built with
        // 0.
        assertEquals(0, proxy.registerChannelListener(name, new ServerChannelOptions(0), new Recorder("server", server), direct));
        ClientChannelOptions options = new ClientChannelOptions();
        options.setPackageName(app.getPackageName());
        proxy.createChannel("peer", name, options, new Recorder("client", client), direct);

        // The confirm event carries the server-side channel id, which confirmChannel takes with 0
        // as its second argument; only after that are the two success events awaited.
        int serverChannelId = (Integer) next(server, "server:confirm")[1];
        proxy.confirmChannel(serverChannelId, 0);
        Channel serverChannel = (Channel) next(server, "server:success")[1];
        Channel clientChannel = (Channel) next(client, "client:success")[1];

        byte[] payload = "hello peer".getBytes(StandardCharsets.UTF_8);
        clientChannel.send(Packet.fromBytes(payload));
        assertArrayEquals(payload, (byte[]) next(server, "server:receive")[1]);

        // The client destroys its end and the release shows up on the server queue; channel ids
        // are compared rather than the Channel objects.
        proxy.destroyChannel(clientChannel.getChannelId());
        assertEquals(serverChannel.getChannelId(), ((Channel) next(server, "server:release")[1]).getChannelId());
    }
}
