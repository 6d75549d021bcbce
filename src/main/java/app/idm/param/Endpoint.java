/*
 * Mutable record of a device's addresses, hashes, name, version, signal strength and position
 * values, converted to and from the protobuf Endpoint message. fromProto creates an empty instance
 * and fills it through updateFrom, which can also refresh an existing instance in place. toProto
 * builds a message from the current fields. Protobuf getters return empty strings and zeros for
 * unset fields, so an instance filled from a message never holds null strings. One made with the
 * no-argument constructor starts with every string null.
 */
package app.idm.param;

import com.xiaomi.idm.api.proto.IDMServiceProto;

public class Endpoint {
    public float altitude;
    public float azimuth;
    public String bdAddr;
    public String compareNum;
    public String deviceIdHash;
    public int deviceType;
    public int distance;
    public int idHashOffset;
    public String idhash;
    public String ip;
    public String mac;
    public int mcVersion;
    public String name;
    public int rssi;
    public int verifyStatus;
    public boolean hasLyra;

    /**
     * Requires a non-null message, since updateFrom calls its getters directly.
     */
    public static Endpoint fromProto(IDMServiceProto.Endpoint endpoint) {
        Endpoint result = new Endpoint();
        result.updateFrom(endpoint);
        return result;
    }

    public void setIdhash(String idhash) {
        this.idhash = idhash;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMcVersion(int mcVersion) {
        this.mcVersion = mcVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    /**
     * The first five strings are copied only when non-null because generated setters throw
     * NullPointerException on null, and absent ones read back as empty strings from the message.
     */
    public IDMServiceProto.Endpoint toProto() {
        IDMServiceProto.Endpoint.Builder builder = IDMServiceProto.Endpoint.newBuilder();
        if (ip != null) {
            builder.setIp(ip);
        }
        if (bdAddr != null) {
            builder.setBdAddr(bdAddr);
        }
        if (idhash != null) {
            builder.setIdhash(idhash);
        }
        if (mac != null) {
            builder.setMac(mac);
        }
        if (name != null) {
            builder.setName(name);
        }
        // Numeric and boolean fields are always written, so a zero value cannot be told apart from
        // one that was never set.
        builder.setMcVersion(mcVersion);
        builder.setVerifyStatus(verifyStatus);
        // compareNum and deviceIdHash are passed without a null check, so both must be non-null
        // before toProto runs. An instance built by fromProto meets this because protobuf getters
        // never return null strings.
        builder.setCompareNum(compareNum);
        builder.setDeviceType(deviceType);
        builder.setRssi(rssi);
        builder.setDistance(distance);
        builder.setAltitude(altitude);
        builder.setAzimuth(azimuth);
        builder.setIdHashOffset(idHashOffset);
        builder.setDeviceIdHash(deviceIdHash);
        builder.setHasLyra(hasLyra);
        return builder.build();
    }

    /**
     * Overwrites every field from the message, including fields the message leaves unset, which
     * become empty strings, zero or false. For example, a message carrying only a name leaves ip
     * as an empty string and rssi at 0 here.
     */
    public void updateFrom(IDMServiceProto.Endpoint endpoint) {
        setIdhash(endpoint.getIdhash());
        setName(endpoint.getName());
        setMac(endpoint.getMac());
        setIp(endpoint.getIp());
        setBdAddr(endpoint.getBdAddr());
        setMcVersion(endpoint.getMcVersion());
        setVerifyStatus(endpoint.getVerifyStatus());
        setCompareNum(endpoint.getCompareNum());
        setDeviceType(endpoint.getDeviceType());
        setRssi(endpoint.getRssi());
        setDistance(endpoint.getDistance());
        setAltitude(endpoint.getAltitude());
        setAzimuth(endpoint.getAzimuth());
        setIdHashOffset(endpoint.getIdHashOffset());
        setDeviceIdHash(endpoint.getDeviceIdHash());
        setHasLyra(endpoint.getHasLyra());
    }

    public float getAltitude() {
        return altitude;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getCompareNum() {
        return compareNum;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDistance() {
        return distance;
    }

    public int getIdHashOffset() {
        return idHashOffset;
    }

    public String getIdhash() {
        return idhash;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public int getMcVersion() {
        return mcVersion;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public boolean getHasLyra() {
        return hasLyra;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public void setBdAddr(String bdAddr) {
        this.bdAddr = bdAddr;
    }

    @Override
    public String toString() {
        return "EndPoint{idhash='" + idhash + "'" + "idHashOffset='" + idHashOffset + "'" + "deviceIdHash='" + deviceIdHash + "', name='" + name + "', mac='" + mac + "', ip='" + ip + "', bdAddr='" + bdAddr + "', mcVersion=" + mcVersion + ", verifyStatus=" + verifyStatus + ", compareNum='" + compareNum + "', deviceType=" + deviceType + ", rssi=" + rssi + ", distance=" + distance + ", altitude=" + altitude + ", azimuth=" + azimuth + ", hasLyra=" + hasLyra +  '}';
    }

    public void setCompareNum(String compareNum) {
        this.compareNum = compareNum;
    }

    public void setDeviceIdHash(String deviceIdHash) {
        this.deviceIdHash = deviceIdHash;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setHasLyra(boolean hasLyra) {
        this.hasLyra = hasLyra;
    }

    public void setIdHashOffset(int idHashOffset) {
        this.idHashOffset = idHashOffset;
    }


}
