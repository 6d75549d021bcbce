package com.xiaomi.mirror.sharepc;

import android.content.ClipData;
import android.graphics.Bitmap;

/**
 * Receives drag start and finish events. The finish event carries the data as a string rather than
 * ClipData.
 */
public interface DragListener {

    /**
     * Called when a drag starts.
     * @param data the dragged clip data
     * @param touchPosOnDragImg touch position on the drag image
     * @param shadow the drag shadow
     */
    void onDragStart(ClipData data, int touchPosOnDragImg, Bitmap shadow);

    /**
     * Called when a drag finishes.
     * @param data the dragged data
     * @param isSuccess whether the drag succeeded
     */
    void onDragFinish(String data, Boolean isSuccess);

}
