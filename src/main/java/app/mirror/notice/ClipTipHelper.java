/*
 * Turns a clipboard message from a remote device into a local alert: either a short toast at the
 * top of the screen or, when the text can be acted on, a text-extraction notification.
 * handleClipboardMessage classifies the text, queues one pending alert that replaces any earlier
 * one, and reports an exposure event. The alert is shown at once if the screen is interactive and
 * unlocked. Otherwise a screen-on or user-present broadcast retries it, and it is dropped once it
 * is older than 30 seconds. A second receiver cancels the extraction notification when a cancel
 * broadcast arrives.
 */
package app.mirror.notice;

import app.common.ReportUtils;
import app.common.SdkCompatUtils;
import settings.LogTags;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.NotificationUtils;
import app.remote.PrivacyNerHelper;
import app.remote.TextExtractor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ReportTimeResponseMessage;
import com.xiaomi.mirror.notification.CustomNotificationData;

import java.util.HashMap;
import java.util.Map;

public class ClipTipHelper {

    private final KeyguardManager keyguardManager;
    private final PowerManager powerManager;
    /**
     * Together with pendingClip and pendingTime, describes the single alert waiting for an
     * unlocked screen. Each new clip overwrites all three.
     */
    private boolean hasPending;
    private PendingClip pendingClip;
    private long pendingTime;

