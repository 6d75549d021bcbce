/*
 * Carries a pair of long timestamps, startTime and sendTime. An instance can come from a parsed
 * proto object, raw bytes, a copy of another instance, or a start time alone.
 * generateTrackLocalTimeMessage leaves sendTime at 0 until the caller sets it, and fill always
 * writes both values.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.TrackLocalTime;

import java.nio.ByteBuffer;

public class TrackLocalTimeMessage implements Message {

  public long startTime;

  public long sendTime;

  public static TrackLocalTimeMessage parse(TrackLocalTime.ProtoTrackLocalTime trackLocalTime) {
    TrackLocalTimeMessage trackLocalTimeMessage = new TrackLocalTimeMessage();
    trackLocalTimeMessage.startTime = trackLocalTime.getStartTime();
    trackLocalTimeMessage.sendTime = trackLocalTime.getSendTime();
    return trackLocalTimeMessage;
  }

  public static TrackLocalTimeMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    // Decodes the bytes and then delegates to the proto-object overload. Malformed input throws
    // InvalidProtocolBufferException.
    return parse(TrackLocalTime.ProtoTrackLocalTime.parseFrom(data));
  }

  /**
   * A static helper, not an override of Object.clone. It returns null for null input and otherwise
   * a new instance with both longs copied, so later edits to either instance do not affect the
   * other.
   */
  public static TrackLocalTimeMessage clone(TrackLocalTimeMessage trackLocalTimeMessage) {
    if (trackLocalTimeMessage == null) {
      return null;
    }

    TrackLocalTimeMessage newTrackLocalTimeMessage = new TrackLocalTimeMessage();
    newTrackLocalTimeMessage.startTime = trackLocalTimeMessage.startTime;
    newTrackLocalTimeMessage.sendTime = trackLocalTimeMessage.sendTime;
    return newTrackLocalTimeMessage;
  }

  public static TrackLocalTimeMessage generateTrackLocalTimeMessage(long startTime) {
    TrackLocalTimeMessage trackLocalTimeMessage = new TrackLocalTimeMessage();
    trackLocalTimeMessage.startTime = startTime;
    return trackLocalTimeMessage;
  }

  public void fill(TrackLocalTime.ProtoTrackLocalTime.Builder builder) {
    // Writes sendTime even when it was never set, so the receiver reads 0 in that case.
    builder
        .setStartTime(startTime)
        .setSendTime(sendTime);
  }


}
