/*
 * Variant of the PC remote device that reports its own remote name and asks for a different
 * connect-medium type than its parent, keeping the same trust level and timeout.
 */
package remote.pc;

import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

public class RemoteDeviceCommentPc extends RemoteDevicePc {

    @Override
    public String getRemoteName() {
        return "RemoteDeviceCommentPC";
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(128);
        options.setTrustLevel(16);
        options.setTimeout(20000);
        return options;
    }
}