    /**
     * Runs once, when the holder class first builds the instance. The receivers are registered on
     * the application context and are never unregistered here.
     */
    private ClipTipHelper() {
        keyguardManager = (KeyguardManager) Mirror.getApp()
                .getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) Mirror.getApp()
                .getSystemService(Context.POWER_SERVICE);
        registerReceivers();
    }

    /**
     * Defers construction, and with it receiver registration, to the first getInstance call. Class
     * initialization guarantees it runs once.
     */
    private static class SingletonHolder {
        static final ClipTipHelper instance = new ClipTipHelper();
    }

    public static ClipTipHelper getInstance() {
        return ClipTipHelper.SingletonHolder.instance;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        Mirror.getApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A clip older than 30 seconds is dropped instead of shown. For example, a clip
                // queued at t and a screen-on at t+45s gives 45000 > 30000, so nothing appears.
                if (hasPending && pendingClip != null) {
                    if (System.currentTimeMillis() - pendingTime > 30 * 1000) {
                        hasPending = false;
                        pendingClip = null;
                        MirrorLogger.info3("ClipTipHelper", "The clipboard data waiting timeout.");
                    } else {
                        tryShowPending();
                    }
                }
            }
        }, filter);

        IntentFilter cancelFilter = new IntentFilter();
        cancelFilter.addAction("com.xiaomi.mirror.ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION");
        // Registered as exported, but only broadcasters holding the given permission are delivered
        // to it.
        SdkCompatUtils.registerReceiverCompat(Mirror.getApp(),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        MirrorLogger.debug3("ClipTipHelper", "receive cancel extract text broadcast");
                        NotificationUtils.cancelTextExtractNotification(context);
                    }
                }, cancelFilter,
                "miui.permission.USE_INTERNAL_GENERAL_API",
                null, Context.RECEIVER_EXPORTED);
    }

    /**
     * If the screen is off or locked, the pending state is left for the receiver to retry. Once
     * shown, the state is cleared so the clip appears at most once. A type other than 1 or 2 is
     * cleared without showing anything.
     */
    private void tryShowPending() {
        boolean isScreenOn = DeviceUtils2.isScreenInteractive(powerManager);
        boolean isLocked = keyguardManager.isKeyguardLocked();
        if (isScreenOn && !isLocked && pendingClip != null) {
            // 1: plain toast, 2: text extraction notification
            if (pendingClip.type == 1) {
                showToast(pendingClip.extraText);
            } else if (pendingClip.type == 2) {
                showExtractNotification(Mirror.getApp(),
                        pendingClip.deviceName, pendingClip.deviceType,
                        pendingClip.deviceId, pendingClip.deviceVersion,
                        pendingClip.extraText, pendingClip.textType);
            }
            hasPending = false;
            pendingClip = null;
        }
    }

    /**
     * Sends one exposure event for every handled message. For PHONE or URL text that carries
     * trackTime, it also sends a timing response back to the source device.
     */
    private void reportClipExposure(String textType, ClipboardMessage message, RemoteDevice device) {
        Map<String, String> params = new HashMap<>();
        params.put("stream_type", textType);
        params.put("from", device.getName());
        ReportUtils.trackWithTip("expose",
                "758.11.2.1.21245", params);
        if (("PHONE".equals(textType) || "URL".equals(textType))
                && message.trackTime != null) {
            Map<String, String> otherParams = new HashMap<>();
            otherParams.put("stream_type", textType);
            otherParams.put("from", device.getName());
            ReportTimeResponseMessage responseMessage = ReportTimeResponseMessage
                    .generateReportTimeResponseMessage("758.11.10.1.23772");
            responseMessage.otherParameters = otherParams;
            responseMessage.startTime = message.trackTime.startTime;
            responseMessage.sendTime = message.trackTime.sendTime;
            // Time spent on this side since the message arrived. For example, received at 1000 ms
            // and reported at 1250 ms gives 250.
            responseMessage.peerProcessDuration = System.currentTimeMillis() - message.receiveTime;
            MessageManagerImpl.get().send(responseMessage, device, null);
        }
    }

    /**
     * Posted to the main thread because callers may be on any thread. The custom view shows msg at
     * the top of the screen for the short duration.
     */
    private static void showToast(String msg) {
        Mirror.runOnMainThread(() -> {
            View view = LayoutInflater.from(Mirror.getApp()).inflate(R.layout.content_toast, null);
            ((TextView) view.findViewById(android.R.id.title)).setText(msg);

            Toast toast = new Toast(Mirror.getApp());
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * The extractor supplies the tap intent and the tag. The icon falls back to the PC icon for
     * any deviceType other than the two Android values, null included.
     */
    private void showExtractNotification(Context context,
                                         String deviceName, String deviceType, String deviceId, String deviceVersion,
                                         String copyContent, String textType) {
        Pair<Intent, String> extractor = TextExtractor.createIntent(context, textType, copyContent);
        CustomNotificationData data = new CustomNotificationData();
        data.setTitle(context.getString(R.string.got_text_from_device, deviceName));
        data.setContent(copyContent);
        data.setIntent(extractor.first);
        data.setTag(extractor.second);
        data.setType(0);
        data.setDeviceType(deviceType);
        data.setDeviceId(deviceId);
        data.setDeviceVersion(deviceVersion);
        if ("AndroidPhone".equals(deviceType)) {
            data.setIconRes(R.drawable.ic_class_phone);
        } else if ("AndroidPad".equals(deviceType)) {
            data.setIconRes(R.drawable.ic_class_pad);
        } else {
            data.setIconRes(R.drawable.ic_class_pc);
        }
        NotificationUtils.showTextExtractNotification(context, data);
    }

    /**
     * Overwrites any earlier pending clip and restarts its 30-second window, then tries to show it
     * right away.
     */
    private void queuePending(int type, String deviceName, String deviceType, String deviceId,
                              String deviceVersion, String extraText, String textType) {
        pendingClip = new PendingClip(type, deviceName, deviceType, deviceId, deviceVersion, extraText, textType);
        hasPending = true;
        pendingTime = System.currentTimeMillis();
        tryShowPending();
    }

    /**
     * Only a one-item list whose item has type 0 and non-empty content can lead to a notification.
     * Every other case, including a null extractor, falls back to the toast naming the source
     * model. info exists only for the log line.
     */
    public void handleClipboardMessage(TextExtractor textExtractor, ClipboardMessage message,
                                       RemoteDevice device, RemoteDevice peerDevice) {
        Context context = Mirror.getApp();

        ClipDataMessage clipDataMessage = message.data;
        String copyContent = "";
        String textType = "";
        String info = "";
        boolean extractable = false;
        if (textExtractor == null || clipDataMessage.dataList == null || clipDataMessage.dataList.size() != 1) {
            if (textExtractor == null) {
                info = "null TE";
            } else if (clipDataMessage.dataList == null) {
                info = "null data list";
            } else {
                info = "data list size:" + clipDataMessage.dataList.size();
            }
        } else {
            ClipDataMessage.Data data0 = clipDataMessage.dataList.get(0);
            if (data0 != null && data0.content != null && data0.type == 0) {
                copyContent = data0.content.toStringUtf8();
                if (!TextUtils.isEmpty(copyContent)) {
                    info = "OK";
                    // A text type sent by the peer is used as given. Without one, the on-device
                    // classifier is used when supported, else textExtractor's own guess.
                    if (TextUtils.isEmpty(data0.textType)) {
                        if (PrivacyNerHelper.isNerSupported(context)) {
                            textType = PrivacyNerHelper.classifyText(context, copyContent);
                        } else {
                            textType = textExtractor.extractType(copyContent);
                        }
                    } else {
                        textType = data0.textType;
                    }
                    // Also depends on peerDevice, so the same text can produce a notification for
                    // one peer and a toast for another.
                    extractable = TextExtractor.isIntentSupported(context, textType, peerDevice);
                } else {
                    info = "empty msg";
                }
            } else {
                info = "error data0 ";
                if (data0 == null || data0.content == null) {
                    info += "empty content ";
                }
                if (data0 != null) {
                    info += "type:" + data0.type;
                }

            }
        }
        MirrorLogger.debug5(LogTags.LogCategory.CLIPBOARD, "ClipTipHelper", "textType:" + textType + "," + extractable + ",info:" + info);

        // Type 2 carries device details for the notification. Type 1 carries only the finished
        // toast text.
        if (extractable) {
            queuePending(2, device.getModel(), device.getName(), device.getAlias(),
                    device.getTag(), copyContent, textType);
        } else {
            queuePending(1, "", "", "", "",
                    context.getString(R.string.got_content_from_device, device.getModel()), "");
        }
        // Called for both paths. textType is empty whenever no text was classified.
        reportClipExposure(textType, message, device);
    }

    /**
     * Holds one alert waiting to be shown. Type 1 reads only extraText, while type 2 reads every
     * field.
     */
    private static class PendingClip {
        public int type;
        public String deviceName;
        public String deviceType;
        public String deviceId;
        public String deviceVersion;

        public String extraText;
        public String textType;

        public PendingClip(int type, String deviceName, String deviceType, String deviceId,
                           String deviceVersion, String extraText, String textType) {
            this.type = type;
            this.deviceName = deviceName;
            this.deviceType = deviceType;
            this.deviceId = deviceId;
            this.deviceVersion = deviceVersion;
            this.extraText = extraText;
            this.textType = textType;
        }
    }
}
