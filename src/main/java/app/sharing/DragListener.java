/*
 * Bridges drags started on this device and drops finished here to the PC peer. When a clip
 * arrives, it marks the shared processor's drag as active and, unless the PC started the drag,
 * sends a START message carrying the translated clip and a PNG of the shadow bitmap. When a result
 * arrives, it ends the drag: for PC drags it may download the files and winds down the drag
 * window. It then sends FINISH and clears the processor's source and active flags.
 */
package app.sharing;

import app.remote.ResourceManagerImpl;

import app.share.DragCallback;
import app.share.DragDropHolder;
import app.share.DragWindowManager;
import app.share.SharePcController;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.proto.SharePc;

import java.io.ByteArrayOutputStream;

public class DragListener implements DragCallback {
        /**
         * Holds the dragActive, dragEntered and dragSource flags that both callbacks read and
         * write.
         */
        private final ShareIdmMessageProcessor processor;

        public DragListener(ShareIdmMessageProcessor processor) {
            this.processor = processor;
        }

        @Override
        public void onClipReceived(android.content.ClipData clipData, int dragFlags, Bitmap bitmap) {
            MirrorLogger.error3("ShareIDMMessageProcessor", "dragListener onDragStart clipData:" + clipData);
            // This is set on the calling thread; the message below is built later on a named
            // background task.
            processor.setDragActive(true);
            Mirror.runNamedTask("SMP-onDragStart", () -> {
                    ShareDragDropMessage dragDropMessage = MessageFactory.obtain(ShareDragDropMessage.class);
                    // A drag the PC started, with its source set to PC on a PC START, is not sent
                    // back to the PC as a new START.
                    if (processor.getDragSource() == SharePc.DragDrop.Source.PC) {
                        MirrorLogger.error3("ShareIDMMessageProcessor", "source from PC, return!");
                    } else {
                        processor.setDragSource(SharePc.DragDrop.Source.PAD);
                        SharePc.ClipData iClipData = ResourceManagerImpl.getInstance().translateClipData(dragFlags, clipData).transferToIDMShareMessage();
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        // The shadow is PNG-encoded at quality 100 into memory and sent as raw
                        // bytes next to the clip.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        byte[] bytes = bs.toByteArray();
                        dragDropMessage.createDragDrop(SharePc.DragDrop.Action.START, iClipData, ByteString.copyFrom(bytes));
                        Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                        MessageManagerImpl.get().send(dragDropMessage, pcTerminal, null);
                    }
                    // This runs on both branches; the processor's ENTER handling shows the drag
                    // surface only while this flag is true.
                    processor.setDragEntered(true);
                });
        }

        @Override
        public void onResultReceived(String packageName, Boolean result) {
            ShareDragDropMessage dragDropMessage = MessageFactory.obtain(ShareDragDropMessage.class);
            processor.setDragEntered(false);

            if (processor.getDragSource() == SharePc.DragDrop.Source.PC) {
                // Files are fetched only while the drag is still active (a PC LEAVE clears it) and
                // the drop target is none of the three listed packages.
                if (processor.isDragActive() && !packageName.equalsIgnoreCase("com.android.fileexplorer")
                        && !packageName.equalsIgnoreCase("com.miui.gallery") && !packageName.equalsIgnoreCase("com.miui.notes")) {
                    android.content.ClipData clipData = SharePcController.getInstance().getClipData();
                    SharePcController.getInstance().downloadDraggedFiles(clipData);
                }
                DragWindowManager session = SharePcController.getInstance().getSession();
                if (session != null) {
                    session.getHandler().obtainMessage(4, new DragDropHolder(null, null)).sendToTarget();
                } else {
                    MirrorLogger.error3("ShareIDMMessageProcessor", "Error! drag window is null when drag DRAG FINISH");
                }
            } else {
                MirrorLogger.info3("ShareIDMMessageProcessor", "drag source:" + processor.getDragSource());
            }
            // FINISH is sent for every result, whatever the source, with no clip or image.
            dragDropMessage.createDragDrop(SharePc.DragDrop.Action.FINISH, null, null);
            Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
            MessageManagerImpl.get().send(dragDropMessage, pcTerminal, null);
            processor.setDragSource(null);
            processor.setDragActive(false);
        }
    }
