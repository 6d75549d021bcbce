/*
 * Shows the progress of one download either as an overlay dialog or as an ongoing notification,
 * and afterwards shows the result or clears it. Callers feed bytes, total and texts through the
 * setters. All drawing goes through a handler on the main looper, which refreshes the current
 * surface once a second until a cancel, status or show-dialog message stops or restarts that
 * cycle. The dialogMode flag picks the surface at each refresh, so flipping it and restarting the
 * cycle moves the UI between dialog and notification. A positive display id gives the dialogs a
 * context bound to that display; when that display is removed, the UI falls back to the base
 * context and the notification.
 */
package app.mirror.notice;

import app.lyra3.LyraManager;
import settings.LogTags;

import android.app.Notification;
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
import android.widget.TextView;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.FileSizeUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import java.text.NumberFormat;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AlertDialog;

import mirror.display.DisplayManagerImpl;

public class DownloadingUi {
    /**
     * Used as the notification id, as the group key string and as the PendingIntent request code,
     * so one instance owns one notification slot.
     */
    public final int notificationId;
    public final Context context;
    /**
     * Context the dialogs are built with; it equals context unless the constructor found the
     * display for a positive displayId, and onDisplayRemoved resets it to context.
     */
    public Context displayContext;
    public int displayId;
    /**
     * Progress dialog built lazily by updateProgress and later replaced by the result dialog in
     * MSG_UPDATE_STATUS; it is set to null after a cancel or when a result dialog button is
     * pressed.
     */
    public AlertDialog dialog;
    /**
     * Inflated progress layout; it is nulled whenever the dialog ends, so the next dialog-mode
     * refresh inflates a fresh one and attaches it with setView.
     */
    public View dialogView;
    /**
     * Bytes done and expected size; updateProgress turns them into a percent, and a total of zero
     * shows as 100 percent.
     */
    public long progress;
    public long total;
    public CharSequence defaultTitle;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    /**
     * Read on each refresh: true draws the dialog, false posts the notification.
     */
    public boolean dialogMode;
    public final boolean backgroundButtonEnabled;
    /**
     * Run from the progress dialog's dismiss listener, so it fires on every dismiss of that
     * dialog.
     */
    public final Runnable dismissAction;

    /**
     * Stored by setProgress and run only by MSG_CANCEL, after the dialog and notification are
     * gone.
     */
    public Runnable completeAction;
    /**
     * Reused across refreshes so each notify only changes title and progress; created on first
     * need or replaced by MSG_UPDATE_NOTIFICATION.
     */
    public Notification.Builder notificationBuilder;

    /**
     * Bound to the main looper, so all dialog and notification work runs on the UI thread in the
     * order the messages were queued.
     */
    public final Handler handler = new UiHandler(this, Looper.getMainLooper());

    public class UiHandler extends Handler {
        public final DownloadingUi owner;

        public UiHandler(DownloadingUi owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorLogger.log(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                // Self-rescheduling tick: each run redraws and posts the next run a second later,
                // so the cycle stops only when another branch removes MSG_REFRESH_PROGRESS.
                case MSG_REFRESH_PROGRESS:
                    updateProgress();
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 1000);
                    break;

                case MSG_CANCEL:
                    // Stopping the tick first keeps a queued refresh from rebuilding the dialog or
                    // reposting the notification that this branch tears down.
                    removeMessages(MSG_REFRESH_PROGRESS);
                    if (owner.dialog != null) {
                        owner.dialog.dismiss();
                        owner.dialog = null;
                    }
                    owner.dialogView = null;
                    Mirror.getApp().getNotificationManager().cancel(notificationId);
                    if (completeAction != null) {
                        completeAction.run();
                    }
                    break;

                case MSG_SHOW_DIALOG:
                    // Removing the old tick before redrawing at once avoids two cycles running
                    // side by side, and the dialog appears now rather than on the next scheduled
                    // refresh.
                    owner.dialogMode = true;
                    removeMessages(MSG_REFRESH_PROGRESS);
                    owner.updateProgress();
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 1000);
                    break;

