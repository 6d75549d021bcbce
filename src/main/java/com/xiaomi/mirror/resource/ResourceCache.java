/*
 * Remembers the latest file info and the latest clip data info for each terminal id, in two
 * separate maps. Each put replaces the earlier value for that terminal, and a get for an unknown
 * id returns null.
 */
package com.xiaomi.mirror.resource;

import java.util.HashMap;

public class ResourceCache {
    public HashMap<String, ResourceInfo> mFileInfoMap = new HashMap<>();
    public HashMap<String, ResourceInfo> mClipDataInfoMap = new HashMap<>();

    public ResourceCache() {
    }

    public void putFile(String terminalId, ResourceInfo info) {
        mFileInfoMap.put(terminalId, info);
    }

    public void putClipData(String terminalId, ResourceInfo info) {
        mClipDataInfoMap.put(terminalId, info);
    }

    public ResourceInfo getFile(String terminalId) {
        return mFileInfoMap.get(terminalId);
    }

    public ResourceInfo getClipData(String terminalId) {
        return mClipDataInfoMap.get(terminalId);
    }
}
