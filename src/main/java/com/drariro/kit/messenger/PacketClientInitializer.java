package com.drariro.kit.messenger;

import com.drariro.base.itf.messenger.DataSender;

import sdk.core.base.util.LibraryLoader;

public class PacketClientInitializer {
    // The native library has to be loaded before any native method is called.
    static {
        LibraryLoader.loadLibrary("drariro");
    }

    /**
     * Each native method returns an int status straight from native code; nothing here checks it.
     */
    public static native int init(DataSender sender);
    public static native int onReceiveData(byte[] data);
    public static native int unInit();
}
