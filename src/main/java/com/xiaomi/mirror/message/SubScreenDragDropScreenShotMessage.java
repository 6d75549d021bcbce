/*
 * Drag-drop message carrying a screenshot image together with its height, width, x, y and drag
 * type. The drag type is stored as an int code (0 app, 1 window, 2 app icon). Two private switches
 * translate that code to and from the protobuf enum. Unlike the sibling variants, it reports class
 * type 1000 instead of 77.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.SubScreenDragDrop;

public class SubScreenDragDropScreenShotMessage extends SubScreenDragDropMessage {

  /**
   * Kept as the immutable ByteString read from the proto and passed back into the builder without
   * copying.
   */
  public ByteString image;
  public int height;
  public int width;
  public int x;
  public int y;
  public int dragType;
  public static final int DRAG_TYPE_APP = 0;
  public static final int DRAG_TYPE_WINDOW = 1;
  public static final int DRAG_TYPE_APP_ICON = 2;


  /**
   * Maps the int code to the enum. Unknown codes, for example 7, fall through to APP.
   */
  private SubScreenDragDrop.ScreenShot.DragType getDragType() {
    switch (dragType) {
      case DRAG_TYPE_WINDOW:
        return SubScreenDragDrop.ScreenShot.DragType.WINDOW;
      case DRAG_TYPE_APP_ICON:
        return SubScreenDragDrop.ScreenShot.DragType.APP_ICON;
      case DRAG_TYPE_APP:
      default:
        return SubScreenDragDrop.ScreenShot.DragType.APP;
    }
  }

  /**
   * Inverse of getDragType. Any enum value other than WINDOW or APP_ICON becomes DRAG_TYPE_APP
   * (0).
   */
  private static int getDragTypeApp(SubScreenDragDrop.ScreenShot.DragType dragType) {
    switch (dragType) {
      case WINDOW:
        return DRAG_TYPE_WINDOW;
      case APP_ICON:
        return DRAG_TYPE_APP_ICON;
      case APP:
      default:
        return DRAG_TYPE_APP;
    }
  }

  public static SubScreenDragDropMessage newInstance(
      long sessionId,
      int taskId,
      String packageName,
      ByteString image,
      int height,
      int width,
      int x,
      int y,
      int dragType
  ) {

    // The variable is typed as the base class, so each subclass-only field below needs a cast.
    SubScreenDragDropMessage message = new SubScreenDragDropScreenShotMessage();
    message.setSessionId(sessionId);
    message.taskId = taskId;
    message.packageName = packageName;

    ((SubScreenDragDropScreenShotMessage) message).image = image;
    ((SubScreenDragDropScreenShotMessage) message).height = height;
    ((SubScreenDragDropScreenShotMessage) message).width = width;
    ((SubScreenDragDropScreenShotMessage) message).x = x;
    ((SubScreenDragDropScreenShotMessage) message).y = y;
    ((SubScreenDragDropScreenShotMessage) message).dragType = dragType;


    return message;
  }

  /**
   * The image, size and position are copied unchanged. Only the drag type is converted to its int
   * code.
   */
  public static SubScreenDragDropMessage parse(SubScreenDragDrop.ScreenShot shot) {
    SubScreenDragDropMessage message = newInstance(
        shot.getSessionId(),
        shot.getTaskId(),
        shot.getPackageName(),
        shot.getImage(),
        shot.getHeight(),
        shot.getWidth(),
        shot.getX(),
        shot.getY(),
        getDragTypeApp(shot.getDragType())
    );

    return message;

  }

  @Override
  public void fill(SubScreenDragDrop.DragDrop.Builder builder) {
    SubScreenDragDrop.ScreenShot.Builder screenShot = SubScreenDragDrop.ScreenShot.newBuilder();
    screenShot.setSessionId(this.getSessionId());
    screenShot.setTaskId(taskId);
    screenShot.setPackageName(packageName);

    // A builder setter rejects null, so a message from newInstance with a null image throws here.
    // Messages from parse always hold a non-null image.
    screenShot.setImage(this.image);
    screenShot.setHeight(this.height);
    screenShot.setWidth(this.width);
    screenShot.setX(this.x);
    screenShot.setY(this.y);
    screenShot.setDragType(this.getDragType());

    builder.setScreenShot(screenShot);
  }


  @Override
  public int getClassType() {
    // Overrides the base class's 77, so screenshots carry their own type code of 1000.
    return 1000;
  }

  @Override
  public String toString() {
    return "SubScreenDragDropScreenShotMessage{" +
        "image=" + image +
        ", height=" + height +
        ", width=" + width +
        ", x=" + x +
        ", y=" + y +
        ", dragType=" + dragType +
        ", sessionId=" + this.getSessionId() +
        ", taskId=" + taskId +
        ", packageName='" + packageName + '\'' +
        '}';
  }

}
