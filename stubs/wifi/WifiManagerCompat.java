// Stand-in for the OS vendor's Wi-Fi compat helper (wifi.WifiManagerCompat) over the framework's
// WifiManager: the saved configuration of the current network with its security type (OPEN without a
// key, PSK with a pre-shared key, else NOT_SUPPORT), and connecting to a configuration a peer sent
// (added as a network and enabled).
package wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiManagerCompat {
    private static WifiManagerCompat instance;
    private final WifiManager wifiManager;

    private WifiManagerCompat(Context context) {
        wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
    }

    public static synchronized WifiManagerCompat getInstance(Context context) {
        if (instance == null) {
            instance = new WifiManagerCompat(context);
        }
        return instance;
    }

    /** The saved configuration of the network current names, or null. */
    public WifiConfigCompat findConfigFor(WifiInfo current) {
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        if (current == null || saved == null) {
            return null;
        }
        String ssid = WifiConfigCompat.stripQuotes(current.getSSID());
        for (WifiConfiguration config : saved) {
            if (config.networkId == current.getNetworkId()
                    || (ssid != null && ssid.equals(WifiConfigCompat.stripQuotes(config.SSID)))) {
                return new WifiConfigCompat(WifiConfigCompat.stripQuotes(config.SSID),
                        WifiConfigCompat.stripQuotes(config.preSharedKey), securityOf(config), current.getFrequency());
            }
        }
        return null;
    }

    /** The types connect can join, by name as WifiConfigCompat.fromResponse reads them; any other is NOT_SUPPORT. */
    private static WifiConfigCompat.SecurityType securityOf(WifiConfiguration config) {
        String name = config.preSharedKey != null || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? "PSK"
                : config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) ? "OPEN" : "NOT_SUPPORT";
        for (WifiConfigCompat.SecurityType type : WifiConfigCompat.SecurityType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return WifiConfigCompat.SecurityType.NOT_SUPPORT;
    }

    /** Adds the network and enables it; true when the framework took both. */
    public boolean connect(WifiConfigCompat config) {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + config.getSsid() + "\"";
        if (config.getPassword() != null && !config.getPassword().isEmpty()) {
            network.preSharedKey = "\"" + config.getPassword() + "\"";
        } else {
            network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = wifiManager.addNetwork(network);
        return id != -1 && wifiManager.enableNetwork(id, true);
    }
}
