/*
 * Runnable that asks MirrorDisplayHelper to start a remote mirror display for the stored device id
 * and message, passing the constant 7.
 */
package app.mirror.share;

import com.xiaomi.mirror.relay.MirrorDisplayHelper;

public class RelayRequestTask implements Runnable {
    public String deviceId;
    public String msg;

    public RelayRequestTask(String deviceId, String msg) {
        this.deviceId = deviceId;
        this.msg = msg;
    }

    @Override
    public void run() {
        MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(deviceId, 7, msg);
    }
}