                case MSG_CANCELED:
                    handler.removeMessages(MSG_REFRESH_PROGRESS);
                    if (owner.dialog != null) {
                        owner.dialog.dismiss();
                        owner.dialog = null;
                    }
                    owner.dialogView = null;
                    // arg1 is the dialog flag and arg2 the success flag from sendCanceledDelayed;
                    // only when arg1 is 0 is anything logged, "download canceled" for arg2 1 and
                    // "download failed" for arg2 0.
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            MirrorLogger.logCategorized(LogTags.LogCategory.PROVIDER, TAG, "download failed");
                        }
                        else {
                            MirrorLogger.logCategorized(LogTags.LogCategory.PROVIDER, TAG, "download canceled");
                        }
                    }
                    // The notification is cleared in every case; unlike MSG_CANCEL, this path does
                    // not run completeAction.
                    Mirror.getApp().getNotificationManager().cancel(notificationId);
                    break;

                case MSG_UPDATE_STATUS:
                    // Shows the result as a dialog while the progress dialog is visible, else as a notification
                    handler.removeMessages(MSG_REFRESH_PROGRESS);
                    // arg1 is the dialog flag from sendFinishedDelayed; when it is 0, the ongoing
                    // notification is swapped for a plain, dismissible one with the current title
                    // and no tap action.
                    if (msg.arg1 == 0) {
                        Mirror.getApp().getNotificationManager().cancel(notificationId);

                        Bundle extras = new Bundle();
                        extras.putParcelable("miui.appIcon",
                                Icon.createWithResource(context, R.drawable.downloading_ui_action_icon));
                        // Same channel and group as the ongoing notification; setProgress(0, 0,
                        // false) removes the bar, and setOngoing(false) lets the user swipe it
                        // away.
                        Mirror.getApp().getNotificationManager().notify(notificationId, new Notification.Builder(context, "download_")
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.downloading_ui_small_icon)
                                .setProgress(0, 0, false)
                                .setContentTitle(title)
                                .setGroup(Integer.toString(notificationId))
                                .setExtras(extras)
                                .build());

                        owner.dialogView = null;
                        break;
                    }
                    // The result dialog only replaces a progress dialog that is still visible; a
                    // hidden or backgrounded download falls through to the notification below.
                    if (owner.dialog != null && owner.dialog.isShowing()) {
                        owner.dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(displayContext, R.style.alert_dialog_theme);
                        // With a message, title and message are shown separately; without one, the
                        // title text becomes the dialog body.
                        if (!TextUtils.isEmpty(message)) {
                            builder.setMessage(owner.message);
                            builder.setTitle(title);
                        } else {
                            builder.setMessage(title);
                        }
                        if (! "".equals(positiveButtonText)) {
                            builder.setPositiveButton(R.string.share_file_receiver_text_3, (dialog, which) -> {
                                owner.openDownloadsFolder();
                                if (owner.dialog != null) {
                                    owner.dialog.dismiss();
                                    owner.dialog = null;
                                }
                            });
                        }
                        // Falls back to a default string when no text was set or it was cleared
                        // after an earlier result.
                        CharSequence negativeButtonText = TextUtils.isEmpty(owner.negativeButtonText) ?
                                Mirror.getApp().getString(R.string.downloading_ui_text_4) : owner.negativeButtonText;
                        builder.setNegativeButton(negativeButtonText, (dialog, which) -> {
                            if (owner.dialog != null) {
                                owner.dialog.dismiss();
                                owner.dialog = null;
                            }
                        });
                        owner.dialog = builder.create();
                        // Same overlay window type as the progress dialog, so the result appears
                        // the same way on the display of displayContext.
                        owner.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        owner.dialog.show();

                        // Texts are reset after use so a later result starts from defaults;
                        // setTitle(null) restores defaultTitle rather than null.
                        setTitle(null);
                        setMessage(null);
                        setPositiveButtonText(null);
                        setNegativeButtonText(null);
                    } else {
                        Mirror.getApp().getNotificationManager().cancel(notificationId);
                        // Tapping this result notification opens the downloads folder through the
                        // same intent as the dialog's positive button.
                        PendingIntent downloadPending = PendingIntent.getActivity(context, 0,
                                createOpenIntent(context), PendingIntent.FLAG_IMMUTABLE);

                        Bundle extras = new Bundle();
                        extras.putParcelable("miui.appIcon",
                                Icon.createWithResource(context, R.drawable.downloading_ui_action_icon));
                        Mirror.getApp().getNotificationManager().notify(notificationId, new Notification.Builder(context, "download_")
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.downloading_ui_small_icon)
                                .setProgress(0, 0, false)
                                .setContentTitle(title)
                                .setContentIntent(downloadPending)
                                .setGroup(Integer.toString(notificationId))
                                .setExtras(extras)
                                .build());
                    }
                    owner.dialogView = null;
                    break;

                case MSG_UPDATE_NOTIFICATION:
                    // Skipped in dialog mode; otherwise a fresh builder is created and posted with
                    // the size text (progress of total) as its title.
                    if (!owner.dialogMode) {
                        createNotification();
                        String subject = context.getString(R.string.downloading_ui_text, FileSizeUtils.formatSizeShort(context, owner.progress), FileSizeUtils.formatSizeShort(context, owner.total));
                        notificationBuilder.setContentTitle(subject);
                        Mirror.getApp().getNotificationManager().notify(notificationId, notificationBuilder.build());
                    }
                    break;
            }
        }
    }

    /**
     * Short form with no background button and no dismiss callback.
     */
    public DownloadingUi(Context context, int notificationId, int displayId, boolean dialogMode) {
        this(context, notificationId, displayId, dialogMode, false, null);
    }

    public DownloadingUi(Context context, int notificationId, int displayId, boolean dialogMode, boolean backgroundButtonEnabled, Runnable onDismissListener) {
        this.context = context;
        this.displayId = displayId;
        this.displayContext = context;
        // Only positive ids are looked up; if the display is not found, dialogs stay on the base
        // context's display.
        if (this.displayId > 0) {
            Display display = DisplayManagerImpl.getInstance().getSystemDisplay(this.displayId);
            if (display != null) {
                this.displayContext = context.createDisplayContext(display);
            }
        }

        this.notificationId = notificationId;
        this.dialogMode = dialogMode;
        this.backgroundButtonEnabled = backgroundButtonEnabled;
        this.dismissAction = onDismissListener;

        defaultTitle = context.getString(R.string.downloading_ui_text_2);
        // The first notification is queued before the first refresh; both messages go to the same
        // handler with no delay, so they run in that order.
        if (!this.dialogMode) {
            handler.sendEmptyMessage(MSG_UPDATE_NOTIFICATION);
        }
        handler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
    }

    public final void updateProgress() {
        // Integer percent from long math: progress 512 of total 2048 gives 100*512/2048 = 25; a
        // total of 0 skips the division and shows 100.
        int percent = total == 0 ? 100 : (int) (100 * progress / total);
        String text = context.getString(R.string.downloading_ui_text,
                FileSizeUtils.formatSizeShort(context, progress),
                FileSizeUtils.formatSizeShort(context, total));

        if (dialogMode) {
            // Built once and kept across ticks; setCancelable(false) means back and outside
            // touches don't close it, so only its buttons or the handler do.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(displayContext, R.style.alert_dialog_theme)
                        .setCancelable(false)
                        .setNegativeButton(R.string.downloading_ui_negative_button,
                                (dialogInterface, i) -> cancelDownload());
                if (backgroundButtonEnabled) {
                    builder.setPositiveButton(R.string.downloading_ui_positive_button,
                            (dialogInterface, i) -> hideToBackground());
                }

                // Fires for every dismiss of this dialog, including those from hideToBackground,
                // MSG_CANCEL and MSG_CANCELED.
                builder.setOnDismissListener(dialog -> {
                    Runnable listener = dismissAction;
                    if (listener != null) {
                        listener.run();
                    }
                });
                dialog = builder.create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            // Checked apart from dialog because several paths null dialogView while keeping
            // dialog, such as MSG_UPDATE_STATUS with arg1 0.
            if (dialogView == null) {
                dialogView = View.inflate(new ContextThemeWrapper(dialog.getContext(),
                                R.style.downloading_ui_theme),
                        R.layout.downloading_ui, null);
                dialog.setView(dialogView);
            }
            TextView titleView = dialogView.findViewById(R.id.title);
            titleView.setText(title);
            TextView messageView = dialogView.findViewById(R.id.message);
            messageView.setText(text);
            NumberFormat format = NumberFormat.getPercentInstance();
            TextView progressNumberView = dialogView.findViewById(R.id.progress_number);
            // The percent formatter expects a fraction, so 25 is passed as 0.25 and printed as a
            // locale-formatted 25 percent.
            progressNumberView.setText(format.format(percent / 100.0f));
            ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
            progressBar.setProgress(percent);

            // Cutout mode is applied only right after a show, since later ticks find the dialog
            // already showing.
            if (!dialog.isShowing()) {
                dialog.show();

                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                dialog.getWindow().setAttributes(attributes);
            }
        } else {
            // A builder from MSG_UPDATE_NOTIFICATION or an earlier tick is reused; only title,
            // progress and vibration change per tick.
            if (notificationBuilder == null) {
                createNotification();
            }
            notificationBuilder.setContentTitle(text)
                    .setProgress(100, percent, false).setVibrate(new long[] {0, 0});
            Mirror.getApp().getNotificationManager().notify(notificationId, notificationBuilder.build());
        }
    }

    public final void createNotification() {
        // Tapping the ongoing notification broadcasts this action, limited to the app's own
        // package, with the id extra so a receiver can tell which download it belongs to.
        Intent showDialogIntent = new Intent("com.xiaomi.mirror.action.RESHOW_DIALOG");
        showDialogIntent.setPackage(context.getPackageName());
        showDialogIntent.putExtra("id", notificationId);

        Bundle extras = new Bundle();
        extras.putParcelable("miui.appIcon",
                Icon.createWithResource(context, R.drawable.downloading_ui_action_icon));
        // Both PendingIntents share notificationId as request code but differ in action, so they
        // stay distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
        // action and code.
        notificationBuilder = new Notification.Builder(context, "download_")
                .setContentIntent(PendingIntent.getBroadcast(context, notificationId, showDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.downloading_ui_small_icon)
                .setGroup(Integer.toString(notificationId))
                .setExtras(extras);

        // The notification's cancel button broadcasts CANCEL_DOWNLOAD with the same id extra.
        Intent intent = new Intent("com.xiaomi.mirror.action.CANCEL_DOWNLOAD");
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", notificationId);
        Notification.Action action = new Notification.Action.Builder(null, context.getString(R.string.downloading_ui_negative_button),
                PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        notificationBuilder.addAction(action);
    }

    public final void openDownloadsFolder() {
        Intent intent = createOpenIntent(context);
        context.startActivity(intent);
    }

    /**
     * Only posts a message, so the switch to dialog mode happens on the main thread.
     */
    public void showDialog() {
        handler.sendEmptyMessage(MSG_SHOW_DIALOG);
    }

    /**
     * Leaves the field set, so a later dialog-mode refresh shows the same dialog again.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setNegativeButtonText(CharSequence text) {
        negativeButtonText = text;
    }

    public void setMessage(CharSequence text) {
        message = text;
    }

    public void setPositiveButtonText(CharSequence text) {
        positiveButtonText = text;
    }

    /**
     * Null or empty input becomes defaultTitle, so title is null only before the first call.
     */
    public void setTitle(CharSequence newTitle) {
        title = TextUtils.isEmpty(newTitle) ? defaultTitle : newTitle;
    }

    public void setTotal(long newTotal) {
        total = newTotal;
    }

    /**
     * Only stores values; nothing is redrawn until the next one-second tick.
     */
    public void setProgress(long now, LyraManager holder, Runnable completeAction) {
        this.completeAction = completeAction;
        progress = now;
    }

    public void cancelDownload() {
        handler.sendEmptyMessage(MSG_CANCEL);
    }

    /**
     * Dismissing the dialog also triggers dismissAction. The tick restarts at once, so the next
     * refresh, now in notification mode, posts the notification without waiting up to a second.
     */
    public final void hideToBackground() {
        dialogMode = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        handler.removeMessages(MSG_REFRESH_PROGRESS);
        handler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
    }

    /**
     * Acts only for the display this instance was bound to. A delayed MSG_CANCELED with both flags
     * 0 is queued first, then the tick restarts on the base context. After 600 ms, that message
     * stops the tick, dismisses any dialog, logs a failed download and cancels the notification.
     */
    public void onDisplayRemoved(int displayId) {
        if (this.displayId == displayId) {
            this.displayId = 0;
            dialogMode = false;
            sendCanceledDelayed(false, false);

            this.displayContext = this.context;

            handler.removeMessages(MSG_REFRESH_PROGRESS);
            handler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
        }
    }

    /**
     * Both flags travel in arg1 and arg2 as 1 or 0, and the message runs 600 ms later, after any
     * tick due in that window.
     */
    public void sendCanceledDelayed(boolean dialog, boolean success) {
        Message message = handler.obtainMessage(MSG_CANCELED, dialog ? 1 : 0, success ? 1 : 0);
        handler.sendMessageDelayed(message, 600);
    }

    /**
     * Same encoding for MSG_UPDATE_STATUS; passing true for dialog asks for the result dialog if
     * the progress dialog is still showing.
     */
    public void sendFinishedDelayed(boolean dialog, boolean success) {
        Message message = handler.obtainMessage(MSG_UPDATE_STATUS, dialog ? 1 : 0, success ? 1 : 0);
        handler.sendMessageDelayed(message, 600);
    }

    /**
     * Static so callers can build it without an instance; FLAG_ACTIVITY_NEW_TASK is required when
     * the activity is started from a non-activity Context.
     */
    public static Intent createOpenIntent(Context app) {
        Intent intent = new Intent("miui.intent.action.OPEN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("explorer_path", CacheDirUtils.createMiShareDir().getPath());
        intent.putExtra("title", Mirror.getApp().getString(R.string.downloading_ui_text_3));
        return intent;
    }

    private static final String TAG = "DownloadingUi";

    /**
     * Message codes for UiHandler; the refresh code is removed and reposted to stop or restart the
     * one-second cycle.
     */
    private static final int MSG_REFRESH_PROGRESS = 0;
    private static final int MSG_CANCEL = 1;
    private static final int MSG_SHOW_DIALOG = 2;
    private static final int MSG_CANCELED = 3;
    private static final int MSG_UPDATE_STATUS = 4;
    private static final int MSG_UPDATE_NOTIFICATION = 5;
}
