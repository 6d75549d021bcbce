/*
 * Asks a connected terminal to take a photo or pick files, and blocks the calling thread until the
 * result arrives, a cancel comes in, or sixty seconds pass. A request method creates a
 * LoadFileState under mLoadFileStateLock and waits on that lock. While it waits, scheduleNoteMsg
 * or wakeUpLocked, called from another thread, takes the same lock to store the result or to
 * notify the waiter. Only one request can be pending at a time. The state is cleared once the wait
 * ends.
 */
package com.xiaomi.mirror.relay;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import androidx.annotation.GuardedBy;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.NoteMessage;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.utils.RandomUtils;
import com.xiaomi.mirror.utils.SystemUtils;

import java.util.ArrayList;

/**
 * 向远端请求拍照或选择文件，并等待返回结果
 */
public class LoadFileLocalHelper {
    public static final String TAG = "LoadFileLocalHelper";

    /**
     * Non-null only while a request is waiting, and read or written only while holding
     * mLoadFileStateLock.
     */
    @GuardedBy("mLoadFileStateLock")
    public LoadFileState mLoadFileState;
    public final Object mLoadFileStateLock = new Object();

    /**
     * One pending request, holding the session id and terminal it was sent on and the package that
     * will be granted read access to the returned URIs.
     */
    public class LoadFileState {
        public ClipData mData;
        public final String mPackage;
        public final int mScreenId;
        public final int mType;
        public final long mSessionId;
        public final Terminal mTerminal;

        public LoadFileState(String pkg, int screenId, int type, long sessionId, Terminal terminal) {
            mPackage = pkg;
            mScreenId = screenId;
            mType = type;
            mSessionId = sessionId;
            mTerminal = terminal;
        }

        /**
         * The caller must hold mLoadFileStateLock, because wait throws otherwise. Waiting releases
         * the lock so a result or cancel can get in. There is a single wait with no re-check, so a
         * timeout, cancel, interrupt or spurious wakeup all return mData as it stands, which is
         * null unless a result was stored.
         */
        public ClipData getLocked() {
            NoteMessage noteMessage = NoteMessage.generateRequestNoteMessage(mScreenId, mType);
            MessageManagerImpl.get().send(noteMessage, mSessionId, mTerminal);
            try {
                mLoadFileStateLock.wait(60 * 1000);
            } catch (InterruptedException e) {
                //ignore
            }
            return mData;
        }

        /**
         * The caller must hold the lock. The finally block notifies the waiter on every path,
         * including null data or a failed translation, so getLocked returns right away instead of
         * waiting out its timeout.
         */
        public void setResultLocked(NoteMessage message) {
            try {
                if (message.data == null) {
                    return;
                }
                ResourceManagerImpl.get().setNoteData(message.data);
                ClipData clipData = ResourceManagerImpl.get().translateClipDataMessage(message.data, false);
                if (clipData != null) {
                    ArrayList<Uri> uriList = new ArrayList<>(clipData.getItemCount());
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item.getUri() != null) {
                            uriList.add(item.getUri());
                        }
                    }
                    // mData is set only when at least one item has a URI. Items that carry only
                    // text leave the result null.
                    if (!uriList.isEmpty()) {
                        Mirror.getInstance().getMirrorManager().grantUriPermissionsToPackage(
                                uriList, Process.myUid(), mPackage, SystemUtils.myUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mData = clipData;
                    }
                } else {
                    Logs.w(TAG, "clipData is null");
                }
            } finally {
                mLoadFileStateLock.notify();
            }
        }

        /**
         * A null terminal wakes the waiter unconditionally. Otherwise only a terminal equal to the
         * one the request went to can wake it.
         */
        public void wakeUpLocked(Terminal terminal) {
            if (terminal == null || terminal.equals(mTerminal)) {
                mLoadFileStateLock.notify();
            }
        }
    }


    private LoadFileLocalHelper() {
    }

    /**
     * Does nothing when no request is pending, so a late result arriving after a timeout is
     * dropped.
     */
    private void setLoadFileResult(NoteMessage noteMessage) {
        synchronized (mLoadFileStateLock) {
            if (mLoadFileState != null) {
                mLoadFileState.setResultLocked(noteMessage);
            }
        }
    }
    
    public static final class Holder {
        public static final LoadFileLocalHelper INSTANCE = new LoadFileLocalHelper();
    }

    /**
     * 获取单例
     */
    public static LoadFileLocalHelper getInstance() {
        return LoadFileLocalHelper.Holder.INSTANCE;
    }

    /**
     * Wakes the waiter without storing anything, so the pending request returns null.
     */
    private void cancelLoadFile(NoteMessage noteMessage) {
        synchronized (mLoadFileStateLock) {
            if (mLoadFileState != null) {
                mLoadFileState.wakeUpLocked(null);
            }
        }
    }

    /**
     * Action 1 delivers a result and action 2 cancels. Any other action is ignored.
     */
    public void scheduleNoteMsg(NoteMessage noteMessage) {
        switch (noteMessage.action) {
            case 1:
                setLoadFileResult(noteMessage);
                break;

            case 2:
                cancelLoadFile(noteMessage);
                break;
        }
    }

    /**
     * 拍照
     */
    public ClipData takePhotoFromSynergy(String pkg, int displayId) {
        synchronized (mLoadFileStateLock) {
            // A second request made while one is waiting gets null right away. This can happen
            // because the waiter's wait has released the lock.
            if (mLoadFileState != null) {
                return null;
            }
            int screenId = DisplayManagerImpl.get().getScreenId(displayId);
            // Type 1 is a photo request sent to the Android terminal, under a fresh random session
            // id.
            mLoadFileState = new LoadFileState(pkg, screenId,
                    1,
                    RandomUtils.randomLong(), ConnectionManagerImpl.get().safeGetAndroidTerminal());
            ClipData data = mLoadFileState.getLocked();
            // Cleared after the wait, still under the lock, so the next request can go ahead.
            mLoadFileState = null;
            return data;
        }
    }

    /**
     * 文件选择
     */
    public ClipData chooseFileFormSynergy(String pkg, int displayId) {
        synchronized (mLoadFileStateLock) {
            if (mLoadFileState != null) {
                return null;
            }
            int screenId = DisplayManagerImpl.get().getScreenId(displayId);
            // Type 0 is a file-choice request sent to the PC terminal.
            mLoadFileState = new LoadFileState(pkg, screenId,
                    0,
                    RandomUtils.randomLong(), ConnectionManagerImpl.get().safeGetPCTerminal());
            ClipData data = mLoadFileState.getLocked();
            mLoadFileState = null;
            return data;
        }
    }

    public void wakeUpLocked(Terminal terminal) {
        synchronized (mLoadFileStateLock) {
            if (mLoadFileState != null) {
                mLoadFileState.wakeUpLocked(terminal);
            }
        }
    }

    /**
     * 拍照取消
     */
    public void takePhotoCancel(String pkg, int displayId) {
        // The session id is read under the lock, but the cancel message is sent outside it. Then
        // cancelLoadFile wakes the local waiter, which returns null.
        long sessionId;
        synchronized (mLoadFileStateLock) {
            if (mLoadFileState == null) {
                return;
            }
            sessionId = mLoadFileState.mSessionId;
        }
        int screenId = DisplayManagerImpl.get().getScreenId(displayId);
        NoteMessage noteMessage = NoteMessage.generateCancelNoteMessage(screenId, 1);
        MessageManagerImpl.get().send(noteMessage, sessionId,
                ConnectionManagerImpl.get().safeGetAndroidTerminal());
        cancelLoadFile(noteMessage);
    }
}
