/*
 * Request to switch power save mode on or off, carried as one boolean. parse reads it from
 * protobuf bytes, and fill writes it into a caller-supplied builder. Its class type of 56 sits
 * next to the 57 of SwitchPowerSaveModeResponseMessage, which uses the same proto outer class.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.SwitchPowerSaveMode;

import java.nio.ByteBuffer;

public class SwitchPowerSaveModeMessage implements Message {

  /**
   * Stays false on a directly constructed instance until it is set.
   */
  public boolean enablePowerSaveMode;

  public static SwitchPowerSaveModeMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    SwitchPowerSaveMode.ProtoSwitchPowerSaveMode message = SwitchPowerSaveMode.ProtoSwitchPowerSaveMode.parseFrom(data);
    SwitchPowerSaveModeMessage switchPowerSaveModeMessage = new SwitchPowerSaveModeMessage();
    switchPowerSaveModeMessage.enablePowerSaveMode = message.getEnablePowerSaveMode();
    return switchPowerSaveModeMessage;
  }

  /**
   * Writes only the flag. The builder's other state is left untouched.
   */
  public void fill(SwitchPowerSaveMode.ProtoSwitchPowerSaveMode.Builder builder) {
    builder.setEnablePowerSaveMode(enablePowerSaveMode);
  }

  @Override
  public int getClassType() {
    return 56;
  }

  @Override
  public String toString() {
    return "SwitchPowerSaveModeMessage{" +
        "enablePowerSaveMode=" + enablePowerSaveMode +
        '}';
  }
}
