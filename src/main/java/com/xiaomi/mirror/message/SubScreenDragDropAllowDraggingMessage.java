/*
 * Drag-and-drop message telling the sub screen that dragging is allowed for a task. It carries the
 * inherited session id, task id and package name. newInstance and parse build it, and fill writes
 * it into the allowDragging part of a DragDrop envelope.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

public class SubScreenDragDropAllowDraggingMessage extends SubScreenDragDropMessage {

  /**
   * Declared to return the base type so SubScreenDragDropMessage.parse can hand the result
   * straight back.
   */
  public static SubScreenDragDropMessage newInstance(
      long sessionId, int taskId, String pkgName) {
    SubScreenDragDropMessage message = new SubScreenDragDropAllowDraggingMessage();
    message.setSessionId(sessionId);
    message.taskId = taskId;
    message.packageName = pkgName;
    return message;
  }

  /**
   * Copies the three fields unchanged from the protobuf part.
   */
  public static SubScreenDragDropMessage parse(SubScreenDragDrop.AllowDragging extract) {
    return newInstance(extract.getSessionId(), extract.getTaskId(),
        extract.getPackageName());
  }

  @Override
  public void fill(SubScreenDragDrop.DragDrop.Builder builder) {
    SubScreenDragDrop.AllowDragging.Builder allowDragging = SubScreenDragDrop.AllowDragging.newBuilder();
    allowDragging.setSessionId(sessionId);
    allowDragging.setTaskId(taskId);
    allowDragging.setPackageName(packageName);
    // The receiving parse checks the envelope's parts in the order screenShot, prepareDrag,
    // allowDragging, operationWindow. If another part is also set, that other part may be chosen
    // instead of this one.
    builder.setAllowDragging(allowDragging);
  }

  @Override
  public String toString() {
    return "SubScreenDragDropAllowDraggingMessage{" +
        "sessionId=" + sessionId +
        ", taskId=" + taskId +
        ", packageName='" + packageName + '\'' +
        '}';
  }

}
