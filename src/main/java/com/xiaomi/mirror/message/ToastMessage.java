/*
 * Asks the peer to show a toast, sent as a numeric message code and a duration under a session id.
 * On the receiving side, getToastMessage turns the code into a string resource and
 * getToastDuration turns the duration into 0 or 1.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.xiaomi.mirror.message.proto.ToastOuterClass;

import java.nio.ByteBuffer;

public class ToastMessage implements SessionMessage {
  public static final int APP_NOT_SUPPORT_SUB_SCREEN = 1;
  long sessionId;
  int messageCode;
  ToastOuterClass.Toast.Duration duration;

  /**
   * Always uses SHORT. sessionId stays 0 until setSessionId is called.
   */
  public static ToastMessage generate(int code) {
    ToastMessage message = new ToastMessage();
    message.messageCode = code;
    message.duration = ToastOuterClass.Toast.Duration.SHORT;
    return message;
  }

  public static ToastMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    ToastOuterClass.Toast toast = ToastOuterClass.Toast.parseFrom(data);
    ToastMessage message = new ToastMessage();
    message.setSessionId(toast.getSessionId());
    message.messageCode = toast.getMessageCode();
    message.duration = toast.getDuration();
    return message;
  }

  public void fill(ToastOuterClass.Toast.Builder builder) {
    // Both generate and parse set duration. A directly constructed instance leaves it null, and
    // the builder then throws.
    builder.setSessionId(getSessionId())
        .setMessageCode(messageCode)
        .setDuration(duration);
  }

  @Override
  public long getSessionId() {
    return sessionId;
  }

  public int getToastDuration() {
    // LONG gives 1. SHORT, any other value or null gives 0. These match Android's
    // Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
    return duration == ToastOuterClass.Toast.Duration.LONG ? 1 : 0;
  }

  @StringRes
  public int getToastMessage() {
    // Unknown codes return 0, which is not a valid resource id, so callers must check for it
    // before showing a toast.
    switch (messageCode) {
      case APP_NOT_SUPPORT_SUB_SCREEN:
        return com.xiaomi.mirror.R.string.app_not_support_sub_screen;
      default:
        return 0;
    }
  }

  @Override
  public void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  @NonNull
  public String toString() {
    return "ToastMessage{" +
        "sessionId=" + getSessionId() +
        ", messageCode=" + messageCode +
        ", duration=" + duration +
        '}';
  }
}
