package loadfile;

/**
 * Whether the remote file pick holds the P2P channel to a device: while this device's picker is
 * open for it, or while a photo is being taken from it.
 */
public final class P2pChannelStatus {
    private static final P2pChannelStatus INSTANCE = new P2pChannelStatus();

    private P2pChannelStatus() {
    }

    public static P2pChannelStatus getInstance() {
        return INSTANCE;
    }

    public boolean isChannelOpen(String deviceId) {
        return MirrorCallbacks.getInstance().isPicking(deviceId) || MirrorCallbacks.getInstance().isTakingPhoto(deviceId);
    }
}
