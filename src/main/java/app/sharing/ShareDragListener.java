/*
 * Turns local drag events into messages for the PC peer. onClipReceived marks a drag as started
 * and, on a named background task, builds a START DragDrop message from the translated clip and a
 * PNG of the drag shadow, records the dragged URIs as the pending ShareFileMessage and sends the
 * message. onResultReceived sends FINISH where the drag source calls for it, tells the drag window
 * to leave and clears the drag state on the processor. dragGeneration links the two: each finish
 * bumps it, so a start task that runs after its drag has finished does nothing.
 */
package app.sharing;

import com.google.gson.JsonObject;

import app.lyra3.LyraManager;
import com.xiaomi.mirror.utils.ToastUtils;
import app.remote.ResourceManagerImpl;
import app.share.DragCallback;
import app.share.DragDropHolder;
import app.share.DragWindowManager;
import app.share.ShareFileReceiver;
import app.share.SharePcController;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.ShareFileMessage;
import com.xiaomi.mirror.message.proto.SharePc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareDragListener implements DragCallback {
    private final ShareMessageProcessor processor;
    /**
     * Bumped once per clip received and once per finish; a start task compares the value it
     * captured with the current one to tell whether its drag is still current.
     */
    private volatile int dragGeneration;

    public ShareDragListener(ShareMessageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onClipReceived(ClipData clipData, int deviceId, Bitmap bitmap) {
        MirrorLogger.debug3(ShareMessageProcessor.getTag(), "dragListener onDragStart clipData:");
        processor.setDragStarted(true);
        // setDragStarted runs at once on the caller's thread, while everything else waits for the
        // task, which captures this drag's generation.
        final int generation = ++dragGeneration;
        Mirror.runNamedTask("SMP-onDragStart", () -> {
            // A drag that finished before this task ran is not started afterwards.
            if (generation != dragGeneration) {
                return;
            }
            ShareDragDropMessage dragDropMessage = MessageFactory.obtain(ShareDragDropMessage.class);
            // A drag the PC started is not sent back to it, but setDragging below still runs when
            // no finish came in between.
            if (processor.getDragSource() == SharePc.DragDrop.Source.PC) {
                MirrorLogger.warn3(ShareMessageProcessor.getTag(), "source from PC, return!");
            } else {
                processor.setDragSource(SharePc.DragDrop.Source.PAD);
                List<Uri> uris = new ArrayList<Uri>();
                // The translated clip supplies both the proto clip data for the START message and
                // the file list whose sizes are summed below.
                ClipDataMessage clipDataTemp = ResourceManagerImpl.getInstance().translateClipDataInternal(deviceId, clipData, true);
                SharePc.ClipData data = clipDataTemp.transferToShareMessage();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The shadow is encoded as PNG, which is lossless and ignores the quality
                // argument.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // The current wall-clock millis act as the session id, written both into the START
                // message and into the file message's JSON tag, so both carry the same id.
                long dragSessionId = System.currentTimeMillis();
                dragDropMessage.createDragDrop(SharePc.DragDrop.Action.START, data, ByteString.copyFrom(byteArray), dragSessionId);

                // Only items with a URI go into the file message; others are logged and skipped,
                // so uris can hold fewer entries than the item count written to the tag.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    if (clipData.getItemAt(i) != null && clipData.getItemAt(i).getUri() != null) {
                        uris.add(clipData.getItemAt(i).getUri());
                    } else {
                        MirrorLogger.error3(ShareMessageProcessor.getTag(), "clipDataTemp.fileList item is null, item:" + clipData.getItemAt(i));
                    }
                }
                // The total comes from the translated file list, not from the URIs, and null
                // entries add nothing; e.g. files of 1,000 and 2,500 bytes give 3,500.
                long totalSize = 0;
                for (int i = 0; i < clipDataTemp.fileList.size(); i++) {
                    ClipDataMessage.FileInfo fileInfo = clipDataTemp.fileList.get(i);
                    if (fileInfo != null) {
                        totalSize += fileInfo.size;
                    } else {
                        MirrorLogger.error3(ShareMessageProcessor.getTag(), "clipDataTemp.fileList item is null, index:" + i);
                    }
                }
                // The file message is stored on the processor and on SharePcController;
                // handlePcMessage reads the controller copy when the PC sends FINISH and starts
                // the transfer from it.
                processor.setFileMessage(new ShareFileMessage());
                processor.getFileMessage().createFileMessage(uris);
                // E.g. a clip of two items gives a tag of {"count":2,"sessionId":...} with the
                // session id above.
                JsonObject extra = new JsonObject();
                extra.addProperty("count", clipData.getItemCount());
                extra.addProperty("sessionId", dragSessionId);
                processor.getFileMessage().setTag(extra.toString());
                processor.getFileMessage().setTotalSize(totalSize);
                MirrorLogger.debug3(ShareMessageProcessor.getTag(), "setFileMessage mFileMessage:" + processor.getFileMessage());
                SharePcController.getInstance().setShareFileMessage(processor.getFileMessage());
                LyraManager.getInstance().sendMessage(processor.peer.channel, dragDropMessage);
            }
            // Checked again because a finish may arrive while the task is building the message;
            // dragging then stays false, as onResultReceived set it.
            if (generation == dragGeneration) {
                processor.setDragging(true);
            }
        });
    }

    @Override
    public void onResultReceived(String packageName, Boolean paste) {
        // Bumping the generation before anything else stops any start task for this drag that has
        // not yet run.
        ShareDragDropMessage finishMsg = MessageFactory.obtain(ShareDragDropMessage.class);
        dragGeneration++;
        processor.setDragging(false);

        MirrorLogger.debug3(ShareMessageProcessor.getTag(), "onDragFinish, mDragSource:" + processor.getDragSource() + ", mIsDragStart:" + processor.isDragStarted());
        // 14 is the same flag value the cursor listener applies for the virtual device when no
        // drag is running.
        processor.setShareListenerByFlag(2 + 4 + 8);

        // While a file transfer is still running, only a toast is shown and no FINISH is sent; the
        // drag window and drag state are still reset below.
        if (ShareFileReceiver.getInstance().isChannelActive()) {
            ToastUtils.showLongToastResId(R.string.cast_share_file_in_transit);
        } else if (processor.getDragSource() == SharePc.DragDrop.Source.PC) {
            // For a PC drag, FINISH is sent only when the drag had started, the drop was not a
            // paste and the target package is not the gallery; when the folder confirm dialog is
            // shown the method returns here, leaving the drag window, drag source and start flag
            // untouched.
            if (processor.isDragStarted() && !paste && !TextUtils.equals(packageName, "com.miui.gallery")) {
                if (SharePcController.getInstance().showFolderConfirmDialog(Mirror.getApp().getApplicationContext())) {
                    MirrorLogger.warn3(ShareMessageProcessor.getTag(), "dragging folds, error!");
                    return;
                }
                finishMsg.createDragDrop(SharePc.DragDrop.Action.FINISH, null, null);
                LyraManager.getInstance().sendMessage(processor.peer.channel, finishMsg);
            }
        } else if (processor.getDragSource() != null){
            finishMsg.createDragDrop(SharePc.DragDrop.Action.FINISH, null, null);
            LyraManager.getInstance().sendMessage(processor.peer.channel, finishMsg);
        }

        DragWindowManager dragWindowManager = SharePcController.getInstance().getSession();
        if (dragWindowManager != null) {
            // An empty holder is posted here, while the PC LEAVE path in handlePcMessage passes
            // the DragDrop and a runnable.
            dragWindowManager.getHandler().obtainMessage(ShareMessageProcessor.MSG_ID_DRAG_LEAVE, new DragDropHolder(null, null)).sendToTarget();
        } else {
            MirrorLogger.error3(ShareMessageProcessor.getTag(), "Error! drag window is null when drag DRAG FINISH");
        }

        // Cleared last so the branches above still see the source and start flag of the drag that
        // is finishing.
        processor.setDragSource(null);
        processor.setDragStarted(false);
    }
}
