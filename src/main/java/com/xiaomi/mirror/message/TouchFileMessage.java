/*
 * Sends clip data to a remote device and carries the reply back, with type telling them apart:
 * TYPE_SEND_URL for the request and TYPE_SEND_URL_RESPONSE for the reply with its result. parse
 * decodes the nested clip data through ClipDataMessage.parse and reads result only for replies.
 * fill takes the clip data as a separately built protobuf builder rather than reading the clipData
 * field.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.TouchFile;

import java.nio.ByteBuffer;

public class TouchFileMessage implements SessionMessage {
  public int type;
  public RemoteDevice terminal;
  public static final int TYPE_SEND_URL = 0;
  public static final int TYPE_SEND_URL_RESPONSE = 1;
  /**
   * The result codes share values with the type codes: SEND_SUCCESS and TYPE_SEND_URL_RESPONSE are
   * both 1, and SEND_FAIL and TYPE_SEND_URL are both 0.
   */
  public static final int SEND_SUCCESS = 1;
  public static final int SEND_FAIL = 0;
  public ClipDataMessage clipData;
  public int result;
  public long sessionId;

  public static TouchFileMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    TouchFile.ProtoTouchFile parsed = TouchFile.ProtoTouchFile.parseFrom(data);
    TouchFileMessage message = new TouchFileMessage();
    message.setSessionId(parsed.getSessionId());
    // Runs even when the proto has no data, in which case getData returns the default instance.
    message.clipData = ClipDataMessage.parse(parsed.getData());
    // Reads the raw int, so a value other than 0 or 1 is kept. fill and toString then treat it as
    // unknown.
    message.type = parsed.getTypeValue();
    // For requests, result stays 0, the same value as SEND_FAIL.
    if( parsed.getType()== TouchFile.ProtoTouchFile.Type.TYPE_SEND_URL_RESPONSE){
      message.result = parsed.getResult();
    }
    return message;
  }

  /**
   * An unknown type writes nothing to the builder. A null data builder skips the clip data in
   * either branch.
   */
  public void fill(TouchFile.ProtoTouchFile.Builder builder, Clipdata.ProtoClipData.Builder data) {
    switch (type) {
      case TYPE_SEND_URL :
        builder.setType(TouchFile.ProtoTouchFile.Type.TYPE_SEND_URL);
        builder.setSessionId(this.sessionId);
        if(data != null){
          builder.setData(data);
        }
        break;
      case TYPE_SEND_URL_RESPONSE:
        builder.setType(TouchFile.ProtoTouchFile.Type.TYPE_SEND_URL_RESPONSE);
        // Only replies carry result, so a request leaves the receiver's result at 0.
        builder.setResult(this.result);
        builder.setSessionId(this.sessionId);
        if(data != null){
          builder.setData(data);
        }
        break;
      default:
        return;
    }

  }

  @Override
  public int getClassType() {
    return 63;
  }

  @Override
  public long getSessionId() {
    return sessionId;
  }

  @Override
  public void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("TouchFileMessage{");
    // An unknown type prints just "TouchFileMessage{}".
    switch (type) {
      case TYPE_SEND_URL :
        builder.append(" TYPE_SEND_URL");
        builder
                .append(", sessionId=")
                .append(this.getSessionId())
        ;
        break;
      case TYPE_SEND_URL_RESPONSE:
        builder.append(" TYPE_SEND_URL_RESPONSE");
        builder.append(", sessionId=").append(this.getSessionId())
                .append(", result=").append(result);
        break;
    }
    builder.append('}');
    return builder.toString();
  }
}
