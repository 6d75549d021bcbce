/*
 * Base for the sub-screen drag-and-drop messages. It holds the session id, task id and package
 * name that every variant shares, and decodes a DragDrop envelope into the matching subclass. Each
 * subclass implements fill to write its own part into the envelope builder. All variants report
 * class type 77, except the screenshot variant, which overrides it with 1000.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

import java.nio.ByteBuffer;

public abstract class SubScreenDragDropMessage implements SessionMessage {
  public String packageName;
  public long sessionId;
  public int taskId;


  /**
   * The first part found wins, in the order screenshot, prepare drag, allow dragging, operation
   * window. Malformed bytes throw InvalidProtocolBufferException. Well-formed bytes with none of
   * these parts throw an unchecked RuntimeException.
   */
  public static SubScreenDragDropMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    SubScreenDragDrop.DragDrop extract = SubScreenDragDrop.DragDrop.parseFrom(data);
    if (extract.hasScreenShot()) {
      return SubScreenDragDropScreenShotMessage.parse(extract.getScreenShot());
    }

    if (extract.hasPrepareDrag()) {
      return SubScreenDragDropPrepareDragMessage.parse(extract.getPrepareDrag());
    }

    if (extract.hasAllowDragging()) {
      return SubScreenDragDropAllowDraggingMessage.parse(extract.getAllowDragging());
    }

    if (extract.hasOperationWindow()) {
      return SubScreenDragDropOperationWindowMessage.parse(extract.getOperationWindow());
    }
    throw new RuntimeException("wrong  SubScreenDragDropMessage message");
  }

  /**
   * Must write exactly this variant's part into the shared envelope builder.
   */
  public abstract void fill(SubScreenDragDrop.DragDrop.Builder builder);

  @Override
  public int getClassType() {
    return 77;
  }

  @Override
  public long getSessionId() {
    return this.sessionId;
  }

  @Override
  public void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }
}
