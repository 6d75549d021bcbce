/*
 * Decides how to tell the user that clipboard content arrived from another terminal: a
 * top-of-screen toast naming the sender, or, when the text is judged extractable, a custom
 * notification with an action intent. showTipOrNotification checks the message and stores the
 * choice as the single pending tip. showClipTip shows it only while the screen is interactive and
 * the keyguard is unlocked. Otherwise the screen-on and user-present receivers retry until the tip
 * is more than 30 seconds old. Each call also records an exposure event and, for phone and URL
 * text, sends timing back to the sender.
 */
package com.xiaomi.mirror.widget;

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

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ReportTimeResponseMessage;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.resource.TextExtract;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.utils.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton; the private constructor registers the broadcast receivers, so they are registered
 * once, when Holder is first loaded.
 */
public class ClipTipHelper {
    public static final String TAG = "ClipTipHelper";
    public static final String ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION =
            "com.xiaomi.mirror.ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION";

    public static final String PERMISSION_MIUI_USE_INTERNAL_GENERAL_API =
            "miui.permission.USE_INTERNAL_GENERAL_API";

    // If the mUpdateTime is updated UPDATE_CLIP_TIP_DELAY_TIME later, discard
    // the ready clip data.
    public static final long UPDATE_CLIP_TIP_DELAY_TIME = 30000;

    /**
     * Values of PendingClipTip.mType that choose the display path in showClipTip.
     */
    public static final int CLIP_TIP_TYPE_TOAST = 1;
    public static final int CLIP_TIP_TYPE_NOTIFICATION = 2;

    /**
     * True while a tip is stored but not yet shown; the screen receiver acts only when this and
     * mPendingClipTip are both set.
     */
    public boolean mIsReadying;
    /**
     * Wall-clock millis at which the pending tip was stored, compared against
     * UPDATE_CLIP_TIP_DELAY_TIME.
     */
    public long mUpdateTime;
    /**
     * Only one tip is kept, so a newer call replaces an older tip that was never shown.
     */
    public PendingClipTip mPendingClipTip;
    public final KeyguardManager mKeyguardManager =
            (KeyguardManager) Mirror.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
    public final PowerManager mPowerManager =
            (PowerManager) Mirror.getInstance().getSystemService(Context.POWER_SERVICE);

    /**
     * The instance is built on first access to Holder, which also runs initReceiver.
     */
    public static ClipTipHelper getInstance() {
        return Holder.INSTANCE;
    }

