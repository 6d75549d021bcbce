// Stand-in for the connection service SDK's transfer progress (PacketTransferProgress). States:
// 0 done, 1 transferring, 2 failed, 3 cancelled.
package com.xiaomi.continuity.channel;

public class PacketTransferProgress {
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_TRANSFERRING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CANCELLED = 3;

    private final int transferState;
    private final long transferredLength;
    private final long totalLength;

    public PacketTransferProgress(int transferState, long transferredLength, long totalLength) {
        this.transferState = transferState;
        this.transferredLength = transferredLength;
        this.totalLength = totalLength;
    }

    public int getTransferState() {
        return transferState;
    }

    public long getTransferredLength() {
        return transferredLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
