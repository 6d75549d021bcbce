/*
 * Wraps one screen-cast state change for sending to the PC side. createStateChangeMessage must run
 * before fill. Otherwise fill passes a null StateChange to the builder. onRecycle clears the state
 * so the object can be reused.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.ScreenCastPc;

public class StateChangePCMessage extends SinkPCMessage {

  private ScreenCastPc.StateChange mStateChange;

  public void createStateChangeMessage(int state) {
    ScreenCastPc.ScreenCast.Builder builder = ScreenCastPc.ScreenCast.newBuilder();
    ScreenCastPc.StateChange.Builder stateChangeBuilder = ScreenCastPc.StateChange.newBuilder();
    // Takes the raw enum number rather than an enum constant.
    stateChangeBuilder.setStateValue(state);
    builder.setStateChange(stateChangeBuilder);
    mStateChange = stateChangeBuilder.build();
  }

  @Override
  public ScreenCastPc.ScreenCast fill() {
    ScreenCastPc.ScreenCast.Builder builder = ScreenCastPc.ScreenCast.newBuilder();
    builder.setStateChange(mStateChange);
    return builder.build();
  }

  @Override
  public void onRecycle() {
    mStateChange = null;
  }

  @Override
  public String toString() {
    // Prints the state's number, or "null" before createStateChangeMessage or after onRecycle.
    return "StateChangeMessage{stateChange:" +
        (mStateChange == null ? null : mStateChange.getState().getNumber()) +
        ","
        + '}';
  }
}
