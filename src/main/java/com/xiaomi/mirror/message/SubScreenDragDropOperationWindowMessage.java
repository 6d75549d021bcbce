/*
 * Drag-drop message reporting whether an operation window was cancelled or completed for a task
 * and package. The outcome is kept as an int code rather than the protobuf enum. newInstance maps
 * the enum to the code, and fill maps the code back while writing the operationWindow part of the
 * envelope.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

public class SubScreenDragDropOperationWindowMessage extends SubScreenDragDropMessage {

  /**
   * Holds OPERATION_WINDOW_TYPE_CANCEL (0) or OPERATION_WINDOW_TYPE_DONE (1).
   */
  public int type;
  public static final int OPERATION_WINDOW_TYPE_CANCEL = 0;
  public static final int OPERATION_WINDOW_TYPE_DONE =  1;

  public static SubScreenDragDropMessage newInstance(long sessionId,
      int taskId,
      String packageName,
      SubScreenDragDrop.OperationWindow.Type type) {
    SubScreenDragDropOperationWindowMessage message = new SubScreenDragDropOperationWindowMessage();
    message.setSessionId(sessionId);
    message.taskId = taskId;
    message.packageName = packageName;
    // Only CANCEL maps to 0. Every other Type, including an unrecognized one, becomes DONE (1).
    message.type = type == SubScreenDragDrop.OperationWindow.Type.CANCEL ? OPERATION_WINDOW_TYPE_CANCEL : OPERATION_WINDOW_TYPE_DONE;
    return message;
  }


  /**
   * Copies session id, task id and package name unchanged. The Type goes through the mapping in
   * newInstance.
   */
  public static SubScreenDragDropMessage parse(SubScreenDragDrop.OperationWindow operationWindow) {

    return SubScreenDragDropOperationWindowMessage
        .newInstance(operationWindow.getSessionId(),
            operationWindow.getTaskId(),
            operationWindow.getPackageName(),
            operationWindow.getType()
            );

  }

  @Override
  public void fill(SubScreenDragDrop.DragDrop.Builder builder) {
    SubScreenDragDrop.OperationWindow.Builder operationWindow = SubScreenDragDrop.OperationWindow.newBuilder();
    operationWindow.setSessionId(this.getSessionId());
    operationWindow.setTaskId(taskId);
    operationWindow.setPackageName(packageName);
    // Reverse mapping: 0 gives CANCEL and any other int, for example 5, gives DONE. A round trip
    // therefore keeps only the cancel/done distinction.
    operationWindow.setType(type == OPERATION_WINDOW_TYPE_CANCEL ? SubScreenDragDrop.OperationWindow.Type.CANCEL : SubScreenDragDrop.OperationWindow.Type.DONE);
    builder.setOperationWindow(operationWindow);
  }

  @Override
  public String toString() {
    return "SubScreenDragDropOperationWindowMessage{" +
        "type=" + type +
        ", sessionId=" + this.getSessionId() +
        ", taskId=" + taskId +
        ", packageName='" + packageName + '\'' +
        '}';
  }

}
