/*
 * Carries one side's Wi-Fi and hotspot details (network names, IPv4 addresses held as ints, mask,
 * port) so two devices can exchange them and agree on an address pair. getCurrentSameWlanIp first
 * tries the two WLAN addresses when the network names match. Failing that, it compares the hotspot
 * name on one side against the plain network name on the other, and which side is checked depends
 * on whether the local terminal is a PC. A value of 0 means no address throughout.
 */
package com.xiaomi.mirror.relay;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;

/**
 * 用来进行wlan ip交换
 */
@Keep
public class IpData {


    int port;
    boolean isWlan;
    boolean enable;
    int apIp;
    String bssid;
    String ssid;
    String ssidAp;
    int serverIp;
    int wlanIp;
    String p2pIp;
    int mask;
    int audioBuffer;
    String mac;

    public IpData() {
        // The audio buffer defaults to 320 unless the exchanged data sets it otherwise.
        audioBuffer = 320;
    }


    /**
     * Returns the remote WLAN address only when the given local name equals the remote ssid. A
     * null local name, or any mismatch, gives 0.
     */
    private static int getRemoteIp(String ssid,IpData data) {
        int ip = 0;
        if(ssid == null) {
            return ip;
        }else{
            if(TextUtils.equals(ssid,data.ssid)) {
                return data.wlanIp;
            } else {
                return 0;
            }
        }
    }
    /**
     * Strips double quotes from both strings before comparing, so "\"Home\"" matches Home. It
     * compares against data.ssid, not a bssid field, and returns 0 if either string is null.
     */
    private static int getRemoteIpByBssid(String bssid,IpData data) {
        if(bssid == null || data.ssid == null) {
            return 0;
        }else{
            if(TextUtils.equals(bssid.replace("\"",""),data.ssid.replace("\"",""))) {
                return data.wlanIp;
            } else {
                return 0;
            }
        }
    }

    public IpPair getCurrentSameWlanIp(IpData remote) {
       if(remote == null) return null;
        IpPair pair = null;

        //两边有同一SSID的ip地址直接返回
        int remoteIp = getRemoteIp(ssid,remote);
        // Both WLAN addresses must be non-zero, and either the subnets must agree or the remote
        // side must have enable set.
        if(remoteIp != 0 && wlanIp != 0 && (isSameSegment(remote) || remote.enable)) {
            pair = new IpPair(wlanIp,remoteIp);
            return pair;
        }

        //PC无法获取到ssid时，判断两端的 bssid是否一致
        boolean isPc = ConnectionManagerImpl.getInstance().getLocalTerminal().isPc();
        if (isPc) {
            if(!TextUtils.isEmpty(ssidAp)) {
                int ip  =  getRemoteIpByBssid(ssidAp,remote);
                if(ip != 0) {
                    // In the PC case, the local address of the pair is taken from the remote
                    // serverIp, and the remote address from the remote wlanIp.
                    pair = new IpPair(remote.serverIp,ip);
                }
            }
        } else {
            if(!TextUtils.isEmpty(remote.ssidAp)) {
                int ip  =  getRemoteIpByBssid(remote.ssidAp,this);
                if(ip != 0) {
                    pair = new IpPair(ip,serverIp);
                }
            }
        }
        // Stays null when neither the name match nor the hotspot match succeeds.
        return pair;
    }

    public boolean isSameSegment(IpData remote) {
        if(remote == null) return false;
        if(wlanIp!= 0 && remote.wlanIp != 0)
            return (mask & wlanIp) == (remote.mask & remote.wlanIp);
        return false;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }


    @Override
    public String toString() {
        // Prints only flags and sizes, not names or addresses.
        return "IpData{" +
                "port=" + port +
                ", isWlan=" + isWlan +
                ", enable=" + enable +
                ", mask=" + mask +
                ", audioBuffer=" + audioBuffer +
                '}';
    }


    @Keep
    public static class IpPair {
        public int localIp;
        public int remoteIp;

        public IpPair(int localIp, int remoteIp) {
            this.localIp = localIp;
            this.remoteIp = remoteIp;
        }

        @Override
        public String toString() {
            return "IpPair{" +
                    "localIp=" + localIp +
                    ", remoteIp=" + remoteIp +
                    '}';
        }
    }

}
