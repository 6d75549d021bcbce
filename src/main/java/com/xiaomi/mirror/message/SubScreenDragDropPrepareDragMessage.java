/*
 * Drag-drop message announcing that a drag is being prepared for a task and package, under a
 * session id. It has the same three fields as the allow-dragging variant but writes the
 * prepareDrag part of the envelope.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

public class SubScreenDragDropPrepareDragMessage extends SubScreenDragDropMessage {

  public static SubScreenDragDropMessage newInstance(
      long sessionId, int taskId, String packageName) {
    SubScreenDragDropMessage message = new SubScreenDragDropPrepareDragMessage();
    message.setSessionId(sessionId);
    message.taskId = taskId;
    message.packageName = packageName;
    return message;

  }

  /**
   * Copies the three protobuf fields unchanged through newInstance.
   */
  public static SubScreenDragDropMessage parse(SubScreenDragDrop.PrepareDrag prepareDrag) {
    return newInstance(prepareDrag.getSessionId(), prepareDrag.getTaskId(), prepareDrag.getPackageName());
  }

  @Override
  public void fill(SubScreenDragDrop.DragDrop.Builder builder) {
    SubScreenDragDrop.PrepareDrag.Builder prepareDrag = SubScreenDragDrop.PrepareDrag.newBuilder();
    prepareDrag.setSessionId(this.getSessionId());
    prepareDrag.setTaskId(taskId);
    prepareDrag.setPackageName(packageName);
    // Sets only this part of the caller's envelope builder. Other parts already on the builder are
    // left as they are.
    builder.setPrepareDrag(prepareDrag);
  }


  @Override
  public String toString() {
    return "SubScreenDragDropPrepareDragMessage{" +
        "sessionId=" + this.getSessionId() +
        ", taskId=" + taskId +
        ", packageName='" + packageName + '\'' +
        '}';
  }

}
