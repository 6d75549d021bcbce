package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.channel.ChannelProcessor;
import app.mirror.util.RandomUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.connection.SslContexts;

import continuity.LoopbackConnectionService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A frame from the peer arrives on each transport (the netty "system/message" pipeline, the
 * IDM request callback, a continuity channel) and reaches the handler its dispatcher names for the
 * message's type.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatchTest {

    @Rule
    public final TestName test = new TestName();
    private PeerFixture fixture;
    private Terminal peer;
    private final MessageConvert peerCodec = new MessageConvert();

    @Before
    public void peerJoins() throws Exception {
        // Terminals outlive a test, so each test links a peer of its own.
        fixture = PeerFixture.joinPc("pc-" + test.getMethodName(), "Desk PC", true);
        peer = fixture.terminal;
        // The fixture's IDM link carries no Wi-Fi config, so the peer's address is not set yet
        // (asked of connection); the peer is at 127.0.0.2.
        if (peer.getAddress() == null) {
            peer.setAddress(InetAddress.getByName("127.0.0.2"));
        }
    }

    @After
    public void peerLeaves() throws Exception {
        if (fixture != null) {
            fixture.close();
        }
    }

    /** A TLS socket from the peer's address to a port of the app, as another device opens it. */
    public static Socket peerSocket(InetAddress from, int port) throws Exception {
        Socket plain = new Socket();
        plain.bind(new InetSocketAddress(from, 0));
        plain.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        plain.setSoTimeout(10000);
        SSLSocket tls = (SSLSocket) SslContexts.createSslContext().getSocketFactory()
                .createSocket(plain, "127.0.0.1", port, true);
        // The app accepts on its own threads, which may wait for its main looper meanwhile.
        CompletableFuture<Void> handshake = CompletableFuture.runAsync(() -> {
            try {
                tls.startHandshake();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        await(handshake::isDone);
        handshake.join();
        return tls;
    }

    /** Collects the frames the app writes to the socket, read on another thread. */
    private static List<Message> framesFrom(Socket socket) {
        List<Message> frames = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            MessageConvert codec = new MessageConvert();
            ByteBuffer in = ByteBuffer.allocate(1 << 16);
            try {
                for (int n; (n = socket.getInputStream().read(in.array(), in.position(), in.remaining())) > 0; ) {
                    in.position(in.position() + n);
                    in.flip();
                    for (int before = -1; in.hasRemaining() && in.position() != before; ) {
                        before = in.position();
                        Message message = codec.decodeStreamMsg(in);
                        if (message != null) {
                            frames.add(message);
                        }
                    }
                    in.compact();
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        reader.setDaemon(true);
        reader.start();
        return frames;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (up to 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static DeviceInfoMessage deviceInfo(String name) {
        DeviceInfoMessage info = new DeviceInfoMessage();
        info.name = name;
        info.model = "pc";
        info.device = "pc";
        info.miuiVersion = "1.0";
        info.idmHashId = "idm-1";
        info.trustedType = com.xiaomi.mirror.message.proto.DeviceInfo.ProtoPhoneInfo.TrustedType.values()[0];
        return info;
    }

    private static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nettyFrameReachesMessageHandlerImpl() throws Exception {
        // The peer connects to the app's "system/message" port from its own address.
        try (Socket socket = peerSocket(peer.getAddress(),
                ConnectionManagerImpl.getInstance().getLocalTerminal().getMsgPort())) {
            socket.getOutputStream().write(peerCodec.encodeMsg(deviceInfo("Office PC"), false));
            await(() -> "Office PC".equals(peer.getModel()));
        }
        assertEquals("Office PC", peer.getModel());
    }

    @Test
    public void idmRequestReachesMessageHandlerImpl() throws Exception {
        // The peer's IDM request (action 4) carries the frame to the app's IDM server.
        fixture.send(ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN));
        String text = RuntimeEnvironment.getApplication().getString(R.string.app_not_support_sub_screen);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continuityPacketReachesMirrorMessageHandler() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoopbackConnectionService service = LoopbackConnectionService.get(app);
        service.addPeer("peer", service.getHost(), service.getLocalPort());
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance(app);
        ServiceName name = new ServiceName(app.getPackageName(), "dispatch_test");
        BlockingQueue<Channel> opened = new LinkedBlockingQueue<>();
        ChannelListener server = new ChannelListener() {
            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
                proxy.confirmChannel(channelId, 0);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                opened.add(channel);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
            }

            @Override
            public void onChannelRelease(Channel channel, int reason) {
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
            }
        };
        proxy.registerChannelListener(name, new ServerChannelOptions(0), server, Runnable::run);
        ClientChannelOptions options = new ClientChannelOptions();
        options.setPackageName(app.getPackageName());
        proxy.createChannel("peer", name, options, server, Runnable::run);
        Channel channel = opened.poll(10, TimeUnit.SECONDS);
        assertTrue("no channel", channel != null);

        byte[] frame = peerCodec.encodeMsg(ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN), false);
        ChannelProcessor.getInstance().onChannelReceive(channel, Packet.fromBytes(frame));
        assertEquals(app.getString(R.string.app_not_support_sub_screen), latestToast());
    }

    /**
     * The send path's rules: the callback of a message the app sends with a session id is kept, and
     * the peer's reply carrying that id reaches it; a send to a device that is not connected fails
     * at once, and one to a joined device whose connection never appears fails once the retries end.
     */
    @Test
    public void replyReachesTheSendersCallbackAndUnconnectedSendsFail() throws Exception {
        List<Message> replies = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        MessageManager.SendCallback callback = new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice from, Message msg) {
                replies.add(msg);
            }

            @Override
            public void onException(RemoteDevice to, Throwable e) {
                failures.add(e);
            }
        };
        try (Socket socket = peerSocket(peer.getAddress(),
                ConnectionManagerImpl.getInstance().getLocalTerminal().getMsgPort())) {
            // Once the app has handled what the peer sent, the socket is its connection to the peer.
            socket.getOutputStream().write(peerCodec.encodeMsg(deviceInfo("Office PC"), false));
            await(() -> "Office PC".equals(peer.getModel()));
            MessageManagerImpl.get().send(PackageInfoRequestMessage.newInstance(RandomUtils.nextRandomLong(),
                    "com.example.notes"), peer, callback);
            List<Message> frames = framesFrom(socket);
            await(() -> frames.stream().anyMatch(m -> m instanceof PackageInfoRequestMessage));
            Message request = frames.stream().filter(m -> m instanceof PackageInfoRequestMessage).findFirst().get();
            long session = ((PackageInfoRequestMessage) request).getSessionId();
            assertTrue(session != 0);
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = "com.example.notes";
            socket.getOutputStream().write(peerCodec.encodeMsg(PackageInfoResponseMessage.newInstance(session,
                    com.xiaomi.mirror.message.proto.RemotePackageManager.PackageInfoResponse.Result.SUCCESS, info), false));
            await(() -> !replies.isEmpty());
        }
        assertEquals(1, replies.size());
        assertTrue(replies.get(0) instanceof PackageInfoResponseMessage);

        MessageManagerImpl.get().send(PackageInfoRequestMessage.newInstance(RandomUtils.nextRandomLong(),
                "com.example.notes"), Terminal.forId("never-joined"), callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not connected", failures.get(0).getMessage());

        Terminal joined = Terminal.forId("joined-no-link");
        joined.addFlag(1);
        MessageManagerImpl.get().send(PackageInfoRequestMessage.newInstance(RandomUtils.nextRandomLong(),
                "com.example.notes"), joined, callback);
        await(() -> failures.size() == 2);
        joined.removeFlag(1);
        assertEquals(2, failures.size());
    }
}
