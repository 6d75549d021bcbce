/*
 * Keeps one DownloadingUi per notification id in a SparseArray and moves each entry through
 * prepare, update, and then finish or dismiss. prepareDialog creates or reuses the entry and
 * registers the broadcast receiver on first use, and updateDialog forwards progress to it.
 * finishDialog and dismissDialog schedule a delayed finished or cancelled send and then drop the
 * entry. DownloadReceiver routes reshow and cancel broadcasts, carrying an "id" extra, to the
 * matching entry. The map lock guards lookups and edits; notifyDialogs is the one place that calls
 * into entries while holding it.
 */
package app.mirror.notice;

import app.lyra3.LyraManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import app.common.SdkCompatUtils;
import app.mirror.util.NotificationUtils;

import com.xiaomi.mirror.MirrorLogger;

public class DownloadingUiHelper {
    private final Context appContext;
    private final SparseArray<DownloadingUi> dialogs = new SparseArray<>();
    /**
     * Set only when finishDialog builds a standalone dialog for an id of 0 or less. The next
     * updateDialog that finds its entry dismisses and clears it.
     */
    private DownloadingUi currentDialog;

    private final DownloadReceiver receiver;

    public DownloadingUiHelper(Context context) {
        appContext = context.getApplicationContext();
        receiver = new DownloadReceiver();
    }

    /**
     * Finishes with a title only; the message and both button texts are passed as null.
     */
    public void finishWithMessage(int id, CharSequence title, boolean useActivity, boolean background) {
        finishDialog(id, title, null, null, null, useActivity, background);
    }

    public void finishDialog(int id, CharSequence title, CharSequence message, CharSequence positiveText,
                      CharSequence negativeText, boolean useActivity, boolean background) {
        MirrorLogger.debug3("DownloadingUiHelper", "finish id:" + id);
        DownloadingUi dialog;
        synchronized (dialogs) {
            dialog = dialogs.get(id);
        }
        // A positive id with no entry was never prepared or was already finished or dismissed, so
        // nothing is shown.
        if (id > 0 && dialog == null) {
            return;
        }

        // An id of 0 or below, e.g. -1, gets a fresh id and a new dialog with screen 0 and
        // showDialog true. This lets a result be shown without an earlier prepare.
        if (id <= 0) {
            id = NotificationUtils.nextNotificationId();
            dialog = new DownloadingUi(appContext, id, 0, true);
            currentDialog = dialog;
            synchronized (dialogs) {
                dialogs.put(id, dialog);
            }
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButtonText(positiveText);
        dialog.setNegativeButtonText(negativeText);
        dialog.sendFinishedDelayed(useActivity, background);
        // The entry is dropped right after its delayed send is scheduled. Later updateDialog calls
        // for this id then take the "update null!" path.
        synchronized (dialogs) {
            dialogs.remove(id);
        }
    }

    /**
     * Unknown ids are ignored. Otherwise the cancelled send is scheduled and the entry is removed.
     */
    public void dismissDialog(int id, boolean useActivity, boolean background) {
        DownloadingUi dialog;
        synchronized (dialogs) {
            dialog = dialogs.get(id);
        }
        if (dialog == null) {
            return;
        }
        dialog.sendCanceledDelayed(useActivity, background);
        synchronized (dialogs) {
            dialogs.remove(id);
        }
    }

    /**
     * Takes a new id on every call, so each call creates a separate entry. Background download is
     * allowed and no submit action is attached.
     */
    public int prepareWithDefaultId(CharSequence title, long total, int screenId, boolean showDialog) {
        return prepareDialog(title, total, screenId, showDialog, NotificationUtils.nextNotificationId(), true, null);
    }

    /**
     * Returns the given id, or -2 when screenId is -2.
     */
    public int prepareDialog(CharSequence title, long total, int screenId, boolean showDialog, int id, boolean canDownloadBackground, Runnable submit) {
        MirrorLogger.debug3("DownloadingUiHelper", "prepare:title:" + title + ", total:" + total + ",screenId:" + screenId + ", showDialog:" + showDialog + ", id:" + id + ", canDownloadBackground: " + canDownloadBackground);
        // The receiver is registered lazily on the first prepare, so reshow and cancel broadcasts
        // are only handled from then on.
        if (!receiver.isRegistered()) {
            receiver.registerReceiver();
        }
        // With screenId -2 no entry is stored, though the receiver has already been registered
        // above.
        if (screenId == -2) {
            return -2;
        }

        DownloadingUi dialog;
        synchronized (dialogs) {
            // An existing entry is reused and keeps its original screen, showDialog, background
            // and submit settings. Only its title and total are updated below.
            if (dialogs.get(id) == null) {
                dialog = new DownloadingUi(appContext, id, screenId, showDialog, canDownloadBackground, submit);
                dialogs.put(id, dialog);
            } else {
                dialog = dialogs.get(id);
            }
        }
        dialog.setTitle(title);
        dialog.setTotal(total);
        return id;
    }

    public void updateDialog(int id, long current, LyraManager info, Runnable submit) {
        MirrorLogger.debug3("DownloadingUiHelper", "update id:" + id);
        DownloadingUi dialog;
        synchronized (dialogs) {
            dialog = dialogs.get(id);
        }
        if (dialog == null) {
            MirrorLogger.debug3("DownloadingUiHelper", "update null!");
            return;
        }
        dialog.setProgress(current, info, submit);

        // The first progress update closes any standalone dialog left by finishDialog.
        if (currentDialog != null) {
            currentDialog.dismissDialog();
            currentDialog = null;
        }
    }

    /**
     * Passes the reason to every entry while holding the lock. Entries stay in the map.
     */
    public void notifyDialogs(int reason) {
        synchronized (dialogs) {
            for (int i = 0; i < dialogs.size(); i++) {
                DownloadingUi dialog = dialogs.valueAt(i);
                dialog.onDisplayRemoved(reason);
            }
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {
        /**
         * Set before the system call, and only ever set to true.
         */
        private boolean registered;

        public boolean isRegistered() {
            return registered;
        }

        public void registerReceiver() {
            registered = true;
            IntentFilter filter = new IntentFilter("com.xiaomi.mirror.action.RESHOW_DIALOG");
            filter.addAction("com.xiaomi.mirror.action.CANCEL_DOWNLOAD");
            // 4: receiver is not exported
            SdkCompatUtils.registerReceiverCompat(appContext, this, filter, "com.xiaomi.mirror.permission.CONTROL_DOWNLOAD_DIALOG", null, 4);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra gives -1. An id with no entry is ignored.
            int id = intent.getIntExtra("id", -1);

            DownloadingUi dialog;
            synchronized (dialogs) {
                dialog = dialogs.get(id);
            }
            if (dialog != null) {
                if ("com.xiaomi.mirror.action.RESHOW_DIALOG".equals(action)) {
                    dialog.showDialog();
                } else if ("com.xiaomi.mirror.action.CANCEL_DOWNLOAD".equals(action)) {
                    dialog.cancelDownload();
                }
            }
        }
    }
}
