/*
 * Group connection entry holding an integer type, a data object, an enabled flag and an optional
 * address. The factory methods store the time of the call in a static field shared by all
 * instances. As a result, getTimestamp returns the time of the most recent factory call, not this
 * object's creation time.
 */
package idm;

import java.net.InetAddress;

import app.idm.param.ConnParam;
import app.mirror.util.NetworkUtils;

public class IdmPcGroupInfo extends IdmInfoBase {
    public boolean enabled;
    public int type;
    public Object data;

    public InetAddress address;
    public static long lastUpdateTime;

    /**
     * Entries always start enabled; only setEnabled changes that.
     */
    public IdmPcGroupInfo(int type, Object object) {
        this.type = type;
        this.data = object;
        this.enabled = true;
    }


    @Override
    public InetAddress getAddress() {
        // Without an address set through setAddress, the address of the "p2p0" interface is looked
        // up again on every call.
        if (this.address == null) {
            return NetworkUtils.getInetAddressByInterfaceName("p2p0");
        }
        return this.address;
    }

    @Override
    public long getTimestamp() {
        return lastUpdateTime;
    }

    public Object getData() {
        return data;
    }

    public int getType() {
        return type;
    }


    @Override
    public String getId() {
        // Every instance, including subclasses, reports the same fixed id.
        return "IdmPCGroupInfo";
    }


    public static IdmPcGroupInfo ofTerminalId(String id) {
        lastUpdateTime = System.currentTimeMillis();
        return new IdmPcGroupInfo (
                1, id);
    }

    /**
     * Type 2 entries carry a ConnParam, while ofTerminalId's type 1 entries carry the id string.
     */
    public static IdmPcGroupInfo  ofTarget(ConnParam target) {
        lastUpdateTime = System.currentTimeMillis();
        return new IdmPcGroupInfo (
                2, target);
    }

    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }
}
