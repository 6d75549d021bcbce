/*
 * Pairs a drag-drop proto message with a Runnable so both can be passed on together. The fields
 * are public and also readable through getters.
 */
package app.share;

import com.xiaomi.mirror.message.proto.SharePc;

public class DragDropHolder {
    public SharePc.DragDrop dragDropProto;
    public Runnable dragDropInfo;

    public DragDropHolder(SharePc.DragDrop proto, Runnable info) {
        this.dragDropProto = proto;
        this.dragDropInfo = info;
    }

    public Runnable getDragDropInfo() {
        return dragDropInfo;
    }

    public SharePc.DragDrop getDragDropProto() {
        return dragDropProto;
    }
}