    private ClipTipHelper() {
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the clipboard data is ready, then show the waiting data.
                if (mIsReadying && mPendingClipTip != null) {
                    long currentTime = System.currentTimeMillis();
                    // Example: a tip stored at t=0 and a broadcast at t=31000 gives 31000 > 30000,
                    // so the tip is dropped; at t=29000 showClipTip runs, but it still checks the
                    // lock, so SCREEN_ON on a locked screen leaves the tip for USER_PRESENT.
                    if (currentTime - mUpdateTime > UPDATE_CLIP_TIP_DELAY_TIME) {
                        mIsReadying = false;
                        mPendingClipTip = null;
                        Logs.i(TAG, "The clipboard data waiting timeout.");
                    } else {
                        ClipTipHelper.this.showClipTip();
                    }
                }
            }
        };
        Mirror.getInstance().registerReceiver(broadcastReceiver, screenFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION);
        // The cancel broadcast is accepted only from senders holding the permission; it removes
        // the text-extract notification.
        Mirror.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logs.d(TAG, "receive cancel extract text broadcast");
                NotificationUtils.cancelTextExtractCustomNotification(context);
            }
        }, filter, PERMISSION_MIUI_USE_INTERNAL_GENERAL_API, null);
    }

    /**
     * Always records the exposure event, even with an empty streamType from the toast path; the
     * timing response is sent only for PHONE or URL and only when the message carries trackTime.
     */
    private void reportClipboardTrackTime(String streamType, ClipboardMessage clipboardMessage,
                                         Terminal from) {

        Map<String, Object> params = new HashMap<>();
        params.put("stream_type", streamType);
        params.put("from", from.getPlatform());
        MiReportUtils.recordMapParamsEvent("expose", "758.11.2.1.21245", params);
        if (!"PHONE".equals(streamType) && !"URL".equals(streamType)) {
            return;
        }
        if (clipboardMessage.trackTime == null) return;
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("stream_type", streamType);
        stringParams.put("from", from.getPlatform());
        ReportTimeResponseMessage responseMessage = ReportTimeResponseMessage.generateReportTimeResponseMessage("758.11.10.1.23772");
        responseMessage.otherParameters = stringParams;
        responseMessage.startTime = clipboardMessage.trackTime.startTime;
        responseMessage.sendTime = clipboardMessage.trackTime.sendTime;
        // Time this side spent on the message, e.g. receiveTime 1000 and now 1250 gives 250.
        responseMessage.peerProcessDuration = System.currentTimeMillis() - clipboardMessage.receiveTime;
        MessageManagerImpl.get().send(responseMessage, from, null);


    }

    // The pending tip is only shown while the screen is on and unlocked.
    private void showClipTip() {
        boolean isInteractive = mPowerManager.isInteractive();
        boolean isKeyguardLocked = mKeyguardManager.isKeyguardLocked();

        if (isInteractive && !isKeyguardLocked && mPendingClipTip != null) {
            if (mPendingClipTip.mType == CLIP_TIP_TYPE_TOAST) {
                showToast(mPendingClipTip.mTip);
            } else if (mPendingClipTip.mType == CLIP_TIP_TYPE_NOTIFICATION) {
                showExtractNotification(Mirror.getInstance(), mPendingClipTip.mDisplayName,
                        mPendingClipTip.mPlatform, mPendingClipTip.mManufacturer,
                        mPendingClipTip.mDeviceId,  mPendingClipTip.mTip,
                        mPendingClipTip.mTextType);
            }
            // State is cleared only after something was shown; if the screen is off or locked, it
            // stays for the receiver.
            mIsReadying = false;
            mPendingClipTip = null;
        }
    }

    private void showExtractNotification(Context context, String displayName, String platform,
            String manufacturer, String deviceId, String content, String textType) {
        // TextExtract supplies both the action intent and its name; the name becomes the
        // notification tag.
        Pair<Intent, String> pair = TextExtract.getTextExtractAction(context, textType, content);
        Intent actionIntent = pair.first;
        String actionName = pair.second;
        CustomNotificationData customNotificationData = new CustomNotificationData();
        customNotificationData.setTitle(context.getString(R.string.notify_clip_title, displayName));
        customNotificationData.setContent(content);
        customNotificationData.setIntent(actionIntent);
        customNotificationData.setTag(actionName);
        customNotificationData.setType(0);
        customNotificationData.setDeviceType(platform);
        customNotificationData.setDeviceVersion(manufacturer);
        customNotificationData.setDeviceId(deviceId);
        // Any platform other than AndroidPhone or AndroidPad, including an empty one, gets the
        // laptop icon.
        if ("AndroidPhone".equals(platform)) {
            customNotificationData.setIconRes(R.drawable.device_phone);
        } else if ("AndroidPad".equals(platform)) {
            customNotificationData.setIconRes(R.drawable.device_pad);
        } else {
            customNotificationData.setIconRes(R.drawable.device_laptop);
        }
        NotificationUtils.sendTextExtractCustomNotification(context, customNotificationData);
    }

    /**
     * Storing before trying resets mUpdateTime, so each new tip gets a fresh 30-second window.
     */
    private void showOrPendingTips(int type, String displayName, String platform,
            String manufacturer, String deviceId, String tip, String textType) {
        mPendingClipTip = new PendingClipTip(type, displayName, platform, manufacturer,
                deviceId, tip, textType);
        mIsReadying = true;
        mUpdateTime = System.currentTimeMillis();
        showClipTip();
    }

    public static void showToast(String content) {
        // Inflating the view and showing the toast are posted to the main thread, where Android UI
        // work must run.
        Mirror.runOnMainThread(() -> {
            LayoutInflater inflater = LayoutInflater.from(Mirror.getInstance());
            View view = inflater.inflate(R.layout.clip_tip_toast, null);

            TextView tvTitle = view.findViewById(android.R.id.title);
            tvTitle.setText(content);

            Toast toast = new Toast(Mirror.getInstance());
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * A notification is chosen only when there is exactly one data item of type 0 with non-empty
     * UTF-8 content and TextExtract.showTextExtractResult returns true; every other case falls
     * back to the toast naming terminal.
     */
    public void showTipOrNotification(TextExtract textExtract, ClipboardMessage clipboardMessage,
            Terminal terminal, Terminal from) {
        Context context = Mirror.getInstance();
        boolean showExtractText = false;
        String content = "";
        String msg = "";
        String textType = "";
        ClipDataMessage clipDataMessage = clipboardMessage.data;
        if (textExtract == null ||
                clipDataMessage.dataList == null || clipDataMessage.dataList.size() != 1) {
            // msg feeds only the debug log, e.g. a two-item list gives "data list size:2".
            msg = textExtract == null ? "null TE" : clipDataMessage.dataList == null ? "null data list"
                    : ("data list size:" + clipDataMessage.dataList.size());
        } else {
            ClipDataMessage.Data data0 = clipDataMessage.dataList.get(0);
            // Only text content (type 0) is extracted.
            if (data0 == null || data0.content == null || data0.type != 0) {
                msg = "error data0 ";
                msg = (data0 == null || data0.content == null) ? (msg + "empty content "): msg;
                msg += data0 != null ? "type:" + data0.type : "";
            } else {
                content = data0.content.toStringUtf8();
                if (!TextUtils.isEmpty(content)) {
                    // A text type sent in the message wins; otherwise it is decoded locally from
                    // the content.
                    textType = TextUtils.isEmpty(data0.textType)
                            ? textExtract.decodeTextType(content) : data0.textType;
                    showExtractText = TextExtract.showTextExtractResult(context, textType, from);
                    msg = "OK";
                } else {
                    msg = "empty msg";
                }
            }
        }
        Logs.d(DebugConfig.Type.CLIPBOARD, TAG,  "textType:" + textType + "," + showExtractText + ",info:" + msg);
        if (showExtractText) {
            showOrPendingTips(CLIP_TIP_TYPE_NOTIFICATION, terminal.getDisplayName(), terminal.getPlatform(),
                    terminal.getManufacturer(), terminal.getDeviceId(), content, textType);
        } else {
            String tip = context.getString(R.string.clipboard_tip, terminal.getDisplayName());
            // The toast leaves the notification fields empty, and textType stays "", which is what
            // the report then receives.
            showOrPendingTips(CLIP_TIP_TYPE_TOAST, "", "", "", "", tip, "");
        }
        // The report and its response go to terminal, not to the from argument used for the
        // extract decision.
        reportClipboardTrackTime(textType, clipboardMessage, terminal);
    }

    public static final class Holder {
        public static final ClipTipHelper INSTANCE = new ClipTipHelper();
    }

    /**
     * Snapshot of what showClipTip needs; for toasts only mType and mTip carry values.
     */
    public static class PendingClipTip {
        public int mType;
        public String mDisplayName;
        public String mPlatform;
        public String mManufacturer;
        public String mDeviceId;
        public String mTip;
        public String mTextType;

        public PendingClipTip(int type, String displayName, String platform,
                              String manufacturer, String deviceId, String tip, String textType) {
            mType = type;
            mDisplayName = displayName;
            mPlatform = platform;
            mManufacturer = manufacturer;
            mDeviceId = deviceId;
            mTip = tip;
            mTextType = textType;
        }
    }
}
