package wifi;

import com.xiaomi.mirror.message.proto.RemoteWifiManager;

/**
 * A Wi-Fi network as one device tells another: SSID, password, security type and frequency. It
 * travels in a WifiConfigurationResponseMessage, with the security type sent by its constant's
 * name.
 */
public class WifiConfigCompat {

    /** OPEN and PSK are the types WifiManagerCompat.connect can join; any other is NOT_SUPPORT. */
    public enum SecurityType {
        OPEN, PSK, NOT_SUPPORT
    }

    private final String ssid;
    private final String password;
    private final SecurityType securityType;
    private final int frequency;

    public WifiConfigCompat(String ssid, String password, SecurityType securityType, int frequency) {
        this.ssid = ssid;
        this.password = password;
        this.securityType = securityType;
        this.frequency = frequency;
    }

    /**
     * An empty response (no SSID) gives null; a security name this side does not know reads as
     * NOT_SUPPORT.
     */
    public static WifiConfigCompat fromResponse(RemoteWifiManager.WifiConfigurationResponse response) {
        if (response == null || response.getSsid().isEmpty()) {
            return null;
        }
        SecurityType type = SecurityType.NOT_SUPPORT;
        for (SecurityType t : SecurityType.values()) {
            if (t.name().equals(response.getSecurity())) {
                type = t;
            }
        }
        return new WifiConfigCompat(response.getSsid(), response.getPassword(), type, response.getFrequency());
    }

    /**
     * Android reports SSIDs in double quotes; this removes one pair around the name. Null stays null.
     */
    public static String stripQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        return "WifiConfigCompat{ssid=" + ssid + ", securityType=" + securityType + ", frequency=" + frequency + '}';
    }
}
