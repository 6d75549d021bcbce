package com.xiaomi.mirror;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.PointerIcon;

import java.util.List;

/**
 * Implemented by callers and passed to MirrorManager.registerMirrorDelegate to receive drag,
 * pointer icon, shadow and menu callbacks.
 */
public abstract class MirrorDelegate {
    public abstract void onAcceptableChanged(int i, boolean z);

    public abstract void onDelegatePermissionReleased(List<Uri> list);

    public abstract void onDragResult(boolean z);

    public abstract void onDragStart(ClipData clipData, int i, int i2, int i3);

    public abstract void onPointerIconChanged(int i, PointerIcon pointerIcon);

    public abstract void onRemoteMenuActionCall(MirrorMenu mirrorMenu, int i);

    public abstract void onShadowChanged(Bitmap bitmap);

    public abstract boolean tryToShareDrag(String type, int x, ClipData clipData);
}
