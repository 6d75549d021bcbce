/*
 * Connects Android drag-and-drop on a sink view with drag messages sent through that view, in both
 * directions. When this view is a drop target, onDrag opens a session on ACTION_DRAG_STARTED and
 * takes the drag's permissions. It translates the clip and forwards enter, move, exit, drop and
 * end, scaling view coordinates to the configured screen size. When the peer drives a drag,
 * onDragMessage records a START, begins a local drag when the first SHADOW arrives, and cancels it
 * on a peer CANCEL or FINISH. Both paths share mSessionId, mClipData and the three flags, and a
 * session id of 0 means idle.
 */
package com.xiaomi.mirror.sink;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.os.Binder;
import android.util.LongSparseArray;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import com.xiaomi.mirror.DragMessageHandler;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.MessageFactory;
import app.remote.ResourceManagerImpl;
import app.mirror.util.ImageUtils;
import com.xiaomi.mirror.utils.RandomUtils;
import com.xiaomi.mirror.utils.SystemUtils;

public class SinkDragHandler implements View.OnDragListener, DragMessageHandler {
    private static final String TAG = "SinkDragHandler";

    public SinkView mSinkView;

    /**
     * Clip of the current session: the translated local clip on ACTION_DRAG_STARTED, or the peer's
     * clip from a START message.
     */
    public ClipDataMessage mClipData;
    /**
     * Either a random id made for an incoming drag or the id carried by a peer START; it is reset
     * to 0 when a session ends.
     */
    public long mSessionId;
    /**
     * For peer sessions this stays false until the first SHADOW starts the local drag, so later
     * shadows only update the image.
     */
    public boolean mDragStarted;
    /**
     * The peer's latest answer for the current session, set by ACTION_ACCEPTABLE and returned from
     * enter, location, exit and ended.
     */
    public boolean mAcceptable;
    public boolean mDropped;

    /**
     * Permissions taken per session id and held until a CLEAN message for that id or release().
     */
    public final LongSparseArray<DragAndDropPermissions> mPermissions = new LongSparseArray<>();

    public SinkDragHandler(SinkView sinkView) {
        mSinkView = sinkView;
    }

    public static DragMessage obtainDragMessage(int action, int screenId, int x, int y, ClipDataMessage clipData) {
        DragMessage message = MessageFactory.obtain(DragMessage.class);
        message.action = action;
        message.screenId = screenId;
        message.x = x;
        message.y = y;
        message.clipData = clipData;
        return message;
    }

    @SuppressLint("SoonBlockedPrivateApi")
    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        Logs.d(TAG, "action" + action);
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // startDragAndDrop in onDragMessage passes this as local state, so a drag this
                // handler began would otherwise be sent back to the peer.
                if (event.getLocalState() == this) {
                    // do not translate data to itself
                    return true;
                }
                // A non-zero id means a session is already open, so this drag is refused.
                if (mSessionId != 0L) {
                    // already in a session, DO NOT start another.
                    return false;
                }
                ClipData clipData = event.getClipData();
                if (clipData == null) {
                    // clipData must not be null.
                    return false;
                }
                mSessionId = RandomUtils.randomLong();
                // Taking the permissions keeps the clip's URIs readable by this process; they are
                // stored so the matching CLEAN can release them.
                DragAndDropPermissions permissions = SystemUtils.obtainDragAndDropPermissions(event);
                if (permissions != null) {
                    SystemUtils.takePermission(permissions);
                    mPermissions.put(mSessionId, permissions);
                }
                // The clip is translated only here and carried once in the START message; the
                // later messages send null clip data.
                mClipData = ResourceManagerImpl.getInstance().translateClipData(Binder.getCallingUid(), clipData);
                mAcceptable = false;
                mDragStarted = true;
                mDropped = false;
                DragMessage message = obtainDragMessage(DragMessage.ACTION_START, 0, 0, 0, mClipData);
                mSinkView.sendMessageDelayed(message, mSessionId);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                // x and y are scaled from view pixels to the configured screen size, e.g. x 540 in
                // a 1080-wide view with config width 2160 gives 540*2160/1080 = 1080, truncated to
                // int.
                DragMessage enterMessage = obtainDragMessage(DragMessage.ACTION_ENTER, mSinkView.getConfig().screenId,
                        (int) ((event.getX() * mSinkView.getConfig().width) / v.getWidth()),
                        (int) ((event.getY() * mSinkView.getConfig().height) / v.getHeight()),
                        null);
                mSinkView.sendMessageDelayed(enterMessage, mSessionId);
                // The return value is the peer's last ACTION_ACCEPTABLE answer, which is false
                // until one arrives.
                return mAcceptable;
            case DragEvent.ACTION_DRAG_LOCATION:
                DragMessage moveMessage = obtainDragMessage(DragMessage.ACTION_MOVE, mSinkView.getConfig().screenId,
                        (int) ((event.getX() * mSinkView.getConfig().width) / v.getWidth()),
                        (int) ((event.getY() * mSinkView.getConfig().height) / v.getHeight()),
                        null);
                mSinkView.sendMessageDelayed(moveMessage, mSessionId);
                return mAcceptable;
            case DragEvent.ACTION_DRAG_EXITED:
                DragMessage exitMessage = obtainDragMessage(DragMessage.ACTION_EXIT, mSinkView.getConfig().screenId,
                        0, 0, null);
                mSinkView.sendMessageDelayed(exitMessage, mSessionId);
                return mAcceptable;
            case DragEvent.ACTION_DROP:
                DragMessage dropMessage = obtainDragMessage(DragMessage.ACTION_DROP, mSinkView.getConfig().screenId,
                        (int) ((event.getX() * mSinkView.getConfig().width) / v.getWidth()),
                        (int) ((event.getY() * mSinkView.getConfig().height) / v.getHeight()),
                        null);
                mSinkView.sendMessageDelayed(dropMessage, mSessionId);

