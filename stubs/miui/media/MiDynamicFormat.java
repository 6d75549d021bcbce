// Stand-in for the OS vendor framework's captured chunk format (miui.media.MiDynamicFormat): how many
// bytes a read gave and in which channel layout.
package miui.media;

public class MiDynamicFormat {
    private final int size;
    private final int channelMask;

    public MiDynamicFormat(int size, int channelMask) {
        this.size = size;
        this.channelMask = channelMask;
    }

    public int getSize() {
        return size;
    }

    public int getChannelMask() {
        return channelMask;
    }
}
