/*
 * Bridges drag and drop between a SinkView and the remote device in both directions. Remote drags
 * arrive through onDragMessage: START records the clip data, the first SHADOW starts a system drag
 * with this handler as local state, and CANCEL or FINISH end it. Drags reaching the view go
 * through onDrag: they get a random session id, their clip data is translated on a named task and
 * sent as START, then enter, move, drop and exit positions are forwarded, and the end sends FINISH
 * or CANCEL. Both paths share sessionId, dragging, dropped and clipDataMessage, and outgoing
 * messages are keyed by sessionId.
 */
package app.mirror.share;

import app.remote.ResourceManagerImpl;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.os.Binder;
import android.util.LongSparseArray;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import com.xiaomi.mirror.DragListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.sink.SinkView;

import app.mirror.util.ImageUtils;
import app.mirror.util.MediaTypeUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.SystemUtils;

public class SinkDragHandler
        implements View.OnDragListener, DragListener {

    public SinkView sinkView;

    /**
     * 0 means no session; taken from the sn of remote messages or drawn at random for drags
     * started on this device.
     */
    public long sessionId;
    /**
     * True while a drag for the current session is in progress on this device.
     */
    public boolean dragging;
    /**
     * Last acceptance the remote side reported for the current session; returned by the enter,
     * move, exit and ended branches.
     */
    public boolean acceptable;
    /**
     * Set on drop; decides between FINISH and CANCEL at drag end.
     */
    public boolean dropped;
    /**
     * Clip data of the current session, cleared once drag end has turned it into pendingClip.
     */
    public ClipDataMessage clipDataMessage;
    // 0: none, 1: entered the sink view, 2: started or exited without entering
    public int dropResult = 0;
    /**
     * Clip built at drag end, later used for type reporting and for the text count reset on
     * FINISH.
     */
    public ClipData pendingClip;
    /**
     * Drag permissions keyed by session id, held until CLEAN for that id or reset releases them.
     */
    public final LongSparseArray<DragAndDropPermissions> permissions = new LongSparseArray<>();

    public SinkDragHandler(SinkView sinkView) {
        this.sinkView = sinkView;
    }

    @Override
    public void onDragMessage(DragMessage message, long sn) {
        MirrorLogger.debug3("SinkDragHandler",
                "onDragMessage " + message);
        switch (message.action) {
            // 5: cancel, 6: finish
            case DragMessage.ACTION_CANCEL:
            case DragMessage.ACTION_FINISH:
                // Messages for any other session are ignored, so a late end of an old session
                // cannot stop a newer drag.
                if (sessionId != sn) {
                    MirrorLogger.debug3("SinkDragHandler",
                            "ACTION_FINISH or ACTION_CANCEL different session " + sessionId);
                    return;
                }
                // A running drag that has not been dropped is cancelled; after a drop the system
                // drag is left to end on its own.
                if (dragging && !dropped) {
                    sinkView.cancelDragAndDrop();
                }
                dragging = false;
                if (6 == message.action) {
                    MediaTypeUtils.resetTextCount(pendingClip);
                }
                break;
            // start of a remote drag session
            case DragMessage.ACTION_START:
                // A repeat START for a session that is already dragging is ignored, so its clip
                // data is not replaced mid-drag; any other START takes over as the current
                // session.
                if (sessionId == 0 || sessionId != sn || !dragging) {
                    sessionId = sn;
                    clipDataMessage = message.clipData;
                    ResourceManagerImpl.getInstance().updateTransfer(sn, message.clipData);
                    dragging = false;
                    dropped = false;
                }
                break;
            // release the permissions of a session
            case DragMessage.ACTION_CLEAN:
                dragging = false;
                DragAndDropPermissions perms = permissions.get(sn);
                if (perms != null) {
                    perms.release();
                    permissions.remove(sn);
                }
                break;
            // drag shadow
            case DragMessage.ACTION_SHADOW:
                // Shadows are used for the current session, or for any session while no drag runs.
                if (sessionId == sn || !dragging) {
                    Bitmap bitmap = ImageUtils.decodeBytes(message.shadow);
                    SimpleDragShadowBuilder shadowBuilder = new SimpleDragShadowBuilder(bitmap);
                    if (!dragging) {
                        ClipData clipData = ResourceManagerImpl.getInstance().buildClipData(clipDataMessage, false);
                        // Passing this as local state lets onDrag recognise the drag it started
                        // itself.
                        dragging = sinkView.startDragAndDrop(clipData, shadowBuilder, this,
                                View.DRAG_FLAG_OPAQUE | View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
                        // When the system refuses the drag, CANCEL is sent under the old session
                        // id before it is cleared, so the remote side can match it.
                        if (!dragging) {
                            DragMessage cancelMsg = buildDragMessage(DragMessage.ACTION_CANCEL, 0, 0, 0, null);
                            sinkView.sendMessageDelayed(cancelMsg, sessionId);
                            sessionId = 0;
                            MirrorLogger.debug3("SinkDragHandler", "ACTION_SHADOW reset session");
                        }
                    } else {
                        sinkView.updateDragShadow(shadowBuilder);
                        MirrorLogger.debug3("SinkDragHandler", "updateDragShadow");
                    }
                } else {
                    MirrorLogger.debug3("SinkDragHandler", "ACTION_SHADOW different session");
                }
                break;
            // drop acceptance reported by the remote side
            case DragMessage.ACTION_ACCEPTABLE:
                // Only the current session's acceptance counts; falling into default has no
                // further effect.
                if (sn == sessionId) {
                    acceptable = message.acceptable;
                }
            default:
                break;
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        MirrorLogger.debug3("SinkDragHandler", "action " + actionName(action));
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A drag this handler started from remote data needs no new session.
                if (event.getLocalState() == this) {
                    return true;
                }
                // While a remote drag is running, no second session is opened.
                if (sessionId != 0 && dragging) {
                    MirrorLogger.debug3("SinkDragHandler",
                            "ACTION_DRAG_STARTED mSessionId " + sessionId);
                    return false;
                }
                ClipData clipData = event.getClipData();
                if (clipData == null) {
                    MirrorLogger.debug3("SinkDragHandler",
                            "clipData is null");
                    return false;
                }
                sessionId = RandomUtils.nextRandomLong();
                // Stored under the new session id so CLEAN for that id, or reset, releases them.
                DragAndDropPermissions perms = SystemUtils.obtainDragPermissions(event);
                if (perms != null) {
                    SystemUtils.takeTransientPermissions(perms);
                    permissions.put(sessionId, perms);
                }
                acceptable = false;
                dragging = true;
                dropped = false;
                // The translation runs as a named task. sinkView is copied and checked because
                // reset() may clear it first, and the result is used only while the session it
                // was started for is still current.
                final long startedSession = sessionId;
                Mirror.runNamedTask("transClipData", () -> {
                    ClipDataMessage data = ResourceManagerImpl.getInstance().translateClipData(Binder.getCallingUid(), clipData);
                    // A result for a session that has since ended or been replaced is dropped,
                    // e.g. after ACTION_DRAG_ENDED found no clip data and set sessionId to 0.
                    if (sessionId != startedSession) {
                        return;
                    }
                    clipDataMessage = data;
                    DragMessage message = buildDragMessage(DragMessage.ACTION_START, 0, 0, 0, data);
                    SinkView view = sinkView;
                    if (view != null) {
                        view.sendMessageDelayed(message, startedSession);
                    }
                });
                // A drag with no local state counts as cancelled until it enters the view.
                if (event.getLocalState() == null) {
                    dropResult = 2;
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Positions are scaled from view pixels to the sink's configured size: x 100 in a
                // 540-wide view with a sink width of 1080 becomes 200.
                DragMessage enteredMsg = buildDragMessage(DragMessage.ACTION_ENTER,
                        sinkView.getConfig().screenId,
                        (int) (event.getX() * sinkView.getConfig().width / v.getWidth()),
                        (int) (event.getY() * sinkView.getConfig().height / v.getHeight()), null);
                sinkView.sendMessageDelayed(enteredMsg, sessionId);
                if (event.getLocalState() == null) {
                    dropResult = 1;
                }
                return acceptable;
            case DragEvent.ACTION_DRAG_LOCATION:
                DragMessage moveMsg = buildDragMessage(DragMessage.ACTION_MOVE,
                        sinkView.getConfig().screenId,
                        (int) (event.getX() * sinkView.getConfig().width / v.getWidth()),
                        (int) (event.getY() * sinkView.getConfig().height / v.getHeight()), null);
                sinkView.sendMessageDelayed(moveMsg, sessionId);
                return acceptable;
            case DragEvent.ACTION_DROP:
                DragMessage dropMsg = buildDragMessage(DragMessage.ACTION_DROP,
                        sinkView.getConfig().screenId,
                        (int) (event.getX() * sinkView.getConfig().width / v.getWidth()),
                        (int) (event.getY() * sinkView.getConfig().height / v.getHeight()), null);
                sinkView.sendMessageDelayed(dropMsg, sessionId);
                // Makes the end send FINISH, and keeps a later CANCEL or FINISH from cancelling
                // the system drag.
                dropped = true;
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                DragMessage exitedMsg = buildDragMessage(DragMessage.ACTION_EXIT,
                        sinkView.getConfig().screenId, 0, 0, null);
                sinkView.sendMessageDelayed(exitedMsg, sessionId);
                if (event.getLocalState() == null) {
                    dropResult = 2;
                }
                return acceptable;
            case DragEvent.ACTION_DRAG_ENDED:
                // No clip data means the translation task has not delivered yet or the data was
                // already consumed; the session is dropped and false returned.
                if (clipDataMessage == null) {
                    sessionId = 0;
                    MirrorLogger.debug3("SinkDragHandler", "ACTION_DRAG_ENDED mClipData is null");
                    return false;
                }
                // Built before clipDataMessage is cleared, since later FINISH handling and
                // reporting use pendingClip.
                pendingClip = ResourceManagerImpl.getInstance().buildClipData(clipDataMessage, false);
                clipDataMessage = null;
                // Tells the remote side whether the drag ended in a drop.
                DragMessage cancelMsg = buildDragMessage(dropped ? 6 : 5,
                        sinkView.getConfig().screenId, 0, 0, null);
                sinkView.sendMessageDelayed(cancelMsg, sessionId);
                dragging = false;
                // Drags with no local state report their clip types with one of two labels chosen
                // by dropResult, then dropResult returns to 0; a dropResult of 0 reports nothing.
                if (event.getLocalState() == null) {
                    if (pendingClip != null) {
                        if (dropResult == 1) {
                            MediaTypeUtils.reportClipDataTypes(pendingClip, "\u6210\u529f");
                        } else if (dropResult == 2) {
                            MediaTypeUtils.reportClipDataTypes(pendingClip, "\u53d6\u6d88");
                        }
                        dropResult = 0;
                    }
                }
                return acceptable;
        }
        return false;
    }

    /**
     * Action codes without a name are logged as their number.
     */
    public final String actionName(int action) {
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                return "ACTION_DRAG_STARTED";
            case DragEvent.ACTION_DRAG_LOCATION:
                return "ACTION_DRAG_LOCATION";
            case DragEvent.ACTION_DROP:
                return "ACTION_DROP";
            case DragEvent.ACTION_DRAG_ENDED:
                return "ACTION_DRAG_ENDED";
            case DragEvent.ACTION_DRAG_ENTERED:
                return "ACTION_DRAG_ENTERED";
            case DragEvent.ACTION_DRAG_EXITED:
                return "ACTION_DRAG_EXITED";
        }
        return String.valueOf(action);
    }

    /**
     * Fills action, screen id, position and clip data on a message from MessageFactory; callers
     * pass 0, 0 where no position applies.
     */
    public static DragMessage buildDragMessage(int action, int screenId, int x, int y, ClipDataMessage data) {
        DragMessage message = MessageFactory.obtain(DragMessage.class);
        message.action = action;
        message.screenId = screenId;
        message.x = x;
        message.y = y;
        message.clipData = data;
        return message;
    }

    /**
     * Releases every stored permission, last to first, and clears the session; a pending
     * translation task then finds its session gone and discards the result, and a null sinkView
     * keeps it from sending.
     */
    public void reset() {
        for (int i = permissions.size() - 1; i >= 0; i--) {
            permissions.valueAt(i).release();
        }
        permissions.clear();
        sinkView = null;
        sessionId = 0;
        dragging = false;
    }
}
