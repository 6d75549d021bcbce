/*
 * Callbacks an implementation receives for cross-display drag and drop, pointer icon and shadow
 * changes, release of delegated URI permissions and remote menu actions; tryToShareDrag is the
 * only one that returns a decision to its caller.
 */
package com.xiaomi.mirror;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.PointerIcon;

import java.util.List;

public abstract class MirrorDelegate {
    public abstract void onAcceptableChanged(int uid, boolean newStatus);

    public abstract void onDelegatePermissionReleased(List<Uri> list);

    public abstract void onDragResult(boolean result);

    public abstract void onDragStart(ClipData clipData, int uid, int pid, int flags);

    public abstract void onPointerIconChanged(int type, PointerIcon pointerIcon);

    public abstract void onRemoteMenuActionCall(MirrorMenu mirrorMenu, int fromDisplayId);

    public abstract void onShadowChanged(Bitmap bitmap);

    public abstract boolean tryToShareDrag(String targetPkgName, int localDisplayId, ClipData clipData);
}
