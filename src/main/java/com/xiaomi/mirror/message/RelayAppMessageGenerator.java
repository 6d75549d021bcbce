/*
 * Builds outgoing RelayAppMessage instances for a package, stamping the current time and deriving
 * pin support and sub-screen support from device and app checks.
 */
package com.xiaomi.mirror.message;

import app.support.AppSupportUtils;

import app.mirror.util.DragDropUtils;
import app.mirror.util.MiscUtils;

public class RelayAppMessageGenerator {
    private RelayAppMessageGenerator() {
    }

    /**
     * The sub-screen check uses pkgName with its tilde suffix stripped, but processName keeps the
     * full name. isHideIcon is true only when the app lacks sub-screen support and isRelay is
     * false, so an app without that support but with isRelay true keeps its icon.
     */
    public static RelayAppMessage generateCustomRelayAppMsg(
            String pkgName, boolean isRelay, int relaytype, String customText) {
        RelayAppMessage message = new RelayAppMessage();
        message.type = relaytype;
        message.isRelay = isRelay;
        message.supportPin = DragDropUtils.isScreenMirrorEnabled();
        message.supportSubScreen = AppSupportUtils.isSupportSubScreen(MiscUtils.stripTildeSuffix(pkgName));
        //Filter apps which not support Sub-screen by default.
        message.isHideIcon = !message.supportSubScreen && !isRelay;
        message.processName = pkgName;
        message.description = customText;
        message.trackTime = TrackLocalTimeMessage.generateTrackLocalTimeMessage(System.currentTimeMillis());
        return message;
    }

    /**
     * Works like the custom variant with TYPE_DEFAULT and no description, except that the
     * sub-screen check gets pkgName unchanged.
     */
    public static RelayAppMessage generateNormalRelayAppMsg(String pkgName, boolean isRelay) {
        RelayAppMessage message = new RelayAppMessage();
        message.type = RelayAppMessage.TYPE_DEFAULT;
        message.isRelay = isRelay;
        message.supportPin = DragDropUtils.isScreenMirrorEnabled();
        message.supportSubScreen = AppSupportUtils.isSupportSubScreen(pkgName);
        //Filter apps which not support Sub-screen by default.
        message.isHideIcon = !message.supportSubScreen && !isRelay;
        message.processName = pkgName;
        message.trackTime = TrackLocalTimeMessage.generateTrackLocalTimeMessage(System.currentTimeMillis());
        return message;
    }
}
