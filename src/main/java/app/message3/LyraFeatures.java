package app.message3;

import app.mirror.util.DeviceUtils2;

import drariro.setting.SettingHelper;

/**
 * Features of this build that decide how a Lyra peer's mirror display is kept: the desktop can be
 * mirrored where the share-launcher setting is supported, and the flip guide applies to a foldable.
 */
public abstract class LyraFeatures {

    public static boolean isMirrorDesktopSupported() {
        return SettingHelper.getInstance().isSupported();
    }

    public static boolean isRemoteFlipSupported() {
        return DeviceUtils2.isFoldDevice();
    }
}