                // This flag selects FINISH over CANCEL when ACTION_DRAG_ENDED arrives.
                mDropped = true;
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // mClipData is null when this listener holds no session, so no end message is
                // sent.
                if (mClipData == null) {
                    // no start message
                    return false;
                }
                mClipData = null;
                // A drag dropped on this view ends as FINISH; any other ending, e.g. a release
                // outside it, ends as CANCEL.
                int messageAction = mDropped ? DragMessage.ACTION_FINISH : DragMessage.ACTION_CANCEL;
                DragMessage endMessage = obtainDragMessage(messageAction, mSinkView.getConfig().screenId,
                        0, 0, null);
                mSinkView.sendMessageDelayed(endMessage, mSessionId);

                // Resetting the id to 0 lets the next ACTION_DRAG_STARTED open a new session.
                mSessionId = 0L;
                return mAcceptable;
            default:
                break;
        }
        return false;
    }

    /**
     * Messages from the peer. Each case except CLEAN is ignored unless its sessionId matches the
     * current one; CLEAN acts on any stored session.
     */
    @Override
    public void onDragMessage(DragMessage message, long sessionId) {
        switch (message.action) {
            case DragMessage.ACTION_CANCEL:
            case DragMessage.ACTION_FINISH:
                if (mSessionId != sessionId) {
                    break;
                }
                // No local drag was started yet, because no shadow came, so ending just clears the
                // session.
                if (!mDragStarted) {
                    mSessionId = 0L;
                    mClipData = null;
                    break;
                }
                // The local drag already ended with a drop here, so there is nothing to cancel.
                if (mDropped) {
                    break;
                }
                mSinkView.cancelDragAndDrop();
                break;
            case DragMessage.ACTION_SHADOW:
                if (mSessionId != sessionId) {
                    break;
                }
                Bitmap bitmap = ImageUtils.decodeBytes(message.shadow);
                SimpleDragShadowBuilder builder = new SimpleDragShadowBuilder(bitmap);
                if (mDragStarted) {
                    mSinkView.updateDragShadow(builder);
                    break;
                }
                // The first shadow starts the local drag from the clip stored by START. The global
                // flag lets other windows receive it, GLOBAL_URI_READ grants read access to its
                // URIs, and OPAQUE is set as well.
                ClipData clipData = ResourceManagerImpl.getInstance().buildClipData(mClipData, false);
                mDragStarted = mSinkView.startDragAndDrop(clipData, builder, this,
                        View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ | View.DRAG_FLAG_OPAQUE);
                // If the drag cannot start, the peer is told CANCEL and the session is cleared so
                // a new drag can begin.
                if (!mDragStarted) {
                    DragMessage cancelMessage = obtainDragMessage(DragMessage.ACTION_CANCEL, 0, 0, 0, null);
                    mSinkView.sendMessageDelayed(cancelMessage, mSessionId);

                    mSessionId = 0L;
                }
                break;
            case DragMessage.ACTION_ACCEPTABLE:
                if (sessionId == mSessionId) {
                    mAcceptable = message.acceptable;
                }
                break;
            case DragMessage.ACTION_CLEAN:
                DragAndDropPermissions permissions = mPermissions.get(sessionId);
                if (permissions != null) {
                    permissions.release();
                    mPermissions.remove(sessionId);
                }
                break;
            case DragMessage.ACTION_START:
                // A repeated START for the running session is ignored, while a START with another
                // id replaces the current session.
                if (mSessionId != 0L && mSessionId == sessionId) {
                    // this session is already in progress
                    break;
                }
                mSessionId = sessionId;
                mClipData = message.clipData;
                ResourceManagerImpl.getInstance().updateTransfer(sessionId, message.clipData);

                mDragStarted = false;
                mDropped = false;
                break;
            default:
                break;
        }
    }

    /**
     * Releases every stored permission, walking from the last index down, then drops the view;
     * most drag paths use mSinkView, so the handler must not get further events after this.
     */
    public void release() {
        for (int i = mPermissions.size() - 1; i >= 0; i--) {
            DragAndDropPermissions permission = mPermissions.valueAt(i);
            permission.release();
        }
        mPermissions.clear();
        mSinkView = null;
    }
}
