/*
 * A RemoteDevice variant that changes only the connect medium type in its channel options and
 * reports its own device name, which RemoteDevice's receive listener uses as its log tag.
 */
package app.remotedevice;

import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

public class CommentPcDevice extends RemoteDevice {

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(128);
        options.setTrustLevel(16);
        options.setTimeout(20000);
        return options;
    }

    @Override
    public String getDeviceName() {
        return "RemoteDeviceCommentPC";
    }

}
