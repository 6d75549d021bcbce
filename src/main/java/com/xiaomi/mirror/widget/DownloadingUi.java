/*
 * Shows the progress of one transfer either as an overlay dialog on a chosen display or as an
 * ongoing notification, then swaps it for a result dialog or a final notification when the
 * transfer ends. Public setters and update() only store fields, and the calls that change what is
 * shown post messages to a main-looper Handler. That Handler does all dialog and notification work
 * and redraws once per second through a self-rescheduling MSG_UPDATE. The mShow flag picks dialog
 * or notification, and hiding, reshowing and screen release flip it and restart the redraw loop.
 */
package com.xiaomi.mirror.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.settings.DebugConfig;
import android.text.format.Formatter;
import com.xiaomi.mirror.utils.FileUtils;

import java.text.NumberFormat;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AlertDialog;

public class DownloadingUi {
    public static final String TAG = "DownloadingUi";

    /**
     * Message codes for mHandler; MSG_DISMISS and MSG_FINISH carry two boolean flags packed as 1
     * or 0 into arg1 and arg2.
     */
    public static final int MSG_UPDATE = 0;
    public static final int MSG_CANCEL = 1;
    public static final int MSG_RESHOW = 2;
    public static final int MSG_DISMISS = 3;
    public static final int MSG_FINISH = 4;
    public static final int MSG_INIT = 5;

    public final Context mContext;
    /**
     * Bound to the target display when screenId is positive and that display exists, otherwise the
     * same as mContext; reset to mContext when that screen is released.
     */
    public Context mDisplayContext;
    /**
     * Used as the notification id, as the PendingIntent request code and as the notification group
     * key.
     */
    public final int mId;

    /**
     * Byte counts, since both are formatted with formatShortFileSize.
     */
    public long mProgress;
    public long mTotal;
    public CharSequence mTitle;
    public CharSequence mMessage;
    public CharSequence mOkButton;
    public CharSequence mCancelButton;
    public Runnable mOnCancel;
    /**
     * True while the dialog is the active surface, false while the notification is.
     */
    public boolean mShow;
    public Notification.Builder mNotificationBuilder;
    public AlertDialog mAlertDialog;
    public View mDialogView;
    /**
     * mThumbnail is what is currently drawn in mDialogView; mNewThumbnail holds the one passed to
     * update() until doUpdate consumes it.
     */
    public DownloadThumbnail mThumbnail;
    public DownloadThumbnail mNewThumbnail;
    public CharSequence mDefaultTitle;
    public int mScreenId;

