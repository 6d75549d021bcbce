/*
 * Common base for the IDM group info types, which adds a mutable version number to GroupInfoImpl;
 * the version stays 0 until setVersion is called.
 */
package com.xiaomi.mirror.connection.idm;

import com.xiaomi.mirror.GroupInfoImpl;

public abstract class IDMGroupInfo implements GroupInfoImpl {

    public int mVersion;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
}
