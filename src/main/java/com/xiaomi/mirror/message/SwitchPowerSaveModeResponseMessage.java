/*
 * Reply carrying a single boolean result. It decodes from, and fills, the response message in the
 * SwitchPowerSaveMode proto outer class, and identifies itself with class type 57.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.SwitchPowerSaveMode;

import java.nio.ByteBuffer;

public class SwitchPowerSaveModeResponseMessage implements Message {
  /**
   * False unless it is parsed or set, so an unset reply reads as failure.
   */
  public boolean result;

  public static SwitchPowerSaveModeResponseMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    SwitchPowerSaveMode.ProtoSwitchPowerSaveModeResponse parsedMessage = SwitchPowerSaveMode.ProtoSwitchPowerSaveModeResponse.parseFrom(data);
    SwitchPowerSaveModeResponseMessage message = new SwitchPowerSaveModeResponseMessage();
    message.result = parsedMessage.getResult();
    return message;
  }

  public void fill(SwitchPowerSaveMode.ProtoSwitchPowerSaveModeResponse.Builder builder) {
    builder.setResult(result);
  }

  @Override
  public int getClassType() {
    return 57;
  }

  @Override
  public String toString() {
    return "SwitchPowerSaveModeResponseMessage{" +
        "result=" + result +
        '}';
  }
}
