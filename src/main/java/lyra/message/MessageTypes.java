package lyra.message;

import com.xiaomi.mirror.message.AppOverLockScreenMessage;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.CacheMsg;
import com.xiaomi.mirror.message.CapabilitiesMessage;
import com.xiaomi.mirror.message.CarIconHideStateMessage;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.CtrlMessage;
import com.xiaomi.mirror.message.CtrlStateMessage;
import com.xiaomi.mirror.message.DeviceHistoryMessage;
import com.xiaomi.mirror.message.DeviceInfoMessage;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.EditMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.GetOpenListMessage;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.HidCommendMessage;
import com.xiaomi.mirror.message.HidKeyboardMessage;
import com.xiaomi.mirror.message.HidMessage;
import com.xiaomi.mirror.message.HidMouseMessage;
import com.xiaomi.mirror.message.HidStylusMessage;
import com.xiaomi.mirror.message.HidTouchScreenMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.LowBatteryStatusMessage;
import com.xiaomi.mirror.message.MapMessage;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.RensaFenMessage;
import com.xiaomi.mirror.message.MirrorPortMessage;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.NoteMessage;
import com.xiaomi.mirror.message.NotificationInteractionMessage;
import com.xiaomi.mirror.message.NotificationPostMessage;
import com.xiaomi.mirror.message.OpenListResponseMessage;
import com.xiaomi.mirror.message.PackageInfoMessage;
import com.xiaomi.mirror.message.PackageInfoRequestMessage;
import com.xiaomi.mirror.message.PackageInfoResponseMessage;
import com.xiaomi.mirror.message.PinAppMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.RecentMessage;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;
import com.xiaomi.mirror.message.RelayAppIntentMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RelayBrowserMessage;
import com.xiaomi.mirror.message.RelayOfficeMessage;
import com.xiaomi.mirror.message.RemoteSyncDataMessage;
import com.xiaomi.mirror.message.ReportTimeResponseMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.RmiQueueReqMessage;
import com.xiaomi.mirror.message.SaveMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenCastPCMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.message.SearchAppMessage;
import com.xiaomi.mirror.message.SearchAppResponseMessage;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.ShareExitMessage;
import com.xiaomi.mirror.message.ShareFileMessage;
import com.xiaomi.mirror.message.ShareInterruptMessage;
import com.xiaomi.mirror.message.ShareKeyboardMessage;
import com.xiaomi.mirror.message.ShareKeyboardRequestMessage;
import com.xiaomi.mirror.message.ShareKeyboardResponseMessage;
import com.xiaomi.mirror.message.ShareMouseTransferMessage;
import com.xiaomi.mirror.message.SharePCMessage;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.SharePCRequestMessage;
import com.xiaomi.mirror.message.SharePCResponseMessage;
import com.xiaomi.mirror.message.ShareSwitchMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.SinkPCMessage;
import com.xiaomi.mirror.message.SinkReplyPCMessage;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.message.StateChangePCMessage;
import com.xiaomi.mirror.message.SubScreenDragDropAllowDraggingMessage;
import com.xiaomi.mirror.message.SubScreenDragDropMessage;
import com.xiaomi.mirror.message.SubScreenDragDropOperationWindowMessage;
import com.xiaomi.mirror.message.SubScreenDragDropPrepareDragMessage;
import com.xiaomi.mirror.message.SubScreenDragDropScreenShotMessage;
import com.xiaomi.mirror.message.SwitchPowerSaveModeMessage;
import com.xiaomi.mirror.message.SwitchPowerSaveModeResponseMessage;
import com.xiaomi.mirror.message.TestMessage;
import com.xiaomi.mirror.message.ToastMessage;
import com.xiaomi.mirror.message.TouchFileMessage;
import com.xiaomi.mirror.message.TrackLocalTimeMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.message.VoipMessage;
import com.xiaomi.mirror.message.VolumeValueMessage;
import com.xiaomi.mirror.message.WifiConfigurationRequestMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;
import com.xiaomi.mirror.message.WifiManagerMessage;

import java.util.ArrayList;
import java.util.List;

import org.spongycastle.crypto.tls.HeartbeatMessage;

/**
 * Message classes that MessageRouter.HandlerGroup.handle sends through the default route when the
 * device's resolver returns false. A message whose class is not covered here is only logged as
 * "can not deal" and is never sent.
 */
public abstract class MessageTypes {

