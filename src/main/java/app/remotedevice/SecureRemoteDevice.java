/*
 * Same as RemoteDevice except for a higher trust level in its channel options, 48 instead of 16,
 * with the same medium type and timeout.
 */
package app.remotedevice;

import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

public class SecureRemoteDevice extends RemoteDevice {

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(32);
        options.setTrustLevel(48);
        options.setTimeout(20000);
        return options;
    }

}