    /**
     * Bound to the main looper, so every dialog and notification change below runs in order on the
     * main thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_UPDATE: {
                    doUpdate();
                    // Reschedules itself, so redraws continue every second until cancel, dismiss,
                    // finish, reshow, hide or screen release removes MSG_UPDATE.
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                    break;
                }
                case MSG_CANCEL:{
                    // The loop is stopped first so a queued tick cannot rebuild the dialog or
                    // repost the notification after it is cancelled.
                    removeMessages(MSG_UPDATE);
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    // Dropping the view makes doUpdate inflate a fresh layout if this UI is shown
                    // again.
                    mDialogView = null;
                    NotificationManager nm = Mirror.getInstance().getNotificationManager();
                    nm.cancel(mId);
                    // mOnCancel is the callback from the latest update() call and is null if
                    // update() was never called.
                    if (null != mOnCancel) {
                        mOnCancel.run();
                    }
                    break;
                }
                case MSG_RESHOW: {
                    mShow = true;
                    // Pending ticks are removed so that only one loop runs after the immediate
                    // redraw.
                    removeMessages(MSG_UPDATE);
                    doUpdate();
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                    break;
                }
                case MSG_DISMISS: {
                    mHandler.removeMessages(MSG_UPDATE);
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    mDialogView = null;
                    // arg1 is the succeed flag and arg2 the manualCanceled flag; a line is logged
                    // only when the transfer did not succeed.
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            Logs.d(DebugConfig.Type.PROVIDER, TAG, "download failed");
                        } else {
                            // canceled by user
                            Logs.d(DebugConfig.Type.PROVIDER, TAG, "download canceled");
                        }
                    }
                    Mirror.getInstance().getNotificationManager().cancel(mId);

                    break;
                }
                case MSG_FINISH: {
                    mHandler.removeMessages(MSG_UPDATE);
                    // arg1 is fromUser; the succeed flag in arg2 is not read in this branch.
                    if (msg.arg1 != 0) {
                        // A result dialog replaces the progress dialog only while that dialog is
                        // on screen; otherwise the outcome goes to a notification.
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            mAlertDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mDisplayContext,
                                    R.style.AppTheme_Dialog_Miui);
                            // With a message the title becomes the heading; without one the title
                            // itself is the dialog body.
                            if (!TextUtils.isEmpty(mMessage)) {
                                builder.setMessage(mMessage);
                                builder.setTitle(mTitle);
                            } else {
                                builder.setMessage(mTitle);
                            }
                            // The open-folder button is added unless mOkButton is exactly the
                            // empty string, so the null passed by the short finish overload still
                            // adds it; its label is always the open_folder string.
                            if (!"".equals(mOkButton)) {
                                builder.setPositiveButton(R.string.open_folder,
                                        (dialog, which) -> {
                                            openFolder();
                                            if (mAlertDialog != null) {
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }
                                        });
                            }
                            // A null or empty cancel label falls back to the ok string.
                            builder.setNegativeButton(TextUtils.isEmpty(mCancelButton)
                                    ? Mirror.getInstance().getString(R.string.ok) : mCancelButton,
                                    (dialog, which) -> {
                                        if (mAlertDialog != null) {
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    });
                            mAlertDialog = builder.create();
                            // The overlay window type lets the dialog appear without an activity;
                            // on Android this needs the draw-over-other-apps permission.
                            mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            mAlertDialog.show();
                            // Clears the texts so they are not reused; setTitle(null) restores
                            // mDefaultTitle rather than storing null.
                            setTitle(null);
                            setMessage(null);
                            setOkButton(null);
                            setCancelButton(null);
                        } else {
                            NotificationManager nm = Mirror.getInstance().getNotificationManager();
                            // The progress notification is cancelled before the final one is
                            // posted under the same id.
                            nm.cancel(mId);
                            // Tapping the final notification opens the file explorer at the share
                            // directory.
                            PendingIntent openIntent = PendingIntent.getActivity(mContext, 0, getExplorerIntent(mContext), PendingIntent.FLAG_IMMUTABLE);
                            Bundle extras = new Bundle();
                            extras.putParcelable("miui.appIcon", Icon.createWithResource(mContext, R.drawable.circulate_notification_icon));
                            // Not ongoing, auto-cancel and a zero maximum remove the progress bar
                            // and let the user swipe the notification away.
                            nm.notify(mId, new Notification.Builder(mContext, "download_")
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.drawable.ic_icon_notification)
                                    .setProgress(0, 0, false)
                                    .setContentTitle(mTitle)
                                    .setContentIntent(openIntent)
                                    .setGroup(Integer.toString(mId))
                                    .setExtras(extras)
                                    .build());
                        }
                    } else {
                        // Not started by the user: the same final notification is posted, but with
                        // no content intent.
                        NotificationManager nm = Mirror.getInstance().getNotificationManager();
                        nm.cancel(mId);

                        // move notification to group
                        Bundle extras = new Bundle();
                        extras.putParcelable("miui.appIcon", Icon.createWithResource(mContext, R.drawable.circulate_notification_icon));
                        nm.notify(mId, new Notification.Builder(mContext, "download_")
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_icon_notification)
                                .setProgress(0, 0, false)
                                .setContentTitle(mTitle)
                                .setGroup(Integer.toString(mId))
                                .setExtras(extras)
                                .build());
                    }
                    mDialogView = null;
                    break;
                }
                case MSG_INIT: {
                    // Posts a first progress notification in notification mode; in dialog mode
                    // nothing is posted here.
                    if (!mShow) {
                        initNotificationBuilder();
                        String progress = Formatter.formatShortFileSize(mContext, mProgress);
                        String total = Formatter.formatShortFileSize(mContext, mTotal);
                        String text = mContext.getString(R.string.download_receiving, progress, total);
                        mNotificationBuilder.setContentTitle(text);
                        NotificationManager nm = Mirror.getInstance().getNotificationManager();
                        nm.notify(mId, mNotificationBuilder.build());
                    }
                }
            }
        }
    };

    /**
     * Only queues messages; title and total are set by the caller afterwards and read when those
     * messages run on the main thread.
     */
    public DownloadingUi(Context context, int id, int screenId, boolean show) {
        mContext = context;
        mScreenId = screenId;
        mDisplayContext = context;
        // A screenId of zero or below keeps the default context.
        if (screenId > 0) {
            Display display = DisplayManagerImpl.getInstance().getSystemDisplay(screenId);
            if (display != null) {
                mDisplayContext = context.createDisplayContext(display);
            }
        }
        mId = id;
        mShow = show;
        mDefaultTitle = mContext.getString(R.string.downloading);
        if (!mShow) {
            // MSG_INIT is queued before MSG_UPDATE, so the initial notification is posted before
            // the first tick.
            mHandler.sendEmptyMessage(MSG_INIT);
        }
        mHandler.sendEmptyMessage(MSG_UPDATE);
    }

