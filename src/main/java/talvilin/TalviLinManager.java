package talvilin;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.Message;

/**
 * 负责信道的管理,比如建立连接和释放
 */
public class TalviLinManager {

    private TalviLinChannelManager channelManager;

    public boolean isChannelActive() {
        return channelManager != null && channelManager.hasActiveChannel();
    }

    /**
     * Each start after a stop builds a new manager that registers its listeners again; a repeated
     * start keeps the current manager. stop only releases the channel.
     */
    public void start() {
        if (channelManager != null) {
            return;
        }
        channelManager = new TalviLinChannelManager(Mirror.getApp());
    }

    public void stop() {
        if (channelManager != null) {
            channelManager.releaseChannel();
        }
        channelManager = null;
    }

    /**
     * Before start or after stop, messages are dropped silently.
     */
    public void sendMessage(Message msg, String deviceId, boolean needConnect) {
        if (channelManager != null) {
            channelManager.sendOrQueue(msg, deviceId, needConnect);
        }
    }
}
