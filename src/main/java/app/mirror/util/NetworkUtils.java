/*
 * Static helpers that query and control the device's Wi-Fi, hotspot and IP state through Android
 * system services. They use reflection for hidden WifiManager, ConnectivityManager and
 * SoftApConfiguration methods, and each reflective helper turns any exception into false or null.
 * Hotspot detection runs from isMiuiCarSoftAp through hasMiuiCarElement and containsMiuiCarElement
 * to toHexString, which renders each vendor-specific element as hex for an exact match. Address
 * lookups either walk the NetworkInterface lists or, in getLocalHostWithTimeout and
 * getLocalIpFromRemoteIp, run on the Mirror executor so the caller blocks only on a FutureTask.
 * The Wi-Fi band helpers share getCurrentWifiInfo and is5GhzFrequency.
 */
package app.mirror.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.xiaomi.mirror.MirrorLog;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class NetworkUtils {

    public static final byte[] HEADER_BYTES = {0x00, 0x17, (byte) 0xF2, 0x06, 0x01, 0x01, 0x03, 0x01};
    private static final String TAG = "NetworkUtils";

    /**
     * Consumes the buffer: it reads every byte from position to limit, leaving position at limit,
     * and appends two lowercase hex digits per byte. Formatter adds 256 to negative Byte values,
     * so bytes 0x0A and 0xFF give "0aff". An empty remainder gives "".
     */
    public static String toHexString(ByteBuffer byteBuffer) {
        StringBuilder builder = new StringBuilder();
        final int rem = byteBuffer.limit() - byteBuffer.position();
        for (int i = 0; i < rem; i++) {
            builder.append(String.format("%02x", byteBuffer.get()));
        }
        return builder.toString();
    }

    /**
     * Calls the hidden isWifiApEnabled through reflection on the manager's runtime class. Any
     * exception (method not found, access denied or a failed invocation) is printed and reported
     * as false.
     */
    public static boolean isWifiApOn() {
        WifiManager wifiManager = (WifiManager) Mirror.getInstance().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            return (boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isMiuiCarSoftAp(NetworkCapabilities networkCapabilities) {
        // WifiInfo.getInformationElements exists only from API 33, so earlier releases log and
        // answer false without touching the capabilities.
        if (Build.VERSION.SDK_INT >= 33) {
            return hasMiuiCarElement(networkCapabilities);
        }
        MirrorLogger.info3(TAG, "not support isMiuiCarSoftAp before T");
        return false;
    }
    /**
     * Takes a raw list and casts each element, so it must hold only ScanResult.InformationElement
     * objects. Null entries and elements with other ids are skipped. The whole body of an id-221
     * element must equal the hex literal, so a prefix match is not enough. An empty list gives
     * false.
     */
    public static boolean containsMiuiCarElement(List informationElements) {
        for (ScanResult.InformationElement informationElement : (List<ScanResult.InformationElement>) informationElements) {
            if (informationElement != null && informationElement.getId() == 221) { // Vendor Specific
                String headerStr = toHexString(informationElement.getBytes());
                if ("80ad1601060000003132333435".equals(headerStr)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static boolean hasMiuiCarElement(NetworkCapabilities networkCapabilities) {
        // A null transport info or a non-Wi-Fi transport fails the instanceof test and yields
        // false, as does a WifiInfo with no element list.
        TransportInfo transportInfo = networkCapabilities.getTransportInfo();
        if (!(transportInfo instanceof WifiInfo)) {
            return false;
        }
        List informationElements = ((WifiInfo) transportInfo).getInformationElements();
        if (informationElements == null) return false;
        return containsMiuiCarElement(informationElements);
    }
    public static boolean stopWifiAp(Context context) {
        MirrorLogger.debug3(TAG, "stopWifiAp");
        return stopWifiApTethering(context);
    }
    /**
     * Invokes the hidden stopTethering(int) with type 0 via reflection. A true result only means
     * the reflective call raised no exception. Failures are logged and give false.
     */
    public static boolean stopWifiApTethering(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = ConnectivityManager.class.getDeclaredMethod("stopTethering", int.class);
            method.invoke(connectivityManager, 0);
            return true;
        } catch (Exception e) {
            MirrorLog.error2(TAG, "stop wifi ap failed", e);
        }
        return false;
    }

    public static String getLocalIpAddress(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String ip = null;
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                Enumeration<NetworkInterface> interfs = NetworkInterface.getNetworkInterfaces();
                while (interfs.hasMoreElements()) {
                    NetworkInterface interf = interfs.nextElement();
                    Enumeration<InetAddress> addrs = interf.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress address = addrs.nextElement();
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                            ip = address.getHostAddress();
                            return ip;
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            ip = intToIpAddress(wifiInfo.getIpAddress());
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            ip = "0.0.0.0";
        }
        return ip;
    }

    public static InetAddress getInetAddressByInterfaceName(String prefix) {
        Enumeration<NetworkInterface> interfaces;
        InetAddress inetAddress = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface ni;
            Enumeration<InetAddress> addresses;
            while (interfaces.hasMoreElements()) {
                ni = interfaces.nextElement();
                if (ni.getName().startsWith(prefix)) {
                    addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!(address instanceof Inet6Address) && !"127.0.0.1".equals(address.getHostAddress())) {
                           return address;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            MirrorLog.error2("NetworkUtils", "", e);
        }
        return inetAddress;
    }

    /**
     * Reads the hidden getBand value and tests the bit with value 2. A band of 3 gives 3 & 2 = 2
     * and true, while a band of 1 gives 0 and false. A reflection failure is logged and treated as
     * false.
     */
    public static boolean isSoftApBand5GHz(final SoftApConfiguration softApConfiguration) {
        final int MASK = 2;
        int softApBand = 0;
        try {
            final Method method = SoftApConfiguration.class.getDeclaredMethod("getBand");
            softApBand = (int) method.invoke(softApConfiguration);
        } catch (final Exception e) {
            MirrorLog.error2(TAG, "get soft ap channel failed", e);
            return false;
        }
        return (softApBand & MASK) > 0;
    }

    /**
     * Runs the possibly blocking getLocalHost on the shared executor and waits at most 2000 ms. A
     * lookup failure rethrows its IOException cause, while interruption and timeout are wrapped in
     * a new IOException.
     */
    public static InetAddress getLocalHostWithTimeout() throws IOException {
        FutureTask<InetAddress> task =
                new FutureTask<>(InetAddress::getLocalHost);
        Mirror.getExecutor().execute(task);
        try {
            return task.get(2000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw (IOException) e.getCause();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
    }

    /**
     * 根据对端的Ip生成一个合适的本端Ip
     */
    public static InetAddress getLocalIpFromRemoteIp(InetAddress remoteIp){
        FutureTask<InetAddress> task =
                new FutureTask<>(() -> {
                    try (DatagramSocket socket = new DatagramSocket()) {
                        // Connecting a UDP socket sends no packet; it only makes the system pick a
                        // route, so getLocalAddress then reports the source address that would be
                        // used toward remoteIp. Port 0 is enough for that choice, and
                        // try-with-resources closes the socket on every path.
                        socket.connect(remoteIp, 0);
                        return socket.getLocalAddress();
                    } catch (SocketException e) {
                        MirrorLogger.info3(TAG, "getLocalIpFromRemoteIp failed " + e.getMessage());
                        return null;
                    }
        });
        Mirror.getExecutor().execute(task);
        try {
            // Waits without a timeout. Any exception from the wait, like a SocketException inside
            // the task, ends in null.
            return task.get();
        } catch (Throwable e) {
            MirrorLogger.info3(TAG, "getLocalIpFromRemoteIp failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the gateway of the first non-null default route that has one. A network for which
     * ConnectivityManager returns no LinkProperties, or one with no such route, gives null.
     */
    public static InetAddress getDefaultGateway(Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager) Mirror.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (linkProperties == null) {
            return null;
        }

        for (RouteInfo route : linkProperties.getRoutes()) {
            if (route == null) {
                continue;
            }
            if (!route.isDefaultRoute() || !route.hasGateway()) {
                continue;
            }
            return route.getGateway();
        }

        return null;
    }

    public static String intToIpAddress(int ip) {
        return     (ip       & 0xFF) + "." +
               ((ip >>  8) & 0xFF) + "." +
               ((ip >> 16) & 0xFF) + "." +
                (ip >> 24  & 0xFF);
    }

    public static InetAddress resolveHost(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * UnknownHostException is an IOException, so any failed lookup becomes null, and callers must
     * check for it.
     */
    public static InetAddress resolveHostQuietly(String host) {
        try {
            return resolveHost(host);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns 2 for connected Wi-Fi, 1 for connected mobile and 0 for everything else, including
     * no active network, a disconnected one, or Ethernet.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                return 2;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Maps the current RSSI to a bar count from 0 up to getMaxSignalLevel. Missing connection info
     * also gives 0, so 0 does not distinguish a weak signal from no info.
     */
    public static int getWifiSignalLevel() {
        WifiManager wifiManager = (WifiManager) Mirror.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            return wifiManager.calculateSignalLevel(connectionInfo.getRssi());
        } else {
            return 0;
        }
    }

    /**
     * Gets the service from the application context and calls the hidden getSoftApConfiguration
     * via reflection. Any exception, including a failed cast, is logged and gives null.
     */
    public static SoftApConfiguration getSoftApConfiguration(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = WifiManager.class.getDeclaredMethod("getSoftApConfiguration");
            Object softApConfiguration = method.invoke(wifiManager);
            return (SoftApConfiguration) softApConfiguration;
        } catch (Exception e) {
            MirrorLog.error2(TAG, "get soft ap configuration failed", e);
        }
        return null;
    }

    /**
     * Builds a multi-line Chinese diagnostic text from one WifiInfo snapshot: SSID, Wi-Fi
     * standard, channel utilization, signal level, RSSI and link speed.
     */
    public static String getWifiInfoSummary() {
        WifiManager wifiManager = (WifiManager) Mirror.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        StringBuilder builder = new StringBuilder();
        //连接设备ssid
        builder.append("Wi-Fi名称：").append(connectionInfo.getSSID()).append("\n");
        //标准代
        builder.append("Wi-Fi技术标准：").append("第").append(connectionInfo.getWifiStandard()).append("代").append("\n\n");
        //获取信道占用率
        int value = Settings.System.getInt(Mirror.getInstance().getContentResolver(), "wifi_channel_utilization", -1);
        // Scales the setting from 0..255 to a percent with integer division. A value of 77 gives
        // 7700 / 255 = 30 and is labelled normal, while 80 gives 31 and is labelled poor. When the
        // setting is absent (-1), the whole utilization section is left out.
        int ccaLevel = (value * 100) / 255;
        String channelUsageText = value != -1 ? "信道占用率(一般小于30%时正常)\n" + "ccaLevel：" + ccaLevel + "%（" + (ccaLevel <= 30 ? "正常" : "较差") + "）" + "\n\n " :
                "";

        builder.append(channelUsageText);
        int level = wifiManager.calculateSignalLevel(connectionInfo.getRssi());
        //信号强度
        builder.append("Wi-Fi信号强度（常规意义的几格信号，最大为").append(wifiManager.getMaxSignalLevel()).append("）\n").append("rssiLevel：").append(level).append("\n").append("rssi：").append(connectionInfo.getRssi()).append(" dBm").append("\n\n");
        //连接速率(单位 Mbps)
        builder.append("Wi-Fi协商速度").append("\n").append("linkSpeed : ").append(connectionInfo.getLinkSpeed()).append(" Mbps").append("\n");
        return builder.toString();
    }

    /**
     * Returns null only when the Wi-Fi service is unavailable; otherwise it returns whatever
     * getConnectionInfo gives.
     */
    public static WifiInfo getCurrentWifiInfo(){
        WifiManager wifiManager = (WifiManager) Mirror.getInstance().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }
    
    // 1 when connected on 5 GHz, otherwise 0
    public static int getWifiBand() {
        WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
        if (wifiInfo != null) {
            int frequency = wifiInfo.getFrequency();
            return is5GhzFrequency(frequency) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Frequencies are in MHz. Every value from 5000 upward counts, so 5955 is true as well, and
     * 4999, 0 or negative values are false.
     */
    public static boolean is5GhzFrequency(int freq) {
        return freq >= 5000;
    }

    /**
     * Applies the same test as getWifiBand but returns a boolean, and gives false when there is no
     * WifiInfo.
     */
    public static boolean isConnectedTo5Ghz() {
        WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
        if (wifiInfo != null) {
            int frequency = wifiInfo.getFrequency();
            return is5GhzFrequency(frequency);
        }
        return false;
    }

    /**
     * Probes by binding a ServerSocket on the port and closing it at once. A successful bind means
     * free (false) and a BindException means in use (true); any other IOException is also reported
     * as free. Port 0 binds an ephemeral port and so always reads free, and a port outside
     * 0..65535 throws IllegalArgumentException from the constructor to the caller.
     */
    public static boolean isPortInUse(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            return false;
        } catch (IOException e) {
            return e instanceof BindException;
        } finally {
            if (null != serverSocket) {
                try {
                    serverSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        }
    }
}