    public void setTotal(long total) {
        mTotal = total;
    }

    public void setTitle(CharSequence title) {
        // A null or empty title falls back to the downloading string.
        mTitle = TextUtils.isEmpty(title) ? mDefaultTitle : title;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setOkButton(CharSequence okButton) {
        mOkButton = okButton;
    }

    public void setCancelButton(CharSequence cancelButton) {
        mCancelButton = cancelButton;
    }

    /**
     * Only stores the values; they appear on the next one-second tick.
     */
    public void update(long progress, DownloadThumbnail thumbnail, Runnable onCancel) {
        mNewThumbnail = thumbnail;
        mOnCancel = onCancel;
        mProgress = progress;
    }

    /**
     * For example dismiss(false, true) sends arg1 0 and arg2 1, which the handler logs as
     * canceled.
     */
    public void dismiss(boolean succeed, boolean manualCanceled) {
        mHandler.obtainMessage(MSG_DISMISS, succeed ? 1 : 0, manualCanceled ? 1 : 0).sendToTarget();
    }

    public void finish(boolean fromUser, boolean succeed) {
        mHandler.obtainMessage(MSG_FINISH, fromUser ? 1 : 0, succeed ? 1 : 0).sendToTarget();
    }

    /**
     * Runs on the main thread; a release of any other screen is ignored, and a match switches this
     * UI to notification mode on the default context.
     */
    public void handleScreenReleased(int screenId) {
        mHandler.post(() -> {
        if (screenId == mScreenId) {
            mScreenId = 0;
            mShow = false;
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            mDialogView = null;
            mDisplayContext = mContext;
            // Restarts the loop at once so the notification replaces the dialog without waiting a
            // second.
            mHandler.removeMessages(MSG_UPDATE);
            mHandler.sendEmptyMessage(MSG_UPDATE);
        }
        });
    }

    private void doUpdate() {
        AlertDialog alertDialog;
        // an unknown total counts as complete
        int percent = 0 == mTotal ? 100 : (int) (100L * mProgress / mTotal);
        String progress = Formatter.formatShortFileSize(mContext, mProgress);
        String total = Formatter.formatShortFileSize(mContext, mTotal);
        String text = mContext.getString(R.string.download_receiving, progress, total);
        if (mShow) {
            // Built lazily once, not cancelable, with a hide button that switches to the
            // notification and a cancel button.
            if (mAlertDialog == null) {
                mAlertDialog = new AlertDialog.Builder(mDisplayContext, R.style.AppTheme_Dialog_Miui)
                        .setCancelable(false)
                        .setPositiveButton(R.string.download_hide, (dialog, which) -> doHide())
                        .setNegativeButton(R.string.download_cancel, (dialog, which) -> cancel())
                        .create();
                mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            alertDialog = mAlertDialog;
            // When a new view is inflated, the stored thumbnail is moved back to mNewThumbnail and
            // mThumbnail is nulled so the check below redraws it into the new view.
            if (mDialogView == null) {
                mDialogView = View.inflate(new ContextThemeWrapper(alertDialog.getContext(),
                        R.style.Theme_DayNight), R.layout.downloading_dialog_view, null);
                alertDialog.setView(mDialogView);
                if (mNewThumbnail == null) mNewThumbnail = mThumbnail;
                mThumbnail = null;
            }
            // Thumbnail views are touched only when a thumbnail different from the drawn one
            // arrives.
            if(mNewThumbnail != null && !mNewThumbnail.equals(mThumbnail)) {
                mThumbnail = mNewThumbnail;
                mNewThumbnail = null;
                View thumbnailArea = mDialogView.findViewById(R.id.thumbnail_area);
                boolean show = false;
                if (mThumbnail != null) {
                    // A bitmap shows the image, a url alone shows the loading view, and with
                    // neither the whole area stays hidden.
                    if (mThumbnail.getBitmap() != null) {
                        ImageView imageView = thumbnailArea.findViewById(R.id.thumbnail);
                        imageView.setImageBitmap(mThumbnail.getBitmap());
                        imageView.setVisibility(View.VISIBLE);
                        View thumbnailLoading = thumbnailArea.findViewById(R.id.thumbnail_loading);
                        thumbnailLoading.setVisibility(View.GONE);
                        show = true;
                    } else if (mThumbnail.getUrl() != null) {
                        ImageView imageView = thumbnailArea.findViewById(R.id.thumbnail);
                        imageView.setVisibility(View.GONE);
                        View thumbnailLoading = thumbnailArea.findViewById(R.id.thumbnail_loading);
                        thumbnailLoading.setVisibility(View.VISIBLE);
                        show = true;
                    }
                    TextView textView = thumbnailArea.findViewById(R.id.thumbnail_mask);
                    if (!TextUtils.isEmpty(mThumbnail.getMask())) {
                        textView.setText(mThumbnail.getMask());
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                thumbnailArea.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            TextView textView = mDialogView.findViewById(R.id.downloading_name);
            textView.setText(mTitle);
            textView = mDialogView.findViewById(R.id.downloading_description);
            textView.setText(text);
            textView = mDialogView.findViewById(R.id.downloading_progress_text);
            // For example 25 becomes 0.25, which the locale's percent format renders as 25%.
            textView.setText(NumberFormat.getPercentInstance().format((float) percent / (float) 100));
            ProgressBar progressBar = mDialogView.findViewById(R.id.downloading_progress_bar);
            progressBar.setProgress(percent);

            // Shown only on the first tick or after the dialog was dismissed while mShow stays
            // true.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        } else {
            if (mNotificationBuilder == null) {
                initNotificationBuilder();
            }
            NotificationManager nm = Mirror.getInstance().getNotificationManager();
            // Every entry of the vibration pattern is zero, so the repost each second has no
            // vibration length.
            mNotificationBuilder.setContentTitle(text).setProgress(100, percent, false)
                    .setVibrate(new long[]{0, 0});
            nm.notify(mId, mNotificationBuilder.build());
        }
    }

    /**
     * The tap broadcasts a reshow request and the action broadcasts a cancel request, both limited
     * to this package and carrying mId so the helper's receiver can find this UI.
     */
    private void initNotificationBuilder() {
        Intent reshow = new Intent(DownloadingUiHelper.ACTION_RESHOW_DIALOG);
        reshow.setPackage(mContext.getPackageName());
        reshow.putExtra(DownloadingUiHelper.EXTRA_ID, mId);
        Bundle extras = new Bundle();
        extras.putParcelable("miui.appIcon", Icon.createWithResource(mContext, R.drawable.circulate_notification_icon));
        // Both PendingIntents use mId as request code but carry different actions, so they stay
        // distinct, and FLAG_UPDATE_CURRENT refreshes the extras.
        mNotificationBuilder = new Notification.Builder(mContext, "download_")
                .setContentIntent(PendingIntent.getBroadcast(mContext, mId, reshow,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_icon_notification)
                .setGroup(Integer.toString(mId))
                .setExtras(extras);

        Intent cancel = new Intent(DownloadingUiHelper.ACTION_CANCEL_DOWNLOAD);
        cancel.setPackage(mContext.getPackageName());
        cancel.putExtra(DownloadingUiHelper.EXTRA_ID, mId);
        Notification.Action action = new Notification.Action
                .Builder(null, mContext.getString(R.string.download_cancel),
                PendingIntent.getBroadcast(mContext, mId, cancel,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        mNotificationBuilder.addAction(action);
    }

    /**
     * Handled on the main thread, where the UI is torn down and mOnCancel runs.
     */
    public void cancel() {
        mHandler.sendEmptyMessage(MSG_CANCEL);
    }

    /**
     * Keeps the mAlertDialog reference and mShow, so a later tick in dialog mode shows the same
     * dialog again.
     */
    public void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public void reshow() {
        mHandler.sendEmptyMessage(MSG_RESHOW);
    }

    /**
     * The dialog and its view are kept, so a later reshow redraws into them.
     */
    private void doHide() {
        mShow = false;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mHandler.removeMessages(MSG_UPDATE);
        mHandler.sendEmptyMessage(MSG_UPDATE);
    }

    private void openFolder() {
        mContext.startActivity(getExplorerIntent(mContext));
    }

    /**
     * Static so the final notification can build the same explorer intent used by the open-folder
     * button.
     */
    public static Intent getExplorerIntent(Context context) {
        final Intent intent = new Intent("miui.intent.action.OPEN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("explorer_path", FileUtils.getMiShareDir().getPath());
        intent.putExtra("title", Mirror.getInstance().getString(R.string.mi_drop));
        return intent;
    }
}
