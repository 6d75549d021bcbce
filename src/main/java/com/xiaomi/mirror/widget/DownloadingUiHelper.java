/*
 * Keeps one DownloadingUi per notification id and routes caller calls and notification broadcasts
 * to it. prepare creates an entry and registers the broadcast receiver on first use, and update
 * forwards progress. dismiss and finish hand the end state to the UI and drop the entry, so later
 * calls or broadcasts with that id are ignored. The map is guarded by synchronizing on itself,
 * while each UI does its screen work on the main thread.
 */
package com.xiaomi.mirror.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.utils.NotificationUtils;

public class DownloadingUiHelper {
    public static final String TAG = "DownloadingUiHelper";
    public static final String ACTION_RESHOW_DIALOG = "com.xiaomi.mirror.action.RESHOW_DIALOG";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.xiaomi.mirror.action.CANCEL_DOWNLOAD";
    public static final String EXTRA_ID = "id";
    /**
     * Returned by prepare in place of an id; because it is not positive, finish with it creates a
     * new result UI.
     */
    public static final int DEFAULT_ERROR_SCREEN_ID = -2;

    public final Context mContext;
    /**
     * Keys are the ids handed out by prepare or finish.
     */
    public final SparseArray<DownloadingUi> mDownloadingUiMap = new SparseArray<>();
    public final DialogReceiver mReceiver;
    /**
     * Set to a UI that finish creates when no prepared id exists; the next update of any download
     * closes its result dialog.
     */
    public DownloadingUi mLastUi;

    public DownloadingUiHelper(Context context) {
        // The application context is kept so the receiver and the UIs do not hold the caller's
        // context.
        mContext = context.getApplicationContext();
        mReceiver = new DialogReceiver();
    }

    public int prepare(CharSequence displayName, long totalBytes, int screenId, boolean showDialog) {
        Logs.d(TAG, "-------prepare:title:" + displayName + ", total:" + totalBytes +
                ",screenId:" + screenId + ", showDialog:" + showDialog);
        // Registered lazily on the first prepare, before the error check, so it is registered even
        // when that call returns the error id.
        if (!mReceiver.isRegistered()) {
            mReceiver.register();
        }
        if (screenId == DEFAULT_ERROR_SCREEN_ID) {
            return DEFAULT_ERROR_SCREEN_ID;
        }
        int id = NotificationUtils.newId();
        DownloadingUi ui = new DownloadingUi(mContext, id, screenId, showDialog);
        synchronized (mDownloadingUiMap) {
            mDownloadingUiMap.put(id, ui);
        }
        // Title and total are set after construction; the UI reads them when its queued messages
        // run.
        ui.setTitle(displayName);
        ui.setTotal(totalBytes);
        return id;
    }

    public void update(int id, long progressed, DownloadThumbnail thumbnail, Runnable cancelListener) {
        DownloadingUi ui;
        synchronized (mDownloadingUiMap) {
            ui = mDownloadingUiMap.get(id);
        }
        if (ui == null) {
            return;
        }
        ui.update(progressed, thumbnail, cancelListener);
        if (null != mLastUi) {
            mLastUi.dismissDialog();
            mLastUi = null;
        }
    }

    public void dismiss(int id, boolean show, boolean manualCanceled) {
        DownloadingUi ui;
        synchronized (mDownloadingUiMap) {
            ui = mDownloadingUiMap.get(id);
        }
        if (ui == null) {
            return;
        }
        ui.dismiss(show, manualCanceled);
        synchronized (mDownloadingUiMap) {
            // The entry is removed right after posting, and the UI still handles the queued
            // dismiss.
            mDownloadingUiMap.remove(id);
        }
    }

    public void finish(int id, CharSequence title, boolean fromUser, boolean succeed) {
        finish(id, title, null, null, null, fromUser, succeed);
    }

    public void finish(int id, CharSequence title, CharSequence message, CharSequence mOkButton, CharSequence mCancelButton, boolean fromUser, boolean succeed) {
        DownloadingUi ui;
        synchronized (mDownloadingUiMap) {
            ui = mDownloadingUiMap.get(id);
        }
        // Acts for a prepared id or for an id of zero or below; a positive id with no entry is
        // ignored.
        if (id <= 0 || ui != null) {
            if (id <= 0) {
                id = NotificationUtils.newId();
                // Screen 0 and dialog mode: the first tick shows a progress dialog, so the queued
                // finish sees it on screen and, when fromUser is set, builds the result dialog.
                ui = new DownloadingUi(mContext, id, 0, true);
                mLastUi = ui;
                synchronized (mDownloadingUiMap) {
                    mDownloadingUiMap.put(id, ui);
                }
            }
            ui.setTitle(title);
            ui.setMessage(message);
            ui.setOkButton(mOkButton);
            ui.setCancelButton(mCancelButton);
            ui.finish(fromUser, succeed);
            synchronized (mDownloadingUiMap) {
                mDownloadingUiMap.remove(id);
            }
        }
    }

    public void handleScreenReleased(int screenId) {
        synchronized (mDownloadingUiMap) {
            // Each UI only posts its work, so the lock is held just for the loop.
            for (int i = 0; i < mDownloadingUiMap.size(); i++) {
                mDownloadingUiMap.valueAt(i).handleScreenReleased(screenId);
            }
        }
    }

    public class DialogReceiver extends BroadcastReceiver {
        public boolean mRegistered;

        private DialogReceiver() {}

        public boolean isRegistered() {
            return mRegistered;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing id extra gives -1, which has no entry, so the broadcast is ignored.
            int id = intent.getIntExtra(EXTRA_ID, -1);
            DownloadingUi ui;
            synchronized (mDownloadingUiMap) {
                ui = mDownloadingUiMap.get(id);
            }
            if (ui == null) {
                return;
            }
            if (ACTION_RESHOW_DIALOG.equals(action)) {
                ui.reshow();
            } else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
                ui.cancel();
            }
        }

        public void register() {
            mRegistered = true;
            IntentFilter filter = new IntentFilter(ACTION_RESHOW_DIALOG);
            filter.addAction(ACTION_CANCEL_DOWNLOAD);
            // Only senders holding this permission can deliver the broadcasts.
            mContext.registerReceiver(this, filter,
                    "com.xiaomi.mirror.permission.CONTROL_DOWNLOAD_DIALOG", null);
        }

        /**
         * Clears the flag so a later prepare registers the receiver again.
         */
        public void unregister() {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }
}
