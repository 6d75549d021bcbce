/*
 * Carries one screen-configuration event across a mirroring session and converts it to and from
 * the ProtoScreenConfigurationChanged protobuf. Static generate factories build outgoing messages,
 * and each one sets configuration plus only the fields that event needs. parse builds an incoming
 * message from a ByteBuffer, and fill copies the public fields into a protobuf builder for
 * sending. The on-create factories also ask device and peer-capability helpers to choose a public
 * key, a window type and the sub-screen-with-lock flag. Any field a factory leaves unset is
 * written by fill as zero, false, NONE or empty, or is left off the builder where fill guards
 * against null.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.message.proto.RelayApp;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.message.proto.TrackLocalTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.mirror.util.FusionUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

import mirror.display.DisplayConfig;

import app.message3.WlanPublicKeyManager;
import app.message3.DeviceStatusGenerator;
import app.message3.LyraUtils;

import car.cast.EncryptPublicKeyManager;

public class ScreenConfigurationChangedMessage implements SessionMessage {
    private static final String TAG = "ScreenConfigurationChangedMessage";

    /**
     * Callers pass these as the int onCreateFrom argument, and CreateScreenReason.forNumber turns
     * it into the enum, so these numbers must line up with that enum's numbering; a number with no
     * enum entry becomes null, which fill then sends as NONE.
     */
    public static final int ON_CREATE_FROM_NONE                     = 0;
    public static final int ON_CREATE_FROM_SWITCH_TASK              = 1;
    public static final int ON_CREATE_FROM_NOTIFICATION             = 2;
    public static final int ON_CREATE_FROM_RIGHT                    = 3;
    public static final int ON_CREATE_FROM_OUTBOUND_APP             = 4;
    public static final int ON_CREATE_FROM_SEARCH_APP               = 5;
    public static final int ON_CREATE_FROM_SEND_APP                 = 6;
    public static final int ON_CREATE_FROM_RELAY_APP                = 7;
    public static final int ON_CREATE_FROM_SUBSCREEN_APP            = 8;
    public static final int ON_CREATE_FROM_PIN                      = 9;

    /**
     * Hide reasons are stored and sent as a raw int through setScreenOnHideReason, with no enum
     * conversion.
     */
    public static final int ON_HIDE_REASON_NONE                      = 0;
    public static final int ON_HIDE_REASON_INTERRUPTED_BY_APP       = 1;

    public long sessionId;
    public int screenId;
    /**
     * Selects which event the message represents; fill hands it straight to setConfiguration,
     * which rejects null, so every message must have it set before fill is called.
     */
    public Screen.ProtoScreenConfigurationChanged.Configuration configuration;
    public boolean ack;

    /**
     * Set only by the on-create factories and by parse; for every other event fill sends 0.
     */
    public int port;
    public DisplayConfig displayConfig;
    public boolean support;
    public int supportMax;

    /**
     * No factory here sets this; it is only read from the protobuf in parse and echoed back by
     * fill.
     */
    public boolean isLandscape;

    /**
     * Null when never set or when forNumber found no match; fill substitutes NONE in that case.
     */
    public Screen.CreateScreenReason onCreateFrom;
    public String appName;
    public ByteString appIcon;
    public ByteString screenshot;

    public String packageName;

    public boolean isSupportChangeVolume = false;
    public int volumeValue;
    public boolean isFlipFold;
    /**
     * Starts as PHONE_FULL_SCREEN, so factories that never touch it, such as
     * generateFullScreenChangedMsg, send that type.
     */
    public Screen.ProtoScreenConfigurationChanged.WindowType windowType = Screen.ProtoScreenConfigurationChanged.WindowType.PHONE_FULL_SCREEN;
    /**
     * Null unless an on-create factory picked a key; fill then leaves the field off the builder.
     */
    public ByteString publicKeyEncrypted;
    public boolean supportSubScreenWithLock;
    /**
     * Holds the caller's list reference as given, and fill reads it only when a message is sent.
     */
    public List<RelayAppMessage> subscreenApps;
    public int onHideReason = ON_HIDE_REASON_NONE;

    /**
     * Shortest on-create form, which passes ON_CREATE_FROM_NONE as the reason.
     */
    public static ScreenConfigurationChangedMessage generateOnCreateMsg(String target, int screenId, int port, DisplayConfig displayConfig) {
        return generateOnCreateMsg(target, screenId, port, displayConfig, ON_CREATE_FROM_NONE);
    }
    /**
     * Passes the config's display id into the int overload, so only ids 0, 1 and 2 select a type
     * other than the default.
     */
    private static Screen.ProtoScreenConfigurationChanged.WindowType getWindowType(DisplayConfig displayConfig) {
        int mode = displayConfig.getDisplayId();
        return getWindowType(mode);
    }

    /**
     * Builds the ON_CREATE event and turns volume change on with a starting value of 0.
     */
    public static ScreenConfigurationChangedMessage generateOnCreateMsg(String target, int screenId, int port, DisplayConfig displayConfig, int onCreateFrom) {
        MirrorLogger.debug3(TAG, "config " + displayConfig +"from " +onCreateFrom);
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.ON_CREATE;
        msg.displayConfig = displayConfig;
        msg.port = port;
        msg.onCreateFrom = Screen.CreateScreenReason.forNumber(onCreateFrom);
        msg.volumeValue = 0;
        msg.isSupportChangeVolume = true;
        msg.windowType= (getWindowType(displayConfig));
        msg.isFlipFold =(DeviceStatusGenerator.hasDesktopMode());
        // The WLAN check comes first, so when both conditions hold the WLAN key wins. When neither
        // holds, publicKeyEncrypted stays null and fill omits it.
        if (LyraUtils.isCurrentRemoteCanBuildWlan()) {
            msg.publicKeyEncrypted =(WlanPublicKeyManager.getInstance().getKeyByteString());
            MirrorLogger.debug3(TAG, "setkey:" +msg.publicKeyEncrypted );
        } else if (LyraUtils.isAndroidPadCarById(target) && DeviceUtils2.isPad()) {
            msg.publicKeyEncrypted =(EncryptPublicKeyManager.getInstance().getKeyByteString());
            MirrorLogger.debug3(TAG, "setkey car:" +msg.publicKeyEncrypted );
        }
        // The flag is copied only when the target supports remote or input; otherwise it stays
        // false.
        if (FusionUtils.isSupportRemote(target) || FusionUtils.isSupportInput(target)) {
            msg.supportSubScreenWithLock = SystemUtils.powerVersionSupported;
        }
        return msg;
    }

    /**
     * Any mode outside 0 to 2 falls through the switch; for example, mode 5 returns
     * PHONE_FULL_SCREEN.
     */
    private static Screen.ProtoScreenConfigurationChanged.WindowType getWindowType(int mode) {
        switch (mode) {
            case 0:
                return Screen.ProtoScreenConfigurationChanged.WindowType.PHONE_FULL_SCREEN;
            case 1:
                return Screen.ProtoScreenConfigurationChanged.WindowType.PARALLEL_SCREEN;
            case 2:
                return Screen.ProtoScreenConfigurationChanged.WindowType.WINDOW;
        }
        return Screen.ProtoScreenConfigurationChanged.WindowType.PHONE_FULL_SCREEN;
    }

    /**
     * Same as the five-argument on-create factory, but it also records packageName and can attach
     * the app's label and compressed icon.
     */
    public static ScreenConfigurationChangedMessage generateOnCreateMsg(String target, int screenId, int port, DisplayConfig displayConfig, int onCreateFrom, String packageName, boolean isNeedRefresh) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.ON_CREATE;
        msg.displayConfig = displayConfig;
        msg.port = port;
        msg.packageName = packageName;
        msg.onCreateFrom = Screen.CreateScreenReason.forNumber(onCreateFrom);
        msg.volumeValue = 0;
        msg.isSupportChangeVolume = true;
        msg.windowType= (getWindowType(displayConfig));
        msg.isFlipFold =(DeviceStatusGenerator.hasDesktopMode());
        if (LyraUtils.isCurrentRemoteCanBuildWlan()) {
            MirrorLogger.debug3(TAG, "setkey:" +msg.publicKeyEncrypted );
            msg.publicKeyEncrypted =(WlanPublicKeyManager.getInstance().getKeyByteString());
        } else if (LyraUtils.isAndroidPadCarById(target) && DeviceUtils2.isPad()) {
            MirrorLogger.debug3(TAG, "setkey car:" +msg.publicKeyEncrypted );
            msg.publicKeyEncrypted =(EncryptPublicKeyManager.getInstance().getKeyByteString());
        }
        // When the package is unknown to ThirdAppManager, appIcon and appName stay null and fill
        // leaves both off the builder.
        if (isNeedRefresh) {
            ThirdAppManager.AppInfo app = ThirdAppManager.getInstance().getAppInfo(packageName);
            if (app != null) {
                msg.appIcon = (ImageUtils.compressDrawable(app.getIcon()));
                msg.appName = app.getLabelText();
            }
        }
        if (FusionUtils.isSupportRemote(target) || FusionUtils.isSupportInput(target)) {
                msg.supportSubScreenWithLock = SystemUtils.powerVersionSupported;
        }
        return msg;
    }

    /**
     * Leaves port and onCreateFrom unset, so fill sends 0 and NONE for them.
     */
    public static ScreenConfigurationChangedMessage generateSizeChangedMsg(int screenId, DisplayConfig displayConfig) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.SIZE_CHANGED;
        msg.displayConfig = displayConfig;
        msg.windowType=(getWindowType(displayConfig));
        msg.isFlipFold =(DeviceStatusGenerator.hasDesktopMode());
        return msg;
    }

    /**
     * Recomputes neither window type nor isFlipFold, so those go out as PHONE_FULL_SCREEN and
     * false.
     */
    public static ScreenConfigurationChangedMessage generateFullScreenChangedMsg(int screenId, DisplayConfig displayConfig) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.FULL_SCREEN_CHANGED;
        msg.displayConfig = displayConfig;
        return msg;
    }

    /**
     * Carries no screenId, so fill sends 0.
     */
    public static ScreenConfigurationChangedMessage generateOpenErrorMsg(String packageName) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.OPEN_ERROR_APP_UNINSTALL;
        msg.packageName = packageName;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateOnHideMsg(int screenId, String packageName, int onHideReason) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.ON_HIDE;
        msg.packageName = packageName;
        msg.onHideReason = onHideReason;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateOnFocusMsg(int screenId) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.ON_FOCUS;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateBackPressWarningMsg(int screenId) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.screenId = screenId;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.BACK_PRESS_WARNING;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateSubscreenOverlayWarningMsg(String packageName) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.SUBSCREEN_OVERLAY_WARNING;
        msg.packageName = packageName;
        return msg;
    }

    /**
     * Unlike the prepare-check message, this one also carries the screenId.
     */
    public static ScreenConfigurationChangedMessage generateSubscreenAlreadyOpenMsg(long sessionId, int onCreateFrom, String packageName, int screenId) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.SUBSCREEN_ALREADY_OPEN;
        msg.sessionId = sessionId;
        msg.onCreateFrom = Screen.CreateScreenReason.forNumber(onCreateFrom);
        msg.packageName = packageName;
        msg.screenId = screenId;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateSupportMaxWarningMsg(int supportMax) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.supportMax = supportMax;
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.SUPPORT_SCREEN_MAX_WARNING;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateSupportSwitchTaskToNewScreen(boolean support) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.SUPPORT_SWITCH_TASK_TO_NEW_SCREEN;
        msg.support = support;
        return msg;
    }

    public static ScreenConfigurationChangedMessage generatePrepareCheckMsg(long sessionId, int onCreateFrom, String packageName) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.PREPARE_CHECK;
        msg.sessionId = sessionId;
        msg.onCreateFrom = Screen.CreateScreenReason.forNumber(onCreateFrom);
        msg.packageName = packageName;
        return msg;
    }

    /**
     * Returns null when ThirdAppManager has no entry for the package, so callers must check the
     * result before sending. With updateIcon false, only the label goes out, because a null
     * appIcon is skipped by fill.
     */
    public static ScreenConfigurationChangedMessage generateUpdateScreenAppMsg(int screenId, String packageName, boolean updateIcon) {
        ThirdAppManager.AppInfo app = ThirdAppManager.getInstance().getAppInfo(packageName);
        if (app == null) {
            return null;
        }
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.UPDATE_SCREEN_APP;
        msg.screenId = screenId;
        msg.packageName = packageName;
        msg.appName = app.getLabelText();
        if (updateIcon) {
            msg.appIcon = ImageUtils.compressDrawable(app.getIcon());
        }
        return msg;
    }

    /**
     * Reuses the on-create path with reason ON_CREATE_FROM_OUTBOUND_APP and then adds the package
     * name.
     */
    public static ScreenConfigurationChangedMessage generateOutboundAppMsg(String target, int screenId, int port, DisplayConfig displayConfig, String packageName) {
        ScreenConfigurationChangedMessage msg = generateOnCreateMsg(target, screenId, port, displayConfig, ON_CREATE_FROM_OUTBOUND_APP);
        msg.packageName = packageName;
        return msg;
    }

    /**
     * Same as generateOutboundAppMsg, but with reason ON_CREATE_FROM_SEARCH_APP.
     */
    public static ScreenConfigurationChangedMessage generateSearchAppMsg(String target, int screenId, int port, DisplayConfig displayConfig, String packageName) {
        ScreenConfigurationChangedMessage msg = generateOnCreateMsg(target, screenId, port, displayConfig, ON_CREATE_FROM_SEARCH_APP);
        msg.packageName = packageName;
        return msg;
    }

    /**
     * Encodes the bitmap as JPEG at quality 95 before storing it.
     */
    public static ScreenConfigurationChangedMessage generateScreenshotMsg(Bitmap bitmap) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.UPDATE_SCREENSHOT;
        msg.screenshot = (ImageUtils.toJpegBytes(bitmap, 95));
        return msg;
    }

    public static ScreenConfigurationChangedMessage generateUpdateSubscreenAppsMsg(List<RelayAppMessage> subscreenApps) {
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.configuration = Screen.ProtoScreenConfigurationChanged.Configuration.UPDATE_SUBSCREEN_APPS;
        msg.subscreenApps = subscreenApps;
        return msg;
    }

    /**
     * A null rect gives null corner radii.
     */
    private static DisplayConfig.CornerRadii convertRect(Screen.ProtoScreenConfigurationChanged.Rect rect){
        return (rect != null) ? new DisplayConfig.CornerRadii(rect.getTopLeft(),
                rect.getTopRight(), rect.getBottomLeft(), rect.getBottomRight()) : null;
    }

    /**
     * Protobuf getters return defaults rather than null, so after parse the string and ByteString
     * fields hold empty values and onCreateFrom holds an enum value, not null.
     */
    public static ScreenConfigurationChangedMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        Screen.ProtoScreenConfigurationChanged proto = Screen.ProtoScreenConfigurationChanged.parseFrom(data);
        ScreenConfigurationChangedMessage msg = new ScreenConfigurationChangedMessage();
        msg.sessionId = proto.getSessionId();
        msg.screenId = proto.getScreenId();
        msg.ack = proto.getAck();
        msg.configuration = proto.getConfiguration();
        msg.port = proto.getPort();
        // Rebuilds the DisplayConfig from the flat wire fields. outScreen is true only when
        // phoneScreenType is OUTER_PHONE_SCREEN, and fill writes it back the same way.
        msg.displayConfig = new DisplayConfig.Builder()
                .setWidth(proto.getWidth())
                .setHeight(proto.getHeight())
                .setFullScreen(proto.getFullScreen())
                .setOutScreen(proto.getPhoneScreenType() == Screen.ProtoScreenConfigurationChanged.PhoneScreenType.OUTER_PHONE_SCREEN)
                .setRoundedCorners(convertRect(proto.getRoundedCornerRadius()))
                .setRealWidth(proto.getRealWidth())
                .setRealHeight(proto.getRealHeight())
                .build();
        msg.support = proto.getSupport();
        // A wire number unknown to this build arrives as UNRECOGNIZED rather than null.
        msg.onCreateFrom = proto.getOnCreateFrom();
        // The wire field appId carries the package name in both directions.
        msg.packageName = proto.getAppId();
        msg.isLandscape = proto.getIsLandscape();
        msg.appName = proto.getAppName();
        msg.appIcon = (proto.getAppIcon());
        msg.screenshot = (proto.getScreenshot());
        // The list is pre-sized to the app count; one RelayAppMessage is built from each entry.
        msg.subscreenApps = new ArrayList<>(proto.getAppsCount());
        for (RelayApp.RelayApplication pa : proto.getAppsList()) {
            msg.subscreenApps.add(RelayAppMessage.fromProto(pa));
        }
        msg.volumeValue = proto.getVolumeValue();
        // An unknown wire value arrives here as UNRECOGNIZED, which fill later replaces.
        msg.windowType=(proto.getWindowType());
        msg.isSupportChangeVolume = proto.getIsSupportChangeVolume();
        msg.isFlipFold = proto.getIsFlipFold();
        msg.publicKeyEncrypted = proto.getPublicKeyEncrypted();
        msg.supportSubScreenWithLock = proto.getIsSupportSubScreenWithLock();
        msg.onHideReason = proto.getScreenOnHideReason();

        return msg;
    }

    /**
     * A null input gives null, which fill then skips, so no rounded-corner field is sent.
     */
    private static Screen.ProtoScreenConfigurationChanged.Rect reverseConvertRect(DisplayConfig.CornerRadii rect) {
        return rect != null ? Screen.ProtoScreenConfigurationChanged.Rect.newBuilder()
                .setTopLeft(rect.left)
                .setTopRight(rect.top)
                .setBottomLeft(rect.right)
                .setBottomRight(rect.bottom)
                .build() : null;
    }

    /**
     * Writes every scalar first, substituting defaults when displayConfig, onCreateFrom or
     * packageName is null. For example, a focus message with no displayConfig sends width 0,
     * height 0, NORMAL_PHONE_SCREEN and fullScreen false. Optional objects are added only when
     * non-null, and the window type is settled before it is written.
     */
    public void fill(Screen.ProtoScreenConfigurationChanged.Builder builder) {
        builder.setSessionId(sessionId)
                .setScreenId(screenId)
                .setAck(ack)
                .setConfiguration(configuration)
                .setPhoneScreenType(displayConfig == null ? Screen.ProtoScreenConfigurationChanged.PhoneScreenType.NORMAL_PHONE_SCREEN : (
                        displayConfig.isOutScreen() ? Screen.ProtoScreenConfigurationChanged.PhoneScreenType.OUTER_PHONE_SCREEN : Screen.ProtoScreenConfigurationChanged.PhoneScreenType.NORMAL_PHONE_SCREEN))
                .setHeight(displayConfig == null ? 0 : displayConfig.getHeight())
                .setWidth(displayConfig == null ? 0 : displayConfig.getWidth())
                .setPort(port)
                .setSupport(support)
                .setSupportMax(supportMax)
                .setFullScreen(displayConfig != null && displayConfig.isFullScreen())
                .setOnCreateFrom(onCreateFrom == null ? Screen.CreateScreenReason.NONE : onCreateFrom)
                .setAppId(packageName == null ? "" : packageName)
                .setIsLandscape(isLandscape)
                .setVolumeValue(volumeValue)
                .setIsFlipFold(isFlipFold)
                .setIsSupportChangeVolume(isSupportChangeVolume)
                .setScreenOnHideReason(onHideReason)
                .setRealWidth(displayConfig != null ? displayConfig.getRealWidth(): 0 )
                .setRealHeight(displayConfig != null ? displayConfig.getRealHeight(): 0);
        // Protobuf builder setters throw on null, so each optional object is guarded before it is
        // set.
        if (appName != null) {
            builder.setAppName(appName);
        }
        if (appIcon != null) {
            builder.setAppIcon(appIcon);
        }
        if (screenshot != null) {
            builder.setScreenshot(screenshot);
        }
        // The replacement is written back to the field, so toString and any later fill also see
        // WINDOW. It has to happen before setWindowType, because protobuf enum setters reject
        // UNRECOGNIZED.
        if (windowType == Screen.ProtoScreenConfigurationChanged.WindowType.UNRECOGNIZED) {
            windowType = Screen.ProtoScreenConfigurationChanged.WindowType.WINDOW;//不识别时默认展示为悬浮窗的样式
        }
        if (publicKeyEncrypted != null) {
            builder.setPublicKeyEncrypted(publicKeyEncrypted);
        }
        builder.setWindowType(windowType);
        if (subscreenApps != null) {
            // Each app gets fresh builders. The TrackLocalTime builder handed to relayApp.fill is not
            // added to the output here.
            for (RelayAppMessage relayApp : subscreenApps) {
                RelayApp.RelayApplication.Builder appBuilder = RelayApp.RelayApplication.newBuilder();
                TrackLocalTime.ProtoTrackLocalTime.Builder trackTimeBuilder = TrackLocalTime.ProtoTrackLocalTime.newBuilder();
                relayApp.fill(appBuilder, trackTimeBuilder);
                builder.addApps(appBuilder.build());
            }
        }
        // Corner radii are sent only when a display config exists and has rounded corners.
        if (displayConfig != null) {
            Screen.ProtoScreenConfigurationChanged.Rect proto = reverseConvertRect(displayConfig.getRoundedCorners());
            if (proto != null) {
                builder.setRoundedCornerRadius(proto);
            }
        }
        builder.setIsSupportSubScreenWithLock(supportSubScreenWithLock);
    }

    @Override
    public int getClassType() {
        // Fixed type number for this message class; each message class in this document returns
        // its own constant.
        return 21;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    public Screen.ProtoScreenConfigurationChanged.Configuration getConfiguration() {
        return configuration;
    }

    public DisplayConfig getDisplayConfig() {
        return displayConfig;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "ScreenConfigurationChangedMessage{" +
                "sessionId=" + sessionId +
                ", screenId=" + screenId +
                ", configuration=" + configuration +
                ", ack=" + ack +
                ", port=" + port +
                ", displayConfig=" + displayConfig +
                ", support=" + support +
                ", supportMax=" + supportMax +
                ", supportSubScreenWithLock" + supportSubScreenWithLock +
                ", isLandscape=" + isLandscape +
                ", onCreateFrom=" + onCreateFrom +
                ", appName=" + appName +
                ", appIcon=" + appIcon +
                ", screenshot=" + screenshot +
                ", packageName=" + packageName +
                ", isSupportChangeVolume=" + isSupportChangeVolume +
                ", isFlipFold=" + isFlipFold +
                ", windowType=" + windowType +
                ", publicKeyEncrypted=" + publicKeyEncrypted +
                ", volumeValue=" + volumeValue +
                ", subscreenApps=" + (subscreenApps == null ? null : subscreenApps.size()) +
                ", onHideReason=" + onHideReason +
                '}';
    }
}
