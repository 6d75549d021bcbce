/*
 * Carries one remote terminal for a group connection and reports a fixed id. The address stays
 * null until setAddress is called. The timestamp is static, so every instance reports the time of
 * the latest create call.
 */
package idm;

import com.xiaomi.mirror.Terminal;

import java.net.InetAddress;

public class AccountGroupInfo extends IdmInfoBase
{
    /**
     * Static, so it is shared by all instances and set only by create; the constructor alone
     * leaves it untouched, at 0 before any create.
     */
    private static long lastUpdateTime;
    private InetAddress address;
    private Terminal device;

    public AccountGroupInfo(Terminal device)
    {
        this.device = device;
    }

    public static AccountGroupInfo create(Terminal endpoint)
    {
        lastUpdateTime = System.currentTimeMillis();
        return new AccountGroupInfo(endpoint);
    }

    @Override
    public InetAddress getAddress()
    {
        return address;
    }

    @Override
    public long getTimestamp()
    {
        return lastUpdateTime;
    }

    public Terminal getDevice()
    {
        return device;
    }

    public void setAddress(InetAddress address)
    {
        this.address = address;
    }

    @Override
    public String getId()
    {
        return "IdmAccountGroupInfo";
    }

}
