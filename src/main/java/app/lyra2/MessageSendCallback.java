package app.lyra2;

/**
 * Told when an OutgoingPacket could not be sent; reason is the channel's error code.
 */
public interface MessageSendCallback {
    void onSendFailed(int reason);
}
