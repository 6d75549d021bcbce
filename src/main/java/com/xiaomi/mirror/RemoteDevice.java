/*
 * Mutable base record for a peer device: its network endpoint, identity strings, trust and
 * connection state, and a flags bitfield. Identity is the id plus a scope that getScope collapses
 * to "local" or "", so equals and hashCode treat every non-local scope alike. Bits 0x01 and 0x02
 * of flags are read through hasPrimaryFlag and hasSecondaryFlag. ConnectionHelper uses the
 * secondary bit to detect an active connection.
 */
package com.xiaomi.mirror;

import java.net.InetAddress;
import java.util.Objects;

public abstract class RemoteDevice {

    public boolean connected = false;
    public String scope;
    public boolean trusted = false;
    public int version;
    public InetAddress address;
    public int port;
    public String publicKey;
    public String id;
    public String model;
    public String alias;
    public String platform;
    public String tag;
    public String label;
    public String name;
    public String hostName;
    public String token;
    public String pairKey;
    /**
     * Bitfield changed by addFlag (OR) and removeFlag (mask). removeFlag treats 0x02 specially.
     */
    public int flags = 0;
    public int state = 0;

    public RemoteDevice() {
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPairKey(String pairKey) {
        this.pairKey = pairKey;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RemoteDevice)) {
            return false;
        }
        RemoteDevice other = (RemoteDevice) obj;
        // Goes through getScope rather than the field. Devices with id "A" and scopes "remote" and
        // null are therefore equal, while scope "local" differs from both.
        return Objects.equals(getId(), other.getId()) && Objects.equals(getScope(), other.getScope());
    }

    public String getModel() {
        return model;
    }

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated id and normalized scope, for example "Alocal", so equal devices
        // always hash alike. A null id contributes the text "null".
        return Objects.hash(getId() + getScope());
    }

    public String getScope() {
        // Every scope other than "local", including null, reads back as "".
        if ("local".equals(scope)) {
            return scope;
        }
        return "";
    }

    public String getAlias() {
        return alias;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * The id that Terminal.forId keys a device by (its callers compare it with a peer's device id).
     */
    public String getDeviceId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean hasSecondaryFlag() {
        // Bit 0x02 is positive, so "> 0" is true exactly when that bit is set.
        return (flags & 0x02) > 0;
    }

    public boolean hasPrimaryFlag() {
        return (flags & 0x01) > 0;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void removeFlag(int flag) {
        // The test is numeric, not bitwise. Flags of 0x08 take this branch and stay 0x08, and 0x07
        // becomes 0x01. At 0x05 the value is below 0x06, so only 0x02 is cleared and 0x04 stays.
        if (flag == 0x02 && flags >= 0x06) {
            // removing 0x02 from a value of 0x06 or above clears 0x04 as well
            flags = flags & ~0x06;
        } else {
            flags = flags & ~flag;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setId(String id) {
        this.id = id;
    }
}
