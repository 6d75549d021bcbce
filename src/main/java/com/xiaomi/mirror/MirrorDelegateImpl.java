/*
 * Bridges drag-and-drop between local apps and remote terminals, and falls back to sharing through
 * a send intent when the target app only accepts shares. A drag that starts locally enters through
 * onDragStart, which stores a nonzero sourceUid and sends the start and shadow messages to the
 * terminal; onAcceptableChanged and onDragResult then report back and close it. A drag from a
 * terminal arrives as DragMessage actions in onDragMessage, which builds ClipData, starts a system
 * drag through MirrorManager with sourceUid left at 0, and injects drag events through
 * dispatchDragEvent. The two paths share the session fields (dragSessionId, dropped, dropResult,
 * screenId, pendingScreenId, dragToken), and handleDragFinished and onDragResult reset them.
 * dispatchDragEvent can hold a drop in pendingEvent until a file transfer completes, after which
 * replayPendingEvent injects it.
 */
package com.xiaomi.mirror;

import app.remote.ResourceManagerImpl;

import app.support.AppSupportUtils;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.DragEvent;
import android.view.PointerIcon;
import android.view.View;

import app.permission.PermissionUtils;
import app.common.SdkCompatUtils;
import app.remote.UidNameCache;
import app.share.NettyDownloadHelper;
import app.share.ShareFileReceiver;
import settings.LogTags;
import app.dragdrop.DragDropCapabilitiesManager;
import app.mirror.util.DragDropUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.MediaTypeUtils;
import app.mirror.util.MimeTypeUtil;
import app.mirror.util.RandomUtils;
import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import control.input.InputController;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;
import mirror.display.TaskStackManager;
import mirror.relay.AppleCastHelper;
import mirror.relay.MacDragHelper;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.EditMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.SaveMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MirrorDelegateImpl extends MirrorDelegate implements DragListener {

    private static final String TAG = "MirrorDelegateImpl";

    /**
     * Clip data per session id. Remote starts add to it, and so does a drop while isMacMirroring
     * is true. releaseDraggingData removes entries, and findSessionForUris scans it to map
     * released URIs back to a session.
     */
    public final LongSparseArray<ClipData> sessionClipData = new LongSparseArray<>();
    /**
     * A halved copy that this object owns. onShadowChanged recycles the previous one, and it is
     * cleared whenever a session ends.
     */
    public Bitmap shadowBitmap;
    /**
     * True once a drop or finish has been seen. onDragResult ignores results while it is false,
     * and handleDragFinished picks its branch from it.
     */
    public boolean dropped;
    /**
     * Holds one of the three constants below. An exit sets DRAG_FINISH and a drop sets
     * DRAG_SUCCESS; handleDragFinished resets it to DRAG_CANCELED after it reports the clip data
     * types.
     */
    public int dropResult = DRAG_CANCELED;
    private static final int DRAG_CANCELED = 0x00000000;
    private static final int DRAG_SUCCESS = 0x00000001;
    private static final int DRAG_FINISH = 0x00000002;

    /**
     * 0 means no active session. Local drags get a random long from onDragStart, and remote drags
     * reuse the session id sent by the terminal.
     */
    public long dragSessionId;
    /**
     * View drag flag bits. Remote drags always get DRAG_FLAG_GLOBAL | DRAG_FLAG_GLOBAL_URI_READ,
     * and tryToShareDrag turns these bits into URI grant flags.
     */
    public int dragFlags;

    public int screenId; // the target which currently dragging on
    /**
     * The last acceptance status sent to the terminal. Only a change triggers
     * sendAcceptableChanged, apart from the resend on enter.
     */
    public boolean acceptable;
    public int lastAcceptedUid; // last uid checked for sharability
    public List resolveInfos; // share targets among the sharable packages
    /**
     * Cached sharability result for lastAcceptedUid, so a repeated rejection from the same uid
     * skips the scan of resolveInfos.
     */
    public boolean sharable;
    public int targetUid; // uid of the last acceptable change while on a screen

    public ClipData dragData;
    /**
     * Nonzero only for a drag started by a local app in onDragStart. 0 marks a drag that came from
     * a terminal, and most branches below choose between the two paths on this test.
     */
    public int sourceUid;
    public int sourcePid;
    /**
     * Token returned by startMirrorDrag for a remote drag. It is null when no system drag is
     * running and is passed to cancelDragAndDrop to end one.
     */
    public IBinder dragToken;
    /**
     * Copied from screenId in onDragStart, or from the drop message for a remote drag. The result
     * messages in onDragResult are addressed by it, not by screenId.
     */
    public int pendingScreenId; // screen id at drag start

    public final Context context;
    /**
     * A mutable copy of sharablePackages. isSharablePackage checks this list, not the array.
     */
    public final ArrayList<String> sharablePackageList;
    /**
     * Set by tryToShareDrag once a share is scheduled. onDragResult then skips the local cleanup,
     * so the session data stays available to the share.
     */
    public boolean isShare;
    /**
     * The last pointer icon type sent; it starts at 0, so the first change to any other type is
     * sent.
     */
    public int pointerIconType;

    /**
     * A drop held back by dispatchDragEvent until the file transfer finishes. replayPendingEvent
     * injects it, and clearPendingEvents drops it.
     */
    public PendingDragEvent pendingEvent;

    /**
     * Package names that count as share targets for onAcceptableChanged and tryToShareDrag,
     * alongside the package accepted by isSpecialPackage.
     */
    public static final String[] sharablePackages = new String[]{
            "com.miui.notes",
            "cn.wps.moffice_eng",
            "com.tencent.mm",
            "com.android.mms",
            "com.tencent.mobileqq",
            "com.tencent.qqlite",
            "com.tencent.tim",
            "com.tencent.mobileqqi",
            "com.whatsapp",
            "com.facebook.orca",
            "com.facebook.mlite",
            "com.skype.raider",
            "jp.naver.line.android",
            "com.alibaba.android.rimet",
            "com.ss.android.lark",
            "com.ss.android.lark.lite",
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.lite",
            "com.ss.android.ugc.live",
            "com.smile.gifmaker",
            "com.kuaishou.nebula",
            "com.sina.weibo",
            "com.weibo.international",
            "com.sina.weibolite",
            "com.sina.weibog3",
            "tv.danmaku.bili",
            "com.google.android.youtube",
            "com.facebook.katana",
            "com.facebook.lite",
            "com.instagram.android",
            "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically",
            "com.android.email",
            "com.tencent.androidqqmail",
            "com.baidu.netdisk",
            "com.google.android.apps.docs",
            "com.taobao.taobao",
            "com.jingdong.app.mall",
            "com.xunmeng.pinduoduo",
            "com.mt.mtxx.mtxx",
            "com.xingin.xhs",
            "com.youdao.dict",
    };

    /**
     * A snapshot of the arguments of injectDragEvent, so a deferred drop can be replayed at the
     * same display and position.
     */
    public static class PendingDragEvent {
        public String eventName;
        public int eventType;
        public int displayId;
        public float posX;
        public float posY;

        private PendingDragEvent() {
        }

        private PendingDragEvent(String eventName, int eventType, int displayId, float posX, float posY) {
            this.eventName = eventName;
            this.eventType = eventType;
            this.displayId = displayId;
            this.posX = posX;
            this.posY = posY;
        }
    }

    public MirrorDelegateImpl(Context context) {
        this.context = context;
        // Copied into an ArrayList so the list can change without touching the static array.
        sharablePackageList = new ArrayList<>(Arrays.asList(sharablePackages));
    }

    /**
     * Runs the remote drag state machine on action codes 0 start, 1 enter, 2 exit, 3 move, 4 drop,
     * 5 cancel, 6 finish and 9 release; any other code does nothing. Most actions are ignored
     * unless sessionId matches dragSessionId, so late messages from an old session cannot disturb
     * the current one.
     */
    @Override
    public void onDragMessage(DragMessage message, long sessionId) {
        MirrorLogger.debug3(TAG, "onDragMessage msg=" + message + ", sessionId=" + sessionId);
        //when dropstate, ignore all drag actions.
        if (AppleCastHelper.isMacChannelActive() && MacDragHelper.getInstance().isInDropState()) {
            MirrorLogger.debug3(TAG, "onDragMessage isInDropState ignore");
            return;
        }
        switch (message.action) {
            case 0: // start
                // Drops any deferred drop from an earlier session before the new data is set up.
                clearPendingEvents();
                NettyDownloadHelper.getInstance().onShareStart(message.clipData);

                if (AppleCastHelper.isMacChannelActive() && !AppleCastHelper.isMacMirroring()) {
                    MacDragHelper.getInstance().onDragMessageReceived(message, sessionId);
                }

                // A repeated start for the current session leaves all state as it is. A start for
                // a different session replaces the previous one without running its cleanup.
                if (dragSessionId != 0) {
                    if (sessionId == dragSessionId) {
                        MirrorLogger.debug3(TAG, "sessionId == mDragSession");
                        break;
                    }
                    MirrorLogger.warn3(TAG, " new drag started before previous finish");
                }
                // A null result means there is nothing to drag: the session id is cleared and no
                // state is reset or stored.
                dragData = ResourceManagerImpl.getInstance().buildClipData(message.clipData, false);
                dragFlags = View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ;
                if (dragData == null) {
                    dragSessionId = 0;
                    MirrorLogger.debug3(TAG, "mData is null");
                    return;
                }
                dragSessionId = sessionId;

                // sourceUid 0 marks this session as remote. The acceptance cache is cleared so
                // that onAcceptableChanged queries share targets again for the new data.
                sourceUid = 0;
                targetUid = 0;
                dropped = false;
                isShare = false;
                lastAcceptedUid = 0;
                acceptable = false;
                resolveInfos = null;
                // Stored so a later release of these URIs can be traced back to the session by
                // findSessionForUris.
                sessionClipData.put(sessionId, dragData);
                ResourceManagerImpl.getInstance().updateTransfer(dragSessionId, message.clipData);
                InputController.getInstance().flush();
                break;
            case 1: // enter
                // An enter for an unknown session is adopted. It needs a capability check when a
                // session is still open or no data is held; otherwise, after a finished session
                // whose data remains, it is adopted at once and dropped is reset.
                if (sessionId != dragSessionId) {
                    if (dragSessionId != 0 || dragData == null) {
                        final List displayIds = DisplayManagerImpl.getInstance().getDisplayIds();
                        if (displayIds.isEmpty()) {
                            MirrorLogger.debug3(TAG, "displayId is null!");
                            return;
                        }
                        // Only the first display id is used to find the terminal whose drag
                        // feature version is checked; a version of 0 or less rejects the enter.
                        final String deviceId = DisplayManagerImpl.getInstance().getTerminalIdByDisplay((Integer) displayIds.get(0));
                        if (TextUtils.isEmpty(deviceId)) {
                            MirrorLogger.debug3(TAG, "deviceId is null!");
                            return;
                        }

                        if (DragDropCapabilitiesManager.getInstance().getDragFeatureVersion(deviceId) <= 0) {
                            MirrorLogger.debug3(TAG, "ACTION_ENTER mDragSession =" + dragSessionId);
                            return;
                        }
                    } else {
                        dropped = false;
                    }

                    dragSessionId = sessionId;
                }
                screenId = message.screenId;

                // The acceptance status carries over from the previous screen, so a positive
                // status is sent again to the terminal of the newly entered screen.
                if (acceptable) {
                    sendAcceptableChanged(true);
                }

                // The target uid is reset on each enter, so only an acceptance reported while over
                // this screen counts as the drop target.
                targetUid = 0;
                lastAcceptedUid = 0;
                int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId);
                // Only a remote drag needs a system drag started on the target display. If no
                // token comes back, an ENDED event is injected, the data and flags are cleared and
                // ENTERED is never sent.
                if (sourceUid == 0) {
                    MirrorLogger.debug3(TAG, "startMirrorDrag");
                    dragToken = Mirror.getApp().getMirrorManager().startMirrorDrag(dragData, dragFlags, displayId);
                    if (dragToken == null) {
                        dispatchDragEvent("DragEvent.ACTION_DRAG_ENDED", DragEvent.ACTION_DRAG_ENDED,
                                0, 0, 0);
                        dragData = null;
                        dragFlags = 0;
                        return;
                    }
                }
                dispatchDragEvent("DragEvent.ACTION_DRAG_ENTERED", DragEvent.ACTION_DRAG_ENTERED,
                        displayId, message.x, message.y);
                break;
            case 3: // move
                // Moves update screenId so that later acceptance and shadow messages go to the
                // terminal under the pointer.
                if (sessionId != dragSessionId) {
                    MirrorLogger.debug3(TAG, "ACTION_MOVE mDragSession " + dragSessionId);
                    return;
                }
                screenId = message.screenId;
                dispatchDragEvent("DragEvent.ACTION_DRAG_LOCATION", DragEvent.ACTION_DRAG_LOCATION,
                        DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId), message.x, message.y);
                break;
            case 2: // exit
                if (sessionId != dragSessionId) {
                    MirrorLogger.debug3(TAG, "ACTION_EXIT mDragSession " + dragSessionId);
                    return;
                }
                targetUid = 0;
                // -1 stops onAcceptableChanged from recording target uids while the pointer is off
                // every screen.
                screenId = -1;

                displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(message.screenId);

                dispatchDragEvent("DragEvent.ACTION_DRAG_EXITED", DragEvent.ACTION_DRAG_EXITED,
                        displayId, message.x, message.y);
                // Cancels the system drag for a remote drag, so a later enter starts a fresh one
                // with a new token.
                if (sourceUid == 0 && dragToken != null) {
                    MirrorLogger.debug3(TAG, "cancelDragAndDrop");
                    Mirror.getApp().getMirrorManager().cancelDragAndDrop(dragToken);
                    dragToken = null;
                }
                dropResult = DRAG_FINISH;
                break;
            case 4: // drop
                // A drop for an unknown session is answered with cancel and then clean to the
                // sending terminal, so that side can release its data.
                if (sessionId != dragSessionId) {
                    MirrorLogger.debug3(TAG, "onDragMessage: drop canceled " + dragSessionId);
                    DragMessage msg = MessageFactory.obtain(DragMessage.class);
                    msg.action = DragMessage.ACTION_CANCEL;
                    FusionUtils.sendSessionMessage(msg, sessionId, ConnectionManagerImpl.getInstance().getTerminalNameById(message.screenId));

                    msg = MessageFactory.obtain(DragMessage.class);
                    msg.action = DragMessage.ACTION_CLEAN;
                    FusionUtils.sendSessionMessage(msg, sessionId, ConnectionManagerImpl.getInstance().getTerminalNameById(message.screenId));
                    break;
                }
                screenId = message.screenId;
                if (sourceUid == 0) {
                    pendingScreenId = message.screenId;
                }

                // In this mode the drop message carries the clip data, so it is rebuilt and stored
                // here instead of at start.
                if (AppleCastHelper.isMacMirroring()) {
                    MacDragHelper.getInstance().onDragMessageReceived(message, sessionId);
                    dragData = ResourceManagerImpl.getInstance().buildClipData(message.clipData, false);
                    if (dragData != null) {
                        sessionClipData.put(dragSessionId, dragData);
                    }
                    ResourceManagerImpl.getInstance().updateTransfer(dragSessionId, message.clipData);
                }

                int dropDisplayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId);

                ResourceManagerImpl.getInstance().cancelTransfer(message.screenId);

                if (AppleCastHelper.isMacChannelActive()) {
                    MacDragHelper.getInstance().setScreenId(message.screenId);
                }
                dispatchDragEvent("DragEvent.ACTION_DROP", DragEvent.ACTION_DROP, dropDisplayId,
                        message.x, message.y);
                // Marks the drop so that onDragResult will accept the result that follows.
                dropped = true;
                dropResult = DRAG_SUCCESS;
                break;
            case 5: // cancel
                if (sessionId != dragSessionId) {
                    MirrorLogger.debug3(TAG, "ACTION_CANCEL mDragSession " + dragSessionId);
                    return;
                }
                // Forces the not-dropped branch of handleDragFinished, which ends the system drag
                // or the local session.
                dropped = false;
                handleDragFinished();
                if (sourceUid != 0) {
                    MediaTypeUtils.resetTextCount(dragData);
                }
                break;
            case 6: // finish
                // On this channel, finish is taken without a session check and the drag is
                // finished as dropped right after the file is sent.
                if (AppleCastHelper.isMacChannelActive()) {
                    MacDragHelper.getInstance().sendFileOnFinish();
                    dropped = true;
                    handleDragFinished();
                    break;
                }
                if (sessionId != dragSessionId) {
                    MirrorLogger.debug3(TAG, "ACTION_FINISH mDragSession " + dragSessionId + ",mTargetUid " + targetUid);
                    return;
                }
                // For a local drag, finish counts as dropped. Cleanup runs here only when no
                // target uid was recorded; otherwise onDragResult completes the session.
                if (sourceUid != 0) {
                    dropped = true;
                }
                if (targetUid == 0) {
                    handleDragFinished();
                }
                break;
            case 9: // release
                // Session data is kept while a target uid is recorded, because the target may
                // still be reading it.
                if (targetUid == 0) {
                    releaseDraggingData(sessionId);
                }
                break;
        }
    }

    /**
     * Builds the share intent for the drag data. Exactly one item gives ACTION_SEND with its text,
     * HTML text and stream; any other count, 0 included, gives ACTION_SEND_MULTIPLE with one
     * EXTRA_STREAM entry per item and a common MIME type. For example, two image items produce a
     * two-entry URI list and the type that MimeTypeUtil derives from both MIME types.
     */
    public final Intent createShareIntent(ClipData data) {
        Intent intent;
        int numItem = data.getItemCount();
        if (numItem == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            ClipData.Item item = data.getItemAt(0);
            if (item.getText() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, item.getText());
            }
            if (item.getHtmlText() != null) {
                intent.putExtra(Intent.EXTRA_HTML_TEXT, item.getHtmlText());
            }
            if (item.getUri() != null) {
                Uri uri = item.getUri();
                // A type lookup that throws leaves the type null, so the intent is still built and
                // carries only the stream.
                String type = null;
                try {
                    type = Mirror.getApp().getContentResolver().getType(uri);
                } catch (Throwable ignore) {
                }
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>(numItem);
            // The ClipData is attached as well as the URI list, so URI grants can also come from
            // the clip data.
            intent.setClipData(data);
            for (int i = 0; i < numItem; i++) {
                ClipData.Item item = data.getItemAt(i);
                uris.add(item.getUri());
            }
            ClipDescription description = data.getDescription();
            String[] mimeTypes = description.filterMimeTypes("*/*");
            intent.setType(MimeTypeUtil.getCommonMimeType(mimeTypes));
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /**
     * The home package is treated as a share target even though it is not in the sharable list.
     */
    public final boolean isSpecialPackage(String pckgName) {
        return TextUtils.equals(pckgName, "com.miui.home");
    }

    public void clearPendingEvents() {
        // Puts the receiver back into silent mode with no completion action, so a finished
        // transfer no longer replays a drop.
        ShareFileReceiver.getInstance().setSilentModeAndAction(true, null);
        pendingEvent = null;
    }

    public void destroy() {
        // A session still open at teardown goes through the normal finish path first, which ends a
        // system drag or reports the drop result.
        if (dragSessionId != 0) {
            MirrorLogger.debug3(TAG, "destroy during drag");
            handleDragFinished();
        }
        InputController.getInstance().release();
    }

    /**
     * Sends an edit request for a content URI to the terminal of screenId. The display name comes
     * from OpenableColumns.DISPLAY_NAME, and when it is missing or empty the last path segment of
     * the URI is used. Non-content schemes throw SecurityException before any query runs.
     */
    public void sendEditMessage(Uri uri, int screenId, String channel) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            throw new SecurityException("Only content uris are accepted due to security reasons.");
        }
        String displayName = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                cursor.close();
            } catch (Throwable t) {
                try {
                    cursor.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
                throw t;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = uri.getLastPathSegment();
        }
        FusionUtils.sendMessageByP2pWithChannel(EditMessage.editMessage(displayName,
                        ResourceManagerImpl.getInstance().toUrlString(uri), screenId, channel),
                ConnectionManagerImpl.getInstance().getTerminalNameById(screenId), false);
    }

    /**
     * Returns the key of the first stored session, in ascending key order, whose clip data has a
     * non-null URI in changedUris. It returns 0 when no session matches, and callers treat 0 as no
     * session.
     */
    public final long findSessionForUris(List<Uri> changedUris) {
        for (int i = 0; i < sessionClipData.size(); i++) {
            ClipData clipData = sessionClipData.valueAt(i);
            for (int j = 0; j < clipData.getItemCount(); j++) {
                Uri uri = clipData.getItemAt(j).getUri();
                if (uri == null) {
                    continue;
                }
                if (changedUris.contains(uri)) {
                    return sessionClipData.keyAt(i);
                }
            }
        }

        return 0;
    }

    /**
     * Screen id 0 maps to the foreground package; any other screen maps to the source id of its
     * display. The result is "" when no display matches, and isNotFileManager counts "" as not a
     * file manager.
     */
    public final String getScreenName(int displayId) {
        int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
        if (screenId == 0) {
            return TaskStackManager.get().getForegroundPackage();
        }
        Collection<MirrorDisplay> displays = DisplayManagerImpl.getInstance().getDisplays();
        String screenName = "";

        for (MirrorDisplay display : displays) {
            if (display.getScreenId() == screenId) {
                screenName = display.getSourceId();
                break;
            }
        }
        return screenName;
    }

    /**
     * Closes a session by outcome. Not dropped: a local drag releases its data and injects ENDED,
     * while a remote drag cancels its system drag and reports the drop result; in both cases the
     * session is cleared. Dropped: only a local drag reports and clears here. A dropped remote
     * drag is left for onDragResult.
     */
    public void handleDragFinished() {
        MirrorLogger.debug3(TAG, "handleDragFinished mDropped=" + dropped
                + ",mSourceUid=" + sourceUid + ",mDragToken=" + dragToken);
        MirrorManager manager = Mirror.getApp().getMirrorManager();
        if (!dropped) {
            if (sourceUid != 0) {
                releaseDraggingData(dragSessionId);
                dispatchDragEvent("DragEvent.ACTION_DRAG_ENDED", DragEvent.ACTION_DRAG_ENDED,
                        0, 0, 0);
                // Clip data types are reported only when the last remote action was an exit, and
                // dropResult is reset so the report is made once.
                if (dropResult == DRAG_FINISH) {
                    MediaTypeUtils.reportClipDataTypes(dragData, "成功");
                    dropResult = DRAG_CANCELED;
                }
            } else {
                if (dragToken != null) {
                    MirrorLogger.debug3(TAG, "cancelDragAndDrop");
                    manager.cancelDragAndDrop(dragToken);
                    dragToken = null;
                }
                MirrorLogger.debug3(TAG, "reportDropResult");
                manager.reportDropResult(null, true);
            }
            dragSessionId = 0;
            shadowBitmap = null;
            pendingScreenId = 0;
            return;
        }

        if (sourceUid != 0) {
            MirrorLogger.debug3(TAG, "reportDropResult");
            manager.reportDropResult(null, true);
            dragSessionId = 0;
            shadowBitmap = null;
            pendingScreenId = 0;
            // Types are reported only after a drop, and the reset keeps the report from repeating.
            if (dropResult == DRAG_SUCCESS) {
                MediaTypeUtils.reportClipDataTypes(dragData, "取消");
                dropResult = DRAG_CANCELED;
            }
        }
    }

    /**
     * Relays whether the app under the pointer accepts the drag. A refusal can be turned into
     * acceptance when that uid owns an activity that handles the share intent in the sharable
     * list, or, when NettyDownloadHelper is enabled, when the uid names the special package. For
     * example, a refusing uid that owns a resolved share activity yields sharable true, and a
     * message is sent only if acceptable was false.
     */
    @Override
    public void onAcceptableChanged(int uid, boolean newStatus) {
        MirrorLogger.debug3(TAG, "onAcceptableChanged " + newStatus + " uid=" + uid);
        MirrorLogger.debug3(TAG, "onAcceptableChanged packagesForUid= " +
                Arrays.toString(Mirror.getApp().getPackageManager().getPackagesForUid(uid))
                + ", acceptable = " + newStatus);
        // While the pointer is over a screen (screenId not -1), the reporting uid becomes the drop
        // target that the finish action and onDragResult rely on.
        if (screenId != -1) {
            targetUid = uid;
            if (AppleCastHelper.isMacChannelActive()) {
                MacDragHelper.getInstance().setTargetUserId(uid);
            }
        }
        if (!newStatus) {
            if (lastAcceptedUid != uid) {
                lastAcceptedUid = uid;
                sharable = false;
                // Share targets are resolved once per session, because start resets resolveInfos
                // to null. Entries are removed from the end so that the remaining indexes stay
                // valid.
                if (resolveInfos == null) {
                    PackageManager pm = Mirror.getApp().getPackageManager();
                    resolveInfos = pm.queryIntentActivities(createShareIntent(dragData),
                            PackageManager.MATCH_DEFAULT_ONLY);
                    for (int i = resolveInfos.size() - 1; i >= 0; i--) {
                        ActivityInfo ai = ((ResolveInfo) resolveInfos.get(i)).activityInfo;
                        if (ai == null || !isSharablePackage(ai.packageName)) {
                            resolveInfos.remove(i);
                        }
                    }
                }
                for (ResolveInfo resolveInfo : (List<ResolveInfo>) resolveInfos) {
                    if (resolveInfo.activityInfo.applicationInfo.uid == uid) {
                        MirrorLogger.debug3(TAG, "package " + resolveInfo.activityInfo.packageName
                                + " is sharable");
                        sharable = true;
                        break;
                    }
                }
            }
            newStatus = sharable;
            if (NettyDownloadHelper.getInstance().isEnabled()) {
                boolean isSpecial = isSpecialPackage(Mirror.getApp().getPackageManager().getNameForUid(uid));
                MirrorLogger.info3(TAG, "isSpecialCase=" + isSpecial);
                // This works out to sharable or special: the special package is accepted even when
                // it is not a share target.
                if (!newStatus && !isSpecial) {
                    newStatus = false;
                } else {
                    newStatus = true;
                }
            }
        }
        if (acceptable != newStatus) {
            acceptable = newStatus;
            sendAcceptableChanged(acceptable);
        }
    }

    /**
     * When the released URIs belong to a stored session, the terminal is told to clean up and the
     * local side finishes with ENDED. A release that matches no session, or any release on the
     * isMacChannelActive channel, changes nothing.
     */
    @Override
    public void onDelegatePermissionReleased(List<Uri> uris) {
        MirrorLogger.debug3(TAG, "onDelegatePermissionReleased");
        long sessionId = findSessionForUris(uris);
        MirrorLogger.debug3(TAG, "onDelegatePermissionReleased sessionId=" + sessionId);
        if (sessionId == 0 || AppleCastHelper.isMacChannelActive()) {
            return;
        }
        DragMessage cleanMessage = MessageFactory.obtain(DragMessage.class);
        cleanMessage.action = DragMessage.ACTION_CLEAN;
        FusionUtils.sendSessionMessage(cleanMessage, sessionId, ConnectionManagerImpl.getInstance().
                getTerminalNameById(screenId));
        handleDragFinished();
        dispatchDragEvent("DragEvent.ACTION_DRAG_ENDED", DragEvent.ACTION_DRAG_ENDED,
                0, 0, 0);
        dragData = null;
        dragSessionId = 0;
    }

    /**
     * Completes a dropped drag with the target's result. A local drag that is not a share releases
     * its data and finishes; a remote drag sends FINISH on success, or CANCEL and CLEAN on
     * failure, to the terminal of pendingScreenId. All paths reset the session fields, but a
     * result that arrives before any drop is ignored.
     */
    @Override
    public void onDragResult(boolean result) {
        MirrorLogger.debug3(TAG, "onDragResult " + result);
        if (!dropped) {
            MirrorLogger.warn5(LogTags.LogCategory.DRAG, TAG,
                    "reporting result while not dropped");
            return;
        }
        ShareFileReceiver.getInstance().onShareFinished(dragSessionId, result);
        NettyDownloadHelper.getInstance().onShareFinished(result);

        MirrorLogger.debug3(TAG, "onDragResult mDragSession=" + dragSessionId
                + ",mSourceUid=" + sourceUid
                + ",mIsShare=" + isShare);
        if (dragSessionId != 0) {
            if (sourceUid != 0) {
                // A share started by tryToShareDrag still needs the session data, so it is not
                // released here.
                if (!isShare) {
                    releaseDraggingData(dragSessionId);
                    DragMessage cleanMessage = MessageFactory.obtain(DragMessage.class);
                    cleanMessage.action = DragMessage.ACTION_CLEAN;
                    FusionUtils.sendSessionMessage(cleanMessage, dragSessionId, ConnectionManagerImpl.getInstance().
                            getTerminalNameById(screenId));

                    handleDragFinished();
                    dispatchDragEvent("DragEvent.ACTION_DRAG_ENDED", DragEvent.ACTION_DRAG_ENDED,
                            0, 0, 0);
                    dragData = null;
                    dragSessionId = 0;
                }
            } else {
                if (result) {
                    if (!AppleCastHelper.isMacChannelActive()) {
                        DragMessage finishMessage = MessageFactory.obtain(DragMessage.class);
                        finishMessage.action = DragMessage.ACTION_FINISH;
                        FusionUtils.sendSessionMessage(finishMessage, dragSessionId, ConnectionManagerImpl.getInstance().
                                getTerminalNameById(pendingScreenId));
                    }
                    String pkgName = UidNameCache.getPackageNameForUid(targetUid);
                    // The notice is shown only when SystemUtils.sdkAtLeast32 is false and the
                    // target package lacks READ_EXTERNAL_STORAGE. It runs as a separate task,
                    // which loads the label and shows the toast.
                    if (!SystemUtils.sdkAtLeast32 &&
                            !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, pkgName)) {
                        Mirror.runNamedTask("MirrorDelegateImpl-onDragResult", () -> {
                            PackageManager pm = Mirror.getApp().getPackageManager();
                            try {
                                PackageItemInfo pi = pm.getApplicationInfo(pkgName, 0);
                                if (pi != null) {
                                    String label = pi.loadLabel(pm).toString();
                                    ToastUtils.showLongToastText(
                                            Mirror.getApp().getString(R.string.read_storage_denied_for_miui_feature_on_init,
                                                    label, label));
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else {
                    DragMessage cancelMessage = MessageFactory.obtain(DragMessage.class);
                    cancelMessage.action = DragMessage.ACTION_CANCEL;
                    FusionUtils.sendSessionMessage(cancelMessage, dragSessionId, ConnectionManagerImpl.getInstance().
                            getTerminalNameById(pendingScreenId));
                    releaseDraggingData(dragSessionId);
                    DragMessage cleanMessage = MessageFactory.obtain(DragMessage.class);
                    cleanMessage.action = DragMessage.ACTION_CLEAN;
                    FusionUtils.sendSessionMessage(cleanMessage, dragSessionId, ConnectionManagerImpl.getInstance().
                            getTerminalNameById(pendingScreenId));
                }
            }
        }

        dragSessionId = 0;
        dragToken = null;
        shadowBitmap = null;
        pendingScreenId = 0;
    }

    /**
     * Starts a session for a drag begun by a local app. The current display is mapped to a screen,
     * the clip data is translated into a form the terminal can fetch, and START is sent followed
     * by the current shadow. Drags from this process are skipped, because those are the system
     * drags started by onDragMessage for remote data.
     */
    @Override
    public void onDragStart(ClipData clipData, int uid, int pid, int flags) {
        MirrorLogger.debug3(TAG, "onDragStart uid=" + uid + ", pid=" + pid + ", data=" + clipData);
        if (pid == android.os.Process.myPid()) {
            MirrorLogger.debug3(TAG, "performed by us, ignore");
            return;
        }
        dragSessionId = RandomUtils.nextRandomLong();

        dragToken = null;
        sourceUid = uid;
        sourcePid = pid;
        targetUid = 0;
        dropped = false;
        int pDisplayId = InputController.getInstance().getActiveCount();
        // A result of -1 ends the drag at once through the not-dropped path, after the session id
        // and source uid have already been set.
        if (pDisplayId == -1) {
            handleDragFinished();
            return;
        }
        isShare = false;
        screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(pDisplayId);
        pendingScreenId = screenId;
        InputController.getInstance().flush();

        dragData = clipData;
        dragFlags = flags;
        lastAcceptedUid = 0;
        acceptable = false;
        resolveInfos = null;
        DragMessage msg = MessageFactory.obtain(DragMessage.class);
        msg.action = DragMessage.ACTION_START;

        msg.screenId = pendingScreenId;
        msg.clipData = ResourceManagerImpl.getInstance().translateClipData(uid, clipData);


        FusionUtils.sendSessionMessage(msg, dragSessionId,
                ConnectionManagerImpl.getInstance().getTerminalNameById(pendingScreenId));
        sendShadow();

        if (AppleCastHelper.isMacChannelActive()) {
            MacDragHelper.getInstance().onDragStart(clipData, uid, pid, flags);
        }
    }

    @Override
    public void onPointerIconChanged(int type, PointerIcon pointerIcon) {
        MirrorLogger.debug3(TAG, "onPointerIconChanged id=" + type);

        // A new type is sent only when it differs from the last one; -1 is always sent again. The
        // terminal is picked from the screen of the display that currently holds the pointer.
        if (pointerIconType != type || type == -1) {
            pointerIconType = type;
            PointerIconMessage msg = new PointerIconMessage();
            msg.type = type;
            int sId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getPointerDisplayId());
            FusionUtils.sendMessageByP2pWithChannel(msg, ConnectionManagerImpl.getInstance().getTerminalNameById(sId), false);
        }
    }

    /**
     * Handles a menu action raised on a mirrored display, and only while another device is
     * connected. Type 1 opens the menu's app on a new display of the requesting device, and type 2
     * sends an edit request for the menu's URI. If the intent resolves to no activity, nothing
     * happens.
     */
    @Override
    public void onRemoteMenuActionCall(MirrorMenu mirrorMenu, int fromDisplayId) {
        MirrorLogger.debug5(LogTags.LogCategory.CONTROL, TAG, "onRemoteMenuActionCall " + fromDisplayId);

        if (!ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
            return;
        }

        if (mirrorMenu.getType() == 1) {
            Intent intent = (Intent) ReflectionUtils.invokeMethod(mirrorMenu.getPendingIntent(),
                    Intent.class, "getIntent", null);
            ComponentName app = intent.resolveActivity(Mirror.getApp().getPackageManager());
            String deviceId = DisplayManagerImpl.getInstance().getTerminalIdByDisplay(fromDisplayId);
            if (app != null) {
                String pkg = app.getPackageName();
                boolean isPkgInstalled = AppPackageListener.isPackageInstalled(Mirror.getApp(), pkg);
                boolean isSupported;
                // The support check depends on the device: the newer check is used when screen
                // mirroring is on and the device supports drag-and-drop, and the older check
                // otherwise.
                if (DragDropUtils.isScreenMirrorEnabled() && DragDropCapabilitiesManager.getInstance()
                        .supportsDragDrop(deviceId)) {
                    isSupported = AppSupportUtils.isSupportSubScreen(pkg);
                } else {
                    isSupported = AppSupportUtils.isSupportSubScreenOld(pkg);
                }
                if (isSupported && isPkgInstalled) {
                    MirrorDisplay subDisplay = DisplayManagerImpl.getInstance().getSubDisplay();
                    if (subDisplay != null) {
                        // If the app is already on top of the sub display, opening it again is
                        // refused with a toast.
                        ComponentName topActivity = SystemUtils.getTopActivity(subDisplay.getState());
                        if (topActivity != null && pkg.equals(topActivity.getPackageName())) {
                            MirrorLogger.debug3(TAG, pkg + " is open in " + subDisplay.getState());
                            ToastUtils.showLongToastResId(R.string.open_fail_activity_already_launch);
                            return;
                        }
                    }
                    // The pending intent is sent only after the display exists, in the callback.
                    // The terminal receives the screen configuration first, and the activity is
                    // then launched on that display's id.
                    DisplayManagerImpl.getInstance().openDisplay(DisplayHelper.buildDefaultConfig(deviceId, true, false).build(),
                            deviceId, pkg, display -> {
                                ScreenConfigurationChangedMessage msg =
                                        ScreenConfigurationChangedMessage.generateOnCreateMsg(deviceId, display.getScreenId(),
                                                display.getPort(), display.getConfig(), 3,
                                                pkg, !FusionUtils.isDirectDevice(deviceId));
                                FusionUtils.sendMessageByP2p(msg, deviceId);

                                PendingIntent pendingIntent = mirrorMenu.getPendingIntent();
                                ActivityOptions options = ActivityOptions.makeBasic();
                                options.setLaunchDisplayId(display.getState());
                                SdkCompatUtils.setBackgroundActivityStartMode(options);
                                try {
                                    pendingIntent.send(null, 0, null, null, null,
                                            null, options.toBundle());
                                } catch (PendingIntent.CanceledException e) {
                                    MirrorLogger.error2(TAG, "PendingIntent send cancel", e);
                                }
                            });
                    return;
                }
                ToastUtils.showLongToastResId(R.string.open_fail_not_support_app_or_not_install);
            }
        } else if (mirrorMenu.getType() == 2) {
            Uri uri = mirrorMenu.getUri();
            int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(fromDisplayId);
            // A display with no screen (-1) falls back to screen 0.
            sendEditMessage(uri, screenId == -1 ? 0 : screenId, null);
        }
    }

    public Bitmap getShadow() {
        return shadowBitmap;
    }

    /**
     * Takes ownership of newShadow. The previous shadow is recycled, a halved copy is kept, and
     * the input is recycled when a copy was made, so callers must not use newShadow afterwards.
     * The shadow is sent only while a session is active.
     */
    @Override
    public void onShadowChanged(Bitmap newShadow) {
        MirrorLogger.debug3(TAG, "onShadowChanged mDragSession=" + dragSessionId);
        Bitmap old = shadowBitmap;
        if (old != null) {
            old.recycle();
        }

        shadowBitmap = ImageUtils.halveBitmap(newShadow);
        if (shadowBitmap != newShadow) {
            newShadow.recycle();
        }
        if (dragSessionId != 0) {
            sendShadow();
        }
    }

    /**
     * Injects a drag event, except that a drop onto a screen that is not a file manager is
     * deferred while the isMacChannelActive channel is active or NettyDownloadHelper is enabled.
     * The deferred drop is stored in pendingEvent and replayed by replayPendingEvent once the file
     * transfer finishes. An ENTERED event first clears any earlier deferred drop.
     */
    public final void dispatchDragEvent(String eventName, int dragEventAction, int displayId, float x, float y) {
        if (AppleCastHelper.isMacChannelActive()) {

            if (dragEventAction == DragEvent.ACTION_DRAG_ENTERED) {
                MirrorLogger.warn3(TAG, "a new drag start, clear cache list");
                clearPendingEvents();
            } else if (dragEventAction == DragEvent.ACTION_DROP) {
                String screenName = getScreenName(displayId);
                if (isNotFileManager(screenName)) {
                    MirrorLogger.warn3(TAG, screenName + " is running, add event into cache list.");
                    PendingDragEvent pendingDragEvent = new PendingDragEvent();
                    pendingDragEvent.eventName = eventName;
                    pendingDragEvent.eventType = dragEventAction;
                    pendingDragEvent.displayId = displayId;
                    pendingDragEvent.posX = x;
                    pendingDragEvent.posY = y;
                    pendingEvent = pendingDragEvent;

                    // Silent mode is turned off with replayPendingEvent as the completion action,
                    // and receiving starts only after the action is set.
                    ShareFileReceiver.getInstance().setSilentModeAndAction(
                            false, this::replayPendingEvent);
                    MacDragHelper.getInstance().startReceiveFromMac();
                    return;
                }
            }

        } else if (NettyDownloadHelper.getInstance().isEnabled()) {
            if (dragEventAction == DragEvent.ACTION_DRAG_ENTERED) {
                MirrorLogger.warn3(TAG, "a new drag start, clear cache list");
                clearPendingEvents();
            } else if (dragEventAction == DragEvent.ACTION_DROP) {
                String screenName = getScreenName(displayId);
                if (isNotFileManager(screenName)) {
                    MirrorLogger.warn3(TAG, screenName + " is running, add event into cache list.");
                    pendingEvent = new PendingDragEvent(eventName, dragEventAction, displayId, x, y);
                    // The download runs as a separate task with replayPendingEvent as its
                    // callback, so the drop is injected only after the file arrives.
                    Mirror.runNamedTask("DragDownload", () -> {
                        MirrorLogger.info3(TAG, "downloadResult="
                                + NettyDownloadHelper.getInstance().downloadFile(false, this::replayPendingEvent));
                    });
                    return;
                }
            }
        }

        injectDragEvent(eventName, dragEventAction, displayId, x, y);
    }

    /**
     * Failures from MirrorManager are logged and swallowed, so a failed injection never stops the
     * drag state machine.
     */
    public final void injectDragEvent(String eventName, int dragEventAction, int displayId, float x, float y) {
        MirrorLogger.debug3(TAG, "injectDragEvent action:" + eventName +
                ", displayId:" + displayId + ", newX:" + x +
                ", newY:" + y);

        MirrorManager manager = Mirror.getApp().getMirrorManager();
        try {
            manager.injectDragEvent(dragEventAction, displayId, x, y);
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "injectDragEvent action:" + eventName, e);
        }
    }

    /**
     * Injects the stored drop if there is one, then always clears it, so each deferred drop is
     * replayed at most once.
     */
    public final void replayPendingEvent() {
        PendingDragEvent pendingDragEvent = pendingEvent;
        if (pendingDragEvent != null) {
            injectDragEvent(pendingDragEvent.eventName, pendingDragEvent.eventType,
                    pendingDragEvent.displayId, pendingDragEvent.posX, pendingDragEvent.posY);
        }
        clearPendingEvents();
    }

    /**
     * Ends any drag in progress from this side. Cancel and then clean are sent to the terminal of
     * the current screenId, and the session is closed locally. It does nothing when there is no
     * session id and no data.
     */
    public void interruptDrag() {
        if (dragSessionId == 0 && dragData == null) {
            return;
        }

        MirrorLogger.debug3(TAG, "Finger cancel interruptDrag sessionId=" + dragSessionId
                + ",drag data " + dragData);
        String terminalId = ConnectionManagerImpl.getInstance().getTerminalNameById(screenId);
        DragMessage cancelMessage = MessageFactory.obtain(DragMessage.class);
        cancelMessage.action = DragMessage.ACTION_CANCEL;
        FusionUtils.sendSessionMessage(cancelMessage, dragSessionId, terminalId);
        DragMessage cleanMessage = MessageFactory.obtain(DragMessage.class);
        cleanMessage.action = DragMessage.ACTION_CLEAN;
        FusionUtils.sendSessionMessage(cleanMessage, dragSessionId, terminalId);

        handleDragFinished();
        dispatchDragEvent("DragEvent.ACTION_DRAG_ENDED", DragEvent.ACTION_DRAG_ENDED,
                0, 0, 0);
        dragData = null;
        dragSessionId = 0;
    }

    /**
     * True for any package in sharablePackageList or for the special package.
     */
    public final boolean isSharablePackage(String pkgName) {
        if (sharablePackageList.contains(pkgName) || isSpecialPackage(pkgName)) {
            return true;
        }
        return false;
    }

    /**
     * Shares the drag data with targetPkgName through a send intent. The app must be sharable,
     * must differ from the source uid and must resolve an activity. The file checks, URI grants
     * and launch run asynchronously, so true means only that the share was scheduled. For example,
     * a remote drag carries GLOBAL_URI_READ only, so the grant is FLAG_GRANT_READ_URI_PERMISSION
     * alone.
     */
    @Override
    public boolean tryToShareDrag(String targetPkgName, int localDisplayId, ClipData clipData) {
        MirrorLogger.debug3(TAG, "tryToShareDrag pkg=" + targetPkgName);
        if (!isSharablePackage(targetPkgName)) {
            MirrorLogger.warn3(TAG, "tryToShareDrag: not sharable package");
            return false;
        }
        int targetUid = SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(),
                targetPkgName);
        if (targetUid == this.sourceUid) {
            MirrorLogger.warn3(TAG, "tryToShareDrag: same package, ignore");
            return false;
        }
        final Intent intent = createShareIntent(clipData);
        intent.setPackage(targetPkgName);
        boolean canRead = (dragFlags & View.DRAG_FLAG_GLOBAL_URI_READ) != 0;
        boolean canWrite = (dragFlags & View.DRAG_FLAG_GLOBAL_URI_WRITE) != 0;
        final int permissionFlags = (canRead ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                | (canWrite ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PackageManager pm = Mirror.getApp().getPackageManager();
        final ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            MirrorLogger.warn3(TAG, "tryToShareDrag: no activity found");
            return false;
        }
        // On the IO executor, each content URI from the authority checked below is opened once and
        // closed again, to confirm it can be read. If any open fails, the list is null and nothing
        // is shared. URIs with other schemes are left out of the list.
        CompletableFuture.supplyAsync(() -> {
            List<Uri> uris = new ArrayList<>();
            FileDescriptor fd = null;
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        if ("com.xiaomi.mirror.remoteprovider".equals(uri.getAuthority())) {
                            try {
                                if (AppleCastHelper.isMacChannelActive()) {
                                    fd = MacDragHelper.getInstance().openFileDescriptor(uri, "r");

                                } else {
                                    java.util.concurrent.Future<FileDescriptor> future =
                                            ResourceManagerImpl.getInstance()
                                            .openResource(ResourceManagerImpl.getInstance().toUrlString(uri),
                                                    ParcelFileDescriptor.MODE_READ_ONLY);
                                    // Blocks this IO task until the resource is available or the
                                    // open fails.
                                    fd = future.get();

                                }
                            } catch (Exception e) {
                                MirrorLogger.error2(TAG, "tryToShareDrag, openResource error", e);
                                return null;
                            } finally {
                                if (fd != null) {
                                    try {
                                        SystemUtils.closeFd(fd);
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        }
                        uris.add(uri);
                    }
                }
            }
            return uris;
        }, Mirror.getIoExecutor()).thenAccept(uris -> {
            // An empty list means no content URIs were found, so nothing is granted or launched.
            if (uris == null || uris.isEmpty()) {
                return;
            }
            MirrorManager manager = MirrorManager.get(context);
            manager.grantUriPermissionsToPackage(uris, android.os.Process.myUid(),
                    info.activityInfo.packageName, SystemUtils.getCurrentUserId(), permissionFlags);
            context.startActivity(intent, SystemUtils.makeLaunchOptions(localDisplayId));
        });
        // Set before the async work finishes, so onDragResult keeps the session data even if the
        // share later aborts.
        this.isShare = true;

        return true;
    }

    /**
     * Logs the session id and drops the clip data held for that session.
     */
    public final void releaseDraggingData(long sessionId) {
        MirrorLogger.debug3(TAG, "onReleaseDraggingData " + sessionId);
        sessionClipData.remove(sessionId);
    }

    /**
     * Sends a save request with translated clip data to the terminal of targetScreenId. Items
     * without a URI are allowed, but any URI that does not use the content scheme throws
     * SecurityException before anything is sent.
     */
    public void sendSaveMessage(int uid, ClipData clipData, int targetScreenId) {
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            if (uri != null && !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new SecurityException("Only content uris are accepted due to security reasons.");
            }
        }
        FusionUtils.sendMessageByP2p(SaveMessage.generateSaveMessage(
                ResourceManagerImpl.getInstance().translateClipData(uid, clipData), targetScreenId),
                ConnectionManagerImpl.getInstance().getTerminalNameById(targetScreenId));
    }

    /**
     * Addressed to the current screenId, so a status reported after an exit (screenId -1) goes to
     * the terminal that getTerminalNameById returns for -1.
     */
    public final void sendAcceptableChanged(boolean acceptable) {
        MirrorLogger.debug3(TAG, "sendAcceptableChanged " + acceptable);
        DragMessage msg = MessageFactory.obtain(DragMessage.class);
        msg.action = DragMessage.ACTION_ACCEPTABLE;
        msg.screenId = screenId;
        msg.acceptable = acceptable;
        FusionUtils.sendSessionMessage(msg, dragSessionId,
                ConnectionManagerImpl.getInstance().getTerminalNameById(screenId));
    }

    /**
     * Does nothing until a shadow exists. Otherwise it sends the shadow as PNG bytes to the
     * terminal of the current screen under the current session.
     */
    public final void sendShadow() {
        MirrorLogger.debug3(TAG, "sendShadow " + (shadowBitmap != null));
        if (shadowBitmap == null) {
            return;
        }
        DragMessage msg = MessageFactory.obtain(DragMessage.class);
        msg.action = DragMessage.ACTION_SHADOW;
        msg.screenId = screenId;
        msg.shadow = ImageUtils.toPngBytes(shadowBitmap);
        FusionUtils.sendSessionMessage(msg, dragSessionId,
                ConnectionManagerImpl.getInstance().getTerminalNameById(screenId));
    }

    /**
     * Screens whose name is in this list take drops at once and are not deferred until a download.
     */
    public static final String[] fileManagerPackages = new String[]{
            "com.android.fileexplorer",
            "com.mi.android.globalFileexplorer",
            "com.miui.gallery"
    };

    /**
     * True for null, "" or any name not in fileManagerPackages, so an unknown screen defers its
     * drop.
     */
    public final boolean isNotFileManager(String screenName) {
        return Arrays.stream(fileManagerPackages).noneMatch(pkgName -> TextUtils.equals(pkgName, screenName));
    }
}
