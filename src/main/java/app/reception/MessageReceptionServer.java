/*
 * Accepts message connections from remote terminals and installs the message codec on each
 * accepted channel. It works out which terminal dialed in, wraps the channel in a NettyRequest and
 * hands it to the handler registered for the message URL. The terminal is first looked up by
 * remote IP; failing that, the first account group without a PC-like device is searched for a
 * terminal the local device is a client of. Once the connection is opened, the terminal is
 * reported as connected.
 */
package app.reception;

import app.remote.RemoteFileProvider;
import app.remote.ResourceManagerImpl;

import android.net.Uri;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.message.MessageCodec;
import com.xiaomi.mirror.message.MessageInboundHandler;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import java.io.IOException;

import idm.AccountGroupInfo;

import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;

import settings.LogTags;

public class MessageReceptionServer extends ReceptionServer {
    private static final String TAG = "MessageReception";
    public MessageReceptionServer(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws IOException {
        super(TAG, bossGroup, workerGroup);
    }

    @Override
    public void setupChannel(SocketChannel channel) {
        // The codec and inbound handler are added before the terminal checks, so the early returns
        // below leave them in place on a channel that gets no NettyRequest.
        channel.pipeline().addLast(
                new MessageCodec(),
                new MessageInboundHandler());

        // 该channel被remote主动建立时，初始化该channel
        Terminal terminal = ConnectionManagerImpl.getInstance().resolveTerminal(channel.remoteAddress().getAddress());
        // A channel whose remote address resolves to the local terminal is not set up as a
        // connection.
        if (terminal != null && ConnectionManagerImpl.getInstance().getLocalTerminal().equals(terminal)) {
            MirrorLogger.warn3(TAG, "opposite is localhost");
            return;
        }
        if (terminal == null) {
            // 在其他组寻找该节点,找到该终端
            for (TerminalRegistry group : ConnectionManagerImpl.getInstance().getGroups()) {
                if (!(group.getConnection() instanceof AccountGroupInfo)) continue;
                TerminalGroup tg = (TerminalGroup) group;
                AccountGroupInfo info = (AccountGroupInfo) group.getConnection();
                Terminal device = info.getDevice();
                // A group whose device is PC-like is skipped without counting as the searched
                // group, so the scan moves on to the next group.
                if (device != null && device.isPcLike()) continue;
                for (RemoteDevice remoteDevice : group.getTerminals()) {
                    // On a match, the terminal takes the peer's IP from this channel and the
                    // group's address becomes the local end of the channel, before the resource
                    // manager is told the terminal was found.
                    if (Terminal.local().isClientOf((Terminal) remoteDevice)) {
                        terminal = (Terminal) remoteDevice;
                        terminal.setAddress(channel.remoteAddress().getAddress());
                        // 更新 group 的本地地址
                        ((AccountGroupInfo) group.getConnection()).setAddress(channel.localAddress().getAddress());
                        ResourceManagerImpl.getInstance().onTerminalFound(remoteDevice);
                        break;
                    }
                }
                // 只在第一个符合条件的组中查找
                break;
            }
        }
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "opposite is null " + AddressUtils.maskAddress(channel.remoteAddress().getAddress()));
            return;
        }
        // 通知
        Request request = new Request.RequestBuilder()
                .setPriority(65537)
                .setUrl("mirror://localhost/system/message")
                .build();
        // The request only supplies URL, priority, method and body; the NettyRequest binds them to
        // this channel, with the remote terminal first and the local terminal second.
        AbstractConnection connection = new NettyRequest(
                terminal,
                ConnectionManagerImpl.getInstance().getLocalTerminal(),
                request.getUrl(),
                request.getPriority(),
                request.getMethod(),
                request.getBody(),
                channel);

        Uri uri = Uri.parse(connection.getAddress());
        // If no handler is registered for the connection's address, the open step is skipped, but
        // the connected notification below still runs.
        RemoteFileProvider.Callback handler = ResourceManagerImpl.getInstance().findHandler(uri);
        // A handler that fails to open the connection closes the channel, and no connected
        // notification follows.
        if (handler != null) {
            try {
                handler.onOpen(uri.toString(), connection);
            } catch (Exception e) {
                MirrorLogger.warn(TAG, "open message connection failed: " + e);
                channel.close();
                return;
            }
        }
        // The connected notification is skipped only when this device is a pad and the peer is a
        // pad car.
        if (!DeviceUtils2.isPad() || !terminal.isPadCar()) {
            ConnectionManagerImpl.getInstance().onTerminalAdvConnected(terminal);
        }
    }

    @Override
    public void onListen(int port) {
        MirrorLogger.debug5(LogTags.LogCategory.MESSAGE, TAG, "onListen port=" + port);
    }
}
