package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.channel.ChannelProcessor;

import com.google.protobuf.ByteString;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.SslContexts;
import com.xiaomi.mirror.connection.TerminalGroup;

import app.wire.ControlProto;
import continuity.LoopbackConnectionService;
import idm.AccountGroupInfo;
import idm.IdmServerService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: a frame from the peer arrives on each transport (the netty "system/message" pipeline, the
 * IDM request callback, a continuity channel) and reaches the handler its dispatcher names for the
 * message's type.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatchTest {

    private Terminal peer;
    private final MessageConvert peerCodec = new MessageConvert();

    @Before
    public void peerJoins() throws Exception {
        Mirror.getApp().createServices();
        peer = Terminal.forId("peer-dispatch");
        peer.setAddress(InetAddress.getByName("127.0.0.2"));
        ConnectionManagerImpl connections = ConnectionManagerImpl.getInstance();
        connections.joinGroup(AccountGroupInfo.create(peer));
        TerminalGroup group = (TerminalGroup) connections.getGroups().get(connections.getGroups().size() - 1);
        connections.onAddTerminal(group, peer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A TLS socket from the peer's address to a port of the app, as another device opens it. */
    public static Socket peerSocket(InetAddress from, int port) throws Exception {
        Socket plain = new Socket();
        plain.bind(new InetSocketAddress(from, 0));
        plain.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        plain.setSoTimeout(10000);
        return SslContexts.createSslContext().getSocketFactory().createSocket(plain, "127.0.0.1", port, true);
    }

    private static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nettyFrameReachesMessageHandlerImpl() throws Exception {
        // The peer connects to the app's "system/message" port from its own address.
        ConnectionManagerImpl.getInstance().initSessions(false);
        try (Socket socket = peerSocket(peer.getAddress(),
                ConnectionManagerImpl.getInstance().getLocalTerminal().getMsgPort())) {
            DeviceInfoMessage info = new DeviceInfoMessage();
            info.name = "Desk PC";
            info.model = "pc";
            info.device = "pc";
            info.miuiVersion = "1.0";
            info.idmHashId = "idm-1";
            info.trustedType = com.xiaomi.mirror.message.proto.DeviceInfo.ProtoPhoneInfo.TrustedType.values()[0];
            socket.getOutputStream().write(peerCodec.encodeMsg(info, false));
            long end = System.currentTimeMillis() + 10000;
            while (!"Desk PC".equals(peer.getModel()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
        assertEquals("Desk PC", peer.getModel());
    }

    @Test
    public void idmRequestReachesMessageHandlerImpl() throws Exception {
        byte[] frame = peerCodec.encodeMsg(ToastMessage.generate(ToastMessage.APP_NOT_SUPPORT_SUB_SCREEN), false);
        IDMServiceProto.IDMRequest request = IDMServiceProto.IDMRequest.newBuilder()
                .setEid(4)
                .setClientId(peer.getId() + ":1")
                .setRequest(ControlProto.Envelope.newBuilder().setPayload(ByteString.copyFrom(frame)).build().toByteString())
                .build();
        new IdmServerService.Impl(ConnectionManagerImpl.getInstance().getIdmConnection()).handleRequest(request);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_not_support_sub_screen), latestToast());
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
}
