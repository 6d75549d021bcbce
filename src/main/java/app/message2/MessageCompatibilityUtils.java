/*
 * Converts relay-app messages and app-screen request messages in both directions between two
 * classes each, copying fields one by one and logging each conversion. The directions are not
 * exact inverses. Some fields are set to fixed values when converting into RelayAppMessage or
 * RequestAppScreenMessage and are not copied back, so those values are lost in a round trip.
 */
package app.message2;

import app.common.Logger2;

import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;

import message.RelayAppInfoMessage;
import message.RequestAppScreenMessage2;

public abstract class MessageCompatibilityUtils {
    /**
     * Reads the input's fields directly, so a null argument throws NullPointerException.
     */
    public static RelayAppMessage toRelayAppMessage(RelayAppInfoMessage app3RelayAppMessage) {
        Logger2.debug("MessageCompatibilityUtils", "transRelayAppMessageCompatToNormal");
        RelayAppMessage relayAppMessage = new RelayAppMessage();
        relayAppMessage.type = app3RelayAppMessage.type;
        relayAppMessage.appName = app3RelayAppMessage.appName;
        relayAppMessage.appIcon = app3RelayAppMessage.appIcon;
        relayAppMessage.description = app3RelayAppMessage.description;
        relayAppMessage.processName = app3RelayAppMessage.processName;
        relayAppMessage.isRelay = app3RelayAppMessage.isRelay;
        relayAppMessage.isHideIcon = app3RelayAppMessage.isHideIcon;
        // These four fields are not taken from the input. The result always has no track time,
        // hasNoIcon set to true, unregisterRelay set to false and mDstDeviceType set to 2.
        relayAppMessage.trackTime = null;
        relayAppMessage.hasNoIcon = true;
        relayAppMessage.supportSubScreen = app3RelayAppMessage.supportSubScreen;
        // The two classes spell this flag with different case (supportHandOff and supportHandoff),
        // so it is mapped by hand.
        relayAppMessage.supportHandoff = app3RelayAppMessage.supportHandOff;
        relayAppMessage.unregisterRelay = false;
        relayAppMessage.supportPin = app3RelayAppMessage.supportPin;
        relayAppMessage.iconBitmap = app3RelayAppMessage.appBitmap;
        relayAppMessage.mDstDeviceType = 2;
        return relayAppMessage;
    }

    /**
     * Reverses toRelayAppMessage for the shared fields only. trackTime, hasNoIcon, unregisterRelay
     * and mDstDeviceType are not carried over, so a message with mDstDeviceType 5 converted here
     * and back comes out with 2.
     */
    public static RelayAppInfoMessage toCompatRelayMessage(RelayAppMessage relayAppMessage) {
        Logger2.debug("MessageCompatibilityUtils", "transRelayAppMessageToCompat");
        RelayAppInfoMessage app3RelayAppMessage = new RelayAppInfoMessage();
        app3RelayAppMessage.type = relayAppMessage.type;
        app3RelayAppMessage.appName = relayAppMessage.appName;
        app3RelayAppMessage.appIcon = relayAppMessage.appIcon;
        app3RelayAppMessage.description = relayAppMessage.description;
        app3RelayAppMessage.processName = relayAppMessage.processName;
        app3RelayAppMessage.isRelay = relayAppMessage.isRelay;
        app3RelayAppMessage.isHideIcon = relayAppMessage.isHideIcon;
        app3RelayAppMessage.supportSubScreen = relayAppMessage.supportSubScreen;
        app3RelayAppMessage.supportHandOff = relayAppMessage.supportHandoff;
        app3RelayAppMessage.supportPin = relayAppMessage.supportPin;
        app3RelayAppMessage.appBitmap = relayAppMessage.iconBitmap;
        return app3RelayAppMessage;
    }

    /**
     * Copies ten screen fields one to one and then fixes screenFrom; a null argument throws
     * NullPointerException.
     */
    public static RequestAppScreenMessage toRequestAppScreenMessage(
        RequestAppScreenMessage2 app3RequestAppScreenMessage) {
        Logger2.debug("MessageCompatibilityUtils", "transRequestAppScreenCompatMessageToNormal");
        RequestAppScreenMessage requestAppScreenMessage = new RequestAppScreenMessage();
        requestAppScreenMessage.activityMode = app3RequestAppScreenMessage.activityMode;
        requestAppScreenMessage.orientation = app3RequestAppScreenMessage.orientation;
        requestAppScreenMessage.packageName = app3RequestAppScreenMessage.packageName;
        requestAppScreenMessage.requestType = app3RequestAppScreenMessage.requestType;
        requestAppScreenMessage.screenDensity = app3RequestAppScreenMessage.screenDensity;
        requestAppScreenMessage.screenDensityPad = app3RequestAppScreenMessage.screenDensityPad;
        requestAppScreenMessage.screenHeight = app3RequestAppScreenMessage.screenHeight;
        requestAppScreenMessage.screenId = app3RequestAppScreenMessage.screenId;
        requestAppScreenMessage.screenWidth = app3RequestAppScreenMessage.screenWidth;
        requestAppScreenMessage.windowType = app3RequestAppScreenMessage.windowType;
        // screenFrom is always reset to 0, and toCompatRequestMessage does not copy it, so a
        // request with screenFrom 1 converted to the compat form and back ends with 0.
        requestAppScreenMessage.screenFrom = 0;
        return requestAppScreenMessage;
    }

    /**
     * Copies the same ten fields as toRequestAppScreenMessage, in the other direction; the input
     * must be non-null.
     */
    public static RequestAppScreenMessage2 toCompatRequestMessage(RequestAppScreenMessage normalRequestAppScreenMessage) {
        Logger2.debug("MessageCompatibilityUtils", "transRequestAppScreenMessageToCompat");
        RequestAppScreenMessage2 app3RequestAppScreenMessage = new RequestAppScreenMessage2();
        app3RequestAppScreenMessage.activityMode = normalRequestAppScreenMessage.activityMode;
        app3RequestAppScreenMessage.orientation = normalRequestAppScreenMessage.orientation;
        app3RequestAppScreenMessage.packageName = normalRequestAppScreenMessage.packageName;
        app3RequestAppScreenMessage.requestType = normalRequestAppScreenMessage.requestType;
        app3RequestAppScreenMessage.screenDensity = normalRequestAppScreenMessage.screenDensity;
        app3RequestAppScreenMessage.screenDensityPad = normalRequestAppScreenMessage.screenDensityPad;
        app3RequestAppScreenMessage.screenHeight = normalRequestAppScreenMessage.screenHeight;
        app3RequestAppScreenMessage.screenId = normalRequestAppScreenMessage.screenId;
        app3RequestAppScreenMessage.screenWidth = normalRequestAppScreenMessage.screenWidth;
        app3RequestAppScreenMessage.windowType = normalRequestAppScreenMessage.windowType;
        return app3RequestAppScreenMessage;
    }
}
