/*
 * Callback that gets dropped clip data with its item count and thumbnail, then a result.
 */
package app.share;

import android.content.ClipData;
import android.graphics.Bitmap;

public interface DragCallback {
    void onClipReceived(ClipData clipData, int count, Bitmap thumbnail);

    void onResultReceived(String result, Boolean isSuccess);
}