    /**
     * Double-brace initialization creates an anonymous ArrayList subclass, filled once when this
     * class loads. The list is public and mutable but not synchronized. Matching uses
     * Class.isInstance, so listing a supertype also covers its subclasses. Every match leads to
     * the same route, so entry order and duplicates do not change the outcome.
     */
    public static final List<Class> types = new ArrayList<Class>() {{
        add(AppOverLockScreenMessage.class);
        add(AudioFocusMessage.class);
        add(CacheMsg.class);
        add(CapabilitiesMessage.class);
        add(CarIconHideStateMessage.class);
        add(ClipboardMessage.class);
        add(ClipDataMessage.class);
        add(CtrlMessage.class);
        add(CtrlStateMessage.class);
        add(DeviceHistoryMessage.class);
        add(DeviceInfoMessage.class);
        add(DeviceStatusMessage.class);
        add(DragMessage.class);
        add(EditMessage.class);
        add(FingerMessage.class);
        add(GetOpenListMessage.class);
        // Unlike the other entries, this class is imported from the Spongy Castle TLS package
        // rather than the mirror message package.
        add(HeartbeatMessage.class);
        add(HidCommendMessage.class);
        add(HidKeyboardMessage.class);
        add(HidMessage.class);
        add(HidMouseMessage.class);
        add(HIDReportMessage.class);
        add(HidStylusMessage.class);
        add(HidTouchScreenMessage.class);
        add(InputStateMessage.class);
        add(KeyMessage.class);
        add(LowBatteryStatusMessage.class);
        add(MapMessage.class);
        add(MediaSessionControlMessage.class);
        add(MediaSessionMessage.class);
        add(RensaFenMessage.class);
        add(MirrorPortMessage.class);
        add(MouseMessage.class);
        add(NoteMessage.class);
        add(NotificationInteractionMessage.class);
        add(NotificationPostMessage.class);
        add(OpenListResponseMessage.class);
        add(PackageInfoMessage.class);
        add(PackageInfoRequestMessage.class);
        add(PackageInfoResponseMessage.class);
        add(PinAppMessage.class);
        add(PointerIconMessage.class);
        add(RecentMessage.class);
        add(RegisterDeviceRespMessage.class);
        add(RelayAppIntentMessage.class);
        add(RelayAppMessage.class);
        add(RelayBrowserMessage.class);
        add(RelayOfficeMessage.class);
        add(RemoteSyncDataMessage.class);
        add(ReportTimeResponseMessage.class);
        add(RequestAppScreenMessage.class);
        add(RmiQueueReqMessage.class);
        add(SaveMessage.class);
        add(ScreenActionMessage.class);
        add(ScreenCastPCMessage.class);
        add(ScreenConfigurationChangedMessage.class);
        add(ScreenPermissionMessage.class);
        add(SearchAppMessage.class);
        add(SearchAppResponseMessage.class);
        add(ShareDragDropMessage.class);
        add(ShareExitMessage.class);
        add(ShareFileMessage.class);
        add(ShareInterruptMessage.class);
        add(ShareKeyboardMessage.class);
        add(ShareKeyboardRequestMessage.class);
        add(ShareKeyboardResponseMessage.class);
        add(ShareMouseTransferMessage.class);
        add(SharePCMessage.class);
        add(SharePCParseMessage.class);
        add(SharePCRequestMessage.class);
        add(SharePCResponseMessage.class);
        add(ShareSwitchMessage.class);
        add(SimpleEventMessage.class);
        add(SinkPCMessage.class);
        add(SinkReplyPCMessage.class);
        add(SoftApInfoMessage.class);
        add(StateChangePCMessage.class);
        add(SubScreenDragDropAllowDraggingMessage.class);
        add(SubScreenDragDropMessage.class);
        add(SubScreenDragDropOperationWindowMessage.class);
        add(SubScreenDragDropPrepareDragMessage.class);
        add(SubScreenDragDropScreenShotMessage.class);
        add(SwitchPowerSaveModeMessage.class);
        add(SwitchPowerSaveModeResponseMessage.class);
        add(TestMessage.class);
        add(ToastMessage.class);
        add(TouchFileMessage.class);
        add(TrackLocalTimeMessage.class);
        add(VoipMessage.class);
        add(VolumeValueMessage.class);
        add(WifiConfigurationRequestMessage.class);
        add(WifiConfigurationResponseMessage.class);
        add(WifiManagerMessage.class);
        add(TrustMessage.class);
    }};

}
