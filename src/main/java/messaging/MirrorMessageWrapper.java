package messaging;

import com.xiaomi.mirror.message.Message;

/**
 * A message queued on the cast server's thread for one device, with its two send flags.
 */
public class MirrorMessageWrapper {
    public final Message message;
    public final String deviceId;
    public final boolean needCreateChannel;
    public final boolean highPriority;

    public MirrorMessageWrapper(Message message, String deviceId, boolean needCreateChannel, boolean highPriority) {
        this.message = message;
        this.deviceId = deviceId;
        this.needCreateChannel = needCreateChannel;
        this.highPriority = highPriority;
    }
}
